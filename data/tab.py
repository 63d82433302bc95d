#!/usr/bin/env python3
"""Writes src/main/resources/tab from data/tab.json.

Layout (GameApp.loadGameData and its readers): one skipped byte, then twelve tables back to
back, little-endian. A list is a 16-bit count and that many 4-byte values (a short list keeps the
low 16 bits of each); a matrix is a 16-bit row count and one list per row.
"""
import json
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'tab')


def lst(values):
    return struct.pack('<H', len(values)) + b''.join(struct.pack('<i', v) for v in values)


def matrix(rows):
    return struct.pack('<H', len(rows)) + b''.join(lst(r) for r in rows)


def tables(src):
    nodes = src['nodes']['list']
    guitars = src['guitars']['list']
    mixes = src['guitars']['mixes']
    consts = src['constants']['values']
    assert [n['id'] for n in nodes] == list(range(len(nodes)))
    assert [g['id'] for g in guitars] == list(range(len(guitars)))
    assert [c[0] for c in consts] == list(range(len(consts)))
    ease = [1024 - (32 - i) ** 2 for i in range(33)]
    tiles = [[int(ch) for ch in row] for row in src['tiles']['rows']]
    return [
        ('glyphWidths', lst(ease)),
        ('glyphData', matrix(tiles)),
        ('glyphOffsets', matrix(src['requirements']['rows'])),
        ('costTable', lst(src['tierCosts']['values'])),
        ('spriteFrames', matrix(src['shopLists']['rows'])),
        ('nodeTable', matrix([[n['type'], 456 + n['id'], n['req'], n['c3']] for n in nodes])),
        ('keyCodes', lst([g['sprite'] for g in guitars])),
        ('mapIndex', lst([w for g in guitars for w in mixes[g['mix']]])),
        ('soundData', lst([g['start'] for g in guitars])),
        ('songDurations', lst([c[1] for c in consts])),
        ('cellX', lst([n['x'] for n in nodes])),
        ('cellY', lst([n['y'] for n in nodes])),
    ]


def main():
    with open(os.path.join(HERE, 'tab.json')) as f:
        src = json.load(f)
    data = b'\x00' + b''.join(t for _, t in tables(src))
    with open(OUT, 'wb') as f:
        f.write(data)
    print('wrote %s (%d bytes)' % (os.path.normpath(OUT), len(data)))


if __name__ == '__main__':
    main()
