#!/usr/bin/env python3
"""Writes the blank placeholder MIDI files SoundPlayer plays: src/main/resources/sndN.mid.

SoundPlayer.play(n, loop) opens "/snd" + n + ".mid". Tracks 0-4 are the main menu's music; the
other numbers are for effects. Each file is a Standard MIDI File (format 0, one track) that sets
120 bpm and holds two seconds of silence before its end-of-track event, so a looping player has
a length to loop over. Music is art: replace these files with the real tracks.
"""
import os
import struct

TRACKS = list(range(0, 9)) + list(range(26, 30))
DIVISION = 96  # ticks per quarter note


def var_length(value):
    out = [value & 0x7F]
    value >>= 7
    while value:
        out.insert(0, (value & 0x7F) | 0x80)
        value >>= 7
    return bytes(out)


def blank_midi():
    events = (var_length(0) + b'\xff\x51\x03' + (500000).to_bytes(3, 'big')  # tempo 120 bpm
              + var_length(4 * DIVISION) + b'\xff\x2f\x00')                   # end of track after 2 s
    header = b'MThd' + struct.pack('>IHHH', 6, 0, 1, DIVISION)
    return header + b'MTrk' + struct.pack('>I', len(events)) + events


def main():
    out_dir = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    os.makedirs(out_dir, exist_ok=True)
    for track in TRACKS:
        with open(os.path.join(out_dir, 'snd%d.mid' % track), 'wb') as f:
            f.write(blank_midi())


if __name__ == '__main__':
    main()
