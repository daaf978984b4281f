#!/usr/bin/env python3
# Writes the game's resources into src/main/resources from the texts and values here:
# c (colours), f (fonts), ldf and the .lng language files, the blank placeholder images
# and the silent placeholder tracks. Run it after changing a text: python3 res/make.py
import os, struct, zlib

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, '..', 'src', 'main', 'resources')
os.makedirs(out, exist_ok=True)

def write(name, data):
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)

# colours: an int count, then the ints (indices as GameMidlet and GameCanvas use them)
colors = {0: 0xFFFFFF, 1: 0x3A2410, 2: 0x5A3A1A, 3: 0xF0DCA0, 4: 0xE8C878, 5: 0x6A9A3A,
          6: 0x3A6AC8, 7: 0xA06030, 8: 0x3A2410, 9: 0xFF2020, 10: 0x3A2410, 11: 0xFFF4D0,
          12: 0xFFFFFF, 13: 0xD8A040, 14: 0xF0DCA0, 15: 0xB07020, 16: 0x20C020, 17: 0xC02020,
          18: 0x2060FF, 30: 0x3A2410, 32: 0xFFF4D0, 34: 0x7A4A18, 35: 0x3A2410, 36: 0xD8A040}
write('c', struct.pack('>i', 37) + b''.join(struct.pack('>i', colors.get(i, 0)) for i in range(37)))

# fonts: a short count, then one short per font (bit 2 proportional, 4 small, 6 bold)
write('f', struct.pack('>hhhh', 3, 4, 4 | 64, 4 | 16))

# language header: mode 1, the default language "en"
write('ldf', bytes([0, 1, 2]) + b'en')

def lng(strings):
    # encoding 0, a count, then count + 1 offsets into this block, then the texts
    count = len(strings)
    head = 3 + 2 * (count + 1)
    offsets, body = [], b''
    for s in strings:
        offsets.append(head + len(body))
        body += s.encode('latin-1')
    offsets.append(head + len(body))
    block = bytes([0]) + struct.pack('<H', count) + b''.join(struct.pack('<H', o) for o in offsets) + body
    return struct.pack('<H', len(block) + 2) + block

for code in ('MAIN', 'EGYPT1', 'EGYPT2', 'EGYPT3'):
    texts = {}
    with open(os.path.join(here, code + '.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.strip() and not line.startswith('#'):
                n, _, s = line.partition(' ')
                texts[int(n)] = s.replace('\\n', '\n')
    write('en.' + code + '.lng', lng([texts.get(i, '') for i in range(max(texts, default=-1) + 1)]))

def png(name, w, h, pixel):
    # pixels are 0xAARRGGBB
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', ((p & 0xFFFFFF) << 8) | (p >> 24))
                                    for p in (pixel(x, y) for x in range(w))) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

# blank placeholders: one plain sheet for every sprite, the check box (off, on),
# the slot cursor (a frame) and the disabled overlay (a shade)
png('0.png', 64, 64, lambda x, y: 0xFF9A8A70)
png('1.png', 20, 10, lambda x, y: 0xFFFFFFFF if x < 10 else 0xFF3A2410)
png('2.png', 24, 24, lambda x, y: 0xFFFF2020 if min(x, y, 23 - x, 23 - y) < 2 else 0)
png('3.png', 24, 24, lambda x, y: 0xA0000000)

# silent placeholder tracks, one second long, for each file of GameMidlet.buildTrackTable
midi = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 12) + bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x81, 0x40, 0xFF, 0x2F]) + b'\0')
for n in (0, 1, 2, 3, 4, 5, 10, 11, 12, 20, 21, 22, 23, 24, 30, 31, 32, 33, 34, 35, 36, 40, 41, 42, 43, 44, 45, 46, 50, 51, 52):
    write('%02d.mid' % n, midi)
