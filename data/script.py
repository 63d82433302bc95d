#!/usr/bin/env python3
"""Writes src/main/resources/script.bin from data/script.json.

Layout (GameApp.loadGameData, big-endian 16-bit values): code count, the codes, event count,
then per event its length and its values. An event (SessionState) is
  [flags (low byte: chapter, high byte: random), record count, records...]
and a record is [length, type, tokens...] with type 1 = entry condition, 2 = script run when the
event starts, 3 = script run when the player answers NO to a choice, 4 = trigger condition, 5 = script run when the trigger before it holds.
Also prints the word ids (596 + ref) of the script texts.
"""
import json
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'script.bin')

VARS = {'funds': 100, 'rating': 101, 'demand': 102, 'price': 103, 'stage': 104, 'day': 105,
        'hour': 106, 'transport': 107, 'debt': 109, 'awards': 110, 'count': 111, 'roll': 115, 'picked': 116, 'u': 117, 'v': 118,
        'min': 119, 'max': 120}
CMP = {'>': 170, '<': 171, '==': 172, '!=': 173, '>=': 174, '<=': 175}
MOD = {'+=': 180, '-=': 181, '=': 182}
ARITH = {'+': 185, '-': 186, '*': 187, '/': 188}
TEXT = {'headline': 190, 'message': 191, 'choice': 192, 'subline': 195}
MARK = {'hints': 208, 'locked': 211, 'penalty': 212}
FLAG = {'unlock': 180, 'clear': 181}
END = {'delay': 201, 'next': 202}


def var(name):
    return VARS[name] if isinstance(name, str) else name


def expr(items):
    """Values and operators alternate: an int is a literal, "$name" a variable."""
    out = []
    for k, it in enumerate(items):
        if k % 2:
            out.append(ARITH[it])
        elif isinstance(it, str):
            out.append(0x4000 | var(it[1:]))
        elif -0x2000 <= it < 0x2000:
            out.append(0x8000 | (it & 0x3fff))
        else:
            out += [0xc000 | ((it >> 16) & 0x3fff), it & 0xffff]
    return out


def cond(c):
    op = c[0]
    if op == 'var':
        e = expr(c[3:])
        return [6, var(c[1]), CMP[c[2]], len(e)] + e
    if op == 'last':
        if len(c) == 2:
            assert c[1] >= 10
            return [9, 209 + c[1]]
        e = expr(c[3:])
        return [9, 209 + c[1], CMP[c[2]], len(e)] + e
    raise ValueError(c)


def step(s, refs):
    op = s[0]
    if op == 'set':
        e = expr(s[3:])
        return [6, var(s[1]), MOD[s[2]], len(e)] + e
    if op == 'flag':
        return [7, FLAG[s[1]], s[2]]
    if op == 'mark':
        return [8, MARK[s[1]]]
    if op == 'end':
        return [10, END[s[1]], s[2]] if len(s) > 1 else [10, 0, 0]
    if op == 'text':
        return [11, TEXT[s[1]], refs[s[2]]]
    if op == 'assign':
        e = expr(s[2:])
        return [14, var(s[1]), len(e)] + e
    raise ValueError(s)


def record(rtype, body):
    return [1 + len(body), rtype] + body


def event(ev, refs):
    recs = []
    if 'when' in ev:
        recs.append(record(1, [t for c in ev['when'] for t in cond(c)]))
    if 'start' in ev:
        recs.append(record(2, [t for s in ev['start'] for t in step(s, refs)]))
    if 'run' in ev:
        recs.append(record(2, [t for s in ev['run'] for t in step(s, refs)]))
    if 'no' in ev:
        recs.append(record(3, [t for s in ev['no'] for t in step(s, refs)]))
    for trig in ev.get('triggers', []):
        recs.append(record(4, [t for c in trig['if'] for t in cond(c)]))
        recs.append(record(5, [t for s in trig['do'] for t in step(s, refs)]))
    flags = (ev['random'] << 8) | ev['block']
    return [flags, len(recs)] + [t for r in recs for t in r]


def build(src):
    refs = dict((key, i) for i, (key, _) in enumerate(src['texts']))
    events = [event(ev, refs) for ev in src['events']]
    vals = [len(src['codes'])] + src['codes'] + [len(events)]
    for e in events:
        vals += [len(e)] + e
    return vals, events


def main():
    with open(os.path.join(HERE, 'script.json')) as f:
        src = json.load(f)
    vals, events = build(src)
    data = b''.join(struct.pack('>H', v & 0xffff) for v in vals)
    with open(OUT, 'wb') as f:
        f.write(data)
    print('wrote %s (%d bytes, %d events)' % (os.path.normpath(OUT), len(data), len(events)))
    for i, (key, text) in enumerate(src['texts']):
        print('word %d (%s): %s' % (596 + i, key, text))


if __name__ == '__main__':
    main()
