#!/usr/bin/env python3
"""Writes src/main/resources/language.<code> from data/language/<code>.txt.

Source: one entry per line, "<id><TAB><text>", ids from 17 up without gaps (word 17 is the
file's first entry). The text is taken as it stands up to the end of the line, spaces included;
"\\n" stands for a line break and "\\\\" for a backslash.

Output (what GameCanvas.loadBabble/getWord read, big-endian):
  int32 L, then L bytes: one int32 offset per entry (entry k = word 17+k), then the entries,
  each a u16 block length followed by writeUTF data (u16 length + modified UTF-8).
  Entry k starts at byte 4*(k+1) + offset[k] of the block.
"""
import os
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "data", "language")
OUT = os.path.join(ROOT, "src", "main", "resources")
CODES = ["en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"]


def unescape(s):
    out, i = [], 0
    while i < len(s):
        if s[i] == "\\" and i + 1 < len(s):
            out.append("\n" if s[i + 1] == "n" else s[i + 1])
            i += 2
        else:
            out.append(s[i])
            i += 1
    return "".join(out)


def modified_utf8(s):
    # Java's writeUTF form: UTF-16 units, NUL as two bytes, no 4-byte sequences.
    raw = s.encode("utf-16-be", "surrogatepass")
    b = bytearray()
    for unit in struct.unpack(">%dH" % (len(raw) // 2), raw):
        if 0 < unit < 0x80:
            b.append(unit)
        elif unit < 0x800:
            b += bytes([0xC0 | unit >> 6, 0x80 | unit & 0x3F])
        else:
            b += bytes([0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F])
    return bytes(b)


def build(code):
    texts = []
    with open(os.path.join(SRC, code + ".txt"), encoding="utf-8") as f:
        for line in f.read().split("\n"):
            if not line:
                continue
            num, text = line.split("\t", 1)
            if int(num) != 17 + len(texts):
                raise SystemExit("%s: id %s out of order (expected %d)" % (code, num, 17 + len(texts)))
            texts.append(unescape(text))
    records = []
    for t in texts:
        data = modified_utf8(t)
        records.append(struct.pack(">HH", len(data) + 2, len(data)) + data)
    table, pos = [], 4 * len(records)
    for k, r in enumerate(records):
        table.append(struct.pack(">i", pos - 4 * (k + 1)))
        pos += len(r)
    block = b"".join(table) + b"".join(records)
    with open(os.path.join(OUT, "language." + code), "wb") as f:
        f.write(struct.pack(">i", len(block)) + block)
    print("language.%s: %d entries (words 17-%d), %d bytes" % (code, len(texts), 16 + len(texts), 4 + len(block)))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for c in CODES:
        build(c)
