import java.util.Vector;

/**
 * Plays the queued streamed tracks one after another through the
 * players of GameMidlet.
 */
public class SoundThread extends Thread
{
    /**
     * Cleared only by code outside this class; run() checks it once per pass, so the thread stops
     * within about 100 ms of it being cleared.
     */
    static boolean running = false;
    static Vector queue = new Vector();
    /**
     * -1 until the first track starts, so the head of the queue may then start at once.
     */
    static int current = -1;

    public SoundThread()
    {
        running = true;
    }

    // Queue a track to be played after the ones before it
    static void queueTrack(int trackId)
    {
        synchronized (queue)
        {
            queue.addElement(new Integer(trackId));
            queue.notify();
        }
    }

    // Drop the track from the queue and stop it if it plays
    static void stopTrack(int trackId)
    {
        synchronized (queue)
        {
            // Vector.removeElement drops only the first equal id; a second queued copy still
            // plays.
            queue.removeElement(new Integer(trackId));
        }
        GameMidlet.stopTrack(trackId);
    }

    public void run()
    {
        while (running)
        {
            int trackId = -1;
            synchronized (queue)
            {
                // the next track waits until the one playing has finished
                if (queue.size() > 0 && (current < 0 || GameMidlet.getTrackState(current) != 0))
                {
                    trackId = ((Integer) queue.elementAt(0)).intValue();
                    queue.removeElementAt(0);
                } else
                {
                    try
                    {
                        // Bounded wait: only queueTrack notifies, so the state of the playing
                        // track is polled every 100 ms.
                        queue.wait(100);
                    } catch (InterruptedException e) {}
                }
            }
            if (trackId >= 0)
            {
                current = trackId;
                GameMidlet.playIfNotPaused(trackId);
            }
        }
    }
}
