#!/usr/bin/env python3
"""Writes the note charts of the band's five songs, src/main/resources/song0.mds .. song4.mds,
from data/songs.txt.

MenuScreen reads a chart as a Standard MIDI File (the format MidiParser.check accepts for a
downloaded song's chart): every note-on is a note, in lane note % 3, at its time from the tempo.
Each file is format 0, one track: the tempo, then per note a note-on and, one step later less a
tick, its note-off (velocity 0), then the end-of-track event.
"""
import os
import struct

DIVISION = 96            # ticks per quarter note
STEP = DIVISION // 2     # one token of songs.txt is an eighth note


def var_length(value):
    out = [value & 0x7F]
    value >>= 7
    while value:
        out.insert(0, (value & 0x7F) | 0x80)
        value >>= 7
    return bytes(out)


def parse(path):
    songs = {}
    current = None
    with open(path) as f:
        for line in f:
            line = line.split('#')[0].split()
            if not line:
                continue
            if line[0] == 'song':
                current = songs.setdefault(int(line[1]), {'bpm': int(line[2]), 'steps': []})
            else:
                current['steps'].extend(line)
    return songs


def midi(bpm, steps):
    events = []  # (tick, order, bytes): note-offs sort before note-ons at the same tick
    for i, token in enumerate(steps):
        for lane, c in enumerate(token):
            if c == 'x':
                events.append((i * STEP, 1, bytes([0x90, 60 + lane, 100])))
                events.append(((i + 1) * STEP - 1, 0, bytes([0x90, 60 + lane, 0])))
    events.sort(key=lambda e: (e[0], e[1]))
    track = var_length(0) + b'\xff\x51\x03' + (60000000 // bpm).to_bytes(3, 'big')
    tick = 0
    for at, _, data in events:
        track += var_length(at - tick) + data
        tick = at
    track += var_length(len(steps) * STEP - tick) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, DIVISION) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    out_dir = os.path.join(here, '..', 'src', 'main', 'resources')
    os.makedirs(out_dir, exist_ok=True)
    for slot, song in sorted(parse(os.path.join(here, 'songs.txt')).items()):
        with open(os.path.join(out_dir, 'song%d.mds' % slot), 'wb') as f:
            f.write(midi(song['bpm'], song['steps']))


if __name__ == '__main__':
    main()
