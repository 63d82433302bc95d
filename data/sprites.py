#!/usr/bin/env python3
"""Writes the placeholder sprite archive and logo PNGs from data/sprites.txt.

  python3 data/sprites.py        (from the repository root)

Archive layout (the one Sprite.load/decodeFrame read; all numbers little-endian):
  u24 total size, u16 sprite count, u8 palette count,
  per sprite: u24 offset, u8 palette; per palette: u8 colour count + 1;
  palettes: 15-bit colours (bits 0-4 red, 5-9 green, 10-14 blue), index 0 is transparent and not stored;
  per sprite: u16 info 0x0518 / 0x0538 / 0x0508 (8-bit pixels, run-length coded, a size per frame,
  0x10 one anchor, 0x20 one anchor per frame, 0x40 wide anchors), u16 frames, anchors (s8 x, s8 y),
  per frame: u8 w, u8 h, u8 high nibbles, u16 length of the frame's data,
  then the frames' run-length data.
The logical file is cut into parts of 32768 bytes: img.datA, img.datB, ...
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
COUNT = 162
PART = 32768


def parse(path):
    sprites, logos = {}, []
    for line in open(path):
        line = line.split('#', 1)[0].split()
        if not line:
            continue
        if line[0] == 'logo':
            w, h = line[2].split('x')
            logos.append((line[1], int(w), int(h), int(line[3], 16)))
            continue
        ids, frames, sizes, colour, anchor = line
        first, _, last = ids.partition('-')
        for i in range(int(first), int(last or first) + 1):
            sprites[i] = (int(frames), sizes.split(','), int(colour, 16), anchor)
    return sprites, logos


def frame_sizes(frames, sizes):
    out = []
    for f in range(frames):
        s = sizes[min(f, len(sizes) - 1)]
        hollow = s.endswith('o')
        w, h = s.rstrip('o').split('x')
        out.append((int(w), int(h), hollow))
    return out


def anchors(spec, sizes):
    if spec == '-':
        return None
    if spec == 'tl':
        return [(0, 0)] * len(sizes)
    if spec == 'c':
        return [(-(w // 2), -(h // 2)) for (w, h, _) in sizes]
    pts = [tuple(int(v) for v in p.split(',')) for p in spec.split('/')]
    return [pts[min(f, len(pts) - 1)] for f in range(len(sizes))]


def pixels(w, h, hollow, index):
    if not hollow:
        return [index] * (w * h)
    return [index if x in (0, w - 1) or y in (0, h - 1) else 0 for y in range(h) for x in range(w)]


def rle(px):
    """Run-length code: header h <= 127 is a run of h + 2 copies of the next byte, h > 127 is followed
    by h - 127 literal bytes. The first header never is 255 (that would mean raw data)."""
    out, i, lit = bytearray(), 0, []

    def flush():
        while lit:
            chunk = lit[:127]
            del lit[:127]
            out.append(127 + len(chunk))
            out.extend(chunk)
    while i < len(px):
        n = 1
        while i + n < len(px) and px[i + n] == px[i] and n < 129:
            n += 1
        if n >= 2:
            flush()
            out += bytes([n - 2, px[i]])
        else:
            lit.append(px[i])
        i += n
    flush()
    return bytes(out)


def wh(w, h):
    return bytes([w & 255, h & 255, ((w >> 8) & 15) | (((h >> 8) & 15) << 4)])


def record(frames, sizes, colour_index, anchor_spec):
    fs = frame_sizes(frames, sizes)
    anc = anchors(anchor_spec, fs)
    info = 0x0508                      # 8-bit pixels, run-length coded frames, one size per frame
    head = b''
    if anc is not None:
        if all(a == anc[0] for a in anc):
            anc = anc[:1]
            info |= 0x10
        else:
            info |= 0x20
        if any(not (-128 <= v <= 127) for a in anc for v in a):
            info |= 0x40
            for (x, y) in anc:
                head += wh(x & 0xfff, y & 0xfff)
        else:
            for (x, y) in anc:
                head += struct.pack('<bb', x, y)
    data, table = b'', b''
    for (w, h, hollow) in fs:
        enc = rle(pixels(w, h, hollow, colour_index))
        table += wh(w, h) + struct.pack('<H', len(enc))
        data += enc
    return struct.pack('<HH', info, frames) + head + table + data


def build(sprites):
    colours = []
    for i in range(COUNT):
        c = sprites.get(i, (1, ['1x1'], 0x808080, '-'))[2]
        if c not in colours:
            colours.append(c)
    assert len(colours) < 128
    palette = b''.join(struct.pack('<H', (c >> 19 & 31) | (c >> 11 & 31) << 5 | (c >> 3 & 31) << 10) for c in colours)
    records = []
    for i in range(COUNT):
        frames, sizes, colour, anchor = sprites.get(i, (1, ['1x1'], 0x808080, '-'))
        records.append(record(frames, sizes, colours.index(colour) + 1, anchor))
    start = 6 + 4 * COUNT + 1 + len(palette)
    table, offset = b'', start
    for r in records:
        table += struct.pack('<I', offset)[:3] + b'\x00'   # palette 0 for every sprite
        offset += len(r)
    head = struct.pack('<I', offset)[:3] + struct.pack('<HB', COUNT, 1)
    blob = head + table + bytes([len(colours) + 1]) + palette + b''.join(records)
    assert len(blob) == offset
    return blob


def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    row = b'\x00' + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def main():
    sprites, logos = parse(os.path.join(HERE, 'sprites.txt'))
    blob = build(sprites)
    os.makedirs(OUT, exist_ok=True)
    for n in range(26):
        name = os.path.join(OUT, 'img.dat' + chr(65 + n))
        part = blob[n * PART:(n + 1) * PART]
        if part:
            open(name, 'wb').write(part)
        elif os.path.exists(name):
            os.remove(name)
    for (name, w, h, rgb) in logos:
        open(os.path.join(OUT, name + '.png'), 'wb').write(png(w, h, rgb))
    print('img.dat: %d bytes, %d part(s); %d logos' % (len(blob), (len(blob) + PART - 1) // PART, len(logos)))


if __name__ == '__main__':
    main()
