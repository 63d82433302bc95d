#!/usr/bin/env python3
"""Writes LevelScreen's level files (src/main/resources/<name>.dat and <name>_object_data.dat)
from data/levels.json. Every value is one unsigned byte (LevelScreen.loadLevel reads them with
read()). The grid file is 2 header bytes and 42 tile frames, column by column (7 per column);
the object file is a count and x, y, type per object.
"""
import json
import os

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, '..', 'src', 'main', 'resources')


def grid_bytes(rows):
    assert len(rows) == 7 and all(len(r) == 6 for r in rows)
    return bytes([6, 7] + [int(rows[row][col]) for col in range(6) for row in range(7)])


def object_bytes(objects, types):
    assert len(objects) <= 16
    out = [len(objects)]
    for x, y, kind in objects:
        out += [x, y, types[kind]]
    return bytes(out)


def main():
    with open(os.path.join(HERE, 'levels.json')) as f:
        src = json.load(f)
    for name, level in sorted(src['levels'].items()):
        for suffix, data in (('.dat', grid_bytes(level['grid'])),
                             ('_object_data.dat', object_bytes(level['objects'], src['types']))):
            path = os.path.join(RES, name + suffix)
            with open(path, 'wb') as f:
                f.write(data)
            print('wrote %s (%d bytes)' % (os.path.normpath(path), len(data)))


if __name__ == '__main__':
    main()
