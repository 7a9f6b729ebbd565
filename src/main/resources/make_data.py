#!/usr/bin/env python3
"""Writes the game's data files (i, l, p, g0, g1, g9, s, b0) beside this script, in their plainest
working form: short English labels, one flat colour per image, a few generated beeps and the plain
table. The layouts are the ones the game's loaders read (big-endian). Run: python3 make_data.py"""
import math, os, struct

HERE = os.path.dirname(os.path.abspath(__file__))


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


# Labels. Groups: 0 = [0,35) always loaded (the pause menu and what it opens), 1 = [35,38) intro only,
# 2 = [38,77) main menu only (cleared in play),
# 3 = [77,147) and 4 = [147,148) always loaded.
GROUPS = [0, 35, 38, 77, 147, 148]
HELP = ('\x14Controls\n\x14Left flipper\x15Left or 4\n\x14Right flipper\x15Right or 6\n'
        '\x14Launch\x15Select or 5\n\x14Nudge\x15Up, Down, 2, 8\n\x14Pause\x15Right soft key\n\n'
        'Hold the launch key to pull the plunger and release it to shoot the ball. '
        'Keep the ball out of the drain with the flippers. '
        'Bumpers, the slingshot and lit lanes score points. '
        'You have three balls. A high score enters the table of high scores.\n\n'
        '\x14Lanes\x15light the multiplier\n\x14Targets\x15light the lock\n\x14Bumpers\x15score points\n'
        '\x14Slingshot\x15scores points\n\x14Tilt\x15nudge with care')
LABELS = {
    1: 'Yes', 2: 'No', 3: '%1?', 4: 'Select', 5: 'Back', 6: 'Change', 7: 'Exit', 8: 'Resume',
    9: 'On', 10: 'Off', 11: 'Options', 12: 'Sound', 13: 'Volume', 14: 'Help', 15: HELP,
    16: 'Resume', 17: 'Quit game', 18: 'Loading', 19: 'Paused', 20: 'Back', 21: 'Reset scores', 26: 'OK',
    27: '%1. %2 %3', 30: 'Player', 31: 'High scores', 33: 'Free', 34: 'Play',
    36: 'Skip', 37: 'Enable sound',
    39: 'Version 1.0', 45: 'Players: %1', 46: 'Enter name', 47: 'Pinball', 48: 'New game',
    49: 'Continue', 52: 'High scores', 54: 'About', 55: 'Exit',
    64: 'More games', 65: 'Start game', 67: 'Players',
    69: 'Pinball\nA table, two flippers and three balls.',
    77: 'Tilt', 78: 'Danger', 80: '%1 balls left', 81: 'Last ball', 82: 'Hold launch, release to shoot',
    83: 'Bonus %1', 84: 'Press any key', 87: 'OK', 88: 'Cancel', 89: 'Mode 1', 90: 'Mode 2',
    91: 'Mode 3', 92: 'Mode 4', 93: 'Mode 5', 94: 'Extra ball! Next at %1', 95: 'Use the gates',
    96: 'Light the lock', 97: 'Hit the drop targets', 98: 'Hit the bumpers', 99: 'Complete the lanes',
    100: 'Skill shot!', 101: 'Skill shot: lane %1', 102: 'Multiplier x%1', 103: 'Time up! %1',
    104: 'Bumpers x%1', 105: 'Targets complete!', 110: '%1 targets left', 111: 'Bonus x%1',
    112: 'Max bonus!', 113: 'Hit the lit lane!', 114: 'Time %1', 115: 'Game over', 116: 'Shoot again',
    117: 'Total %1', 118: 'Score %1', 119: 'Press launch to play', 120: 'Ball lost',
    121: 'Left gate lit', 122: 'Right gate lit', 123: '%1 to light lock', 124: 'Lock not lit',
    126: 'Lock lit!', 127: 'Lock lit!', 128: 'Lock lit!', 129: 'Ramp bonus %1', 130: 'Multiball running',
    138: 'Jackpot %1', 139: 'Ball lift!', 140: '%1-ball multiball!', 141: '%1-ball multiball!',
    142: '%1-ball multiball!', 146: 'Choosing mode...', 147: 'Mode started:',
}

# Menus: id -> record (menuType, title, ...). Item -> (type, value, flag, label).
MENUS = {
    0: [0, 47, 8, 8, 0, 1, 3, 2, 4, 5, -1],   # main; item 15 is put after item 3 at run time
    1: [0, 11, 3, 6, 17, 7],                  # options
    2: [0, 19, 4, 10, 1, 2, 11],              # pause
    3: [1, 54, 1, 69],                        # about text (the version line is added)
    4: [1, 14, 1, 15],                        # help text
    5: [1, 52, 2, 0],                         # high-score table 0
    7: [3, 67, 4, 0, 16],                     # player names, up to 4; START runs item 16
}
ITEMS = {
    0: (3, 0, 2, 49), 1: (1, 1, 0, 11), 2: (1, 4, 0, 14), 3: (1, 5, 0, 52), 4: (1, 3, 0, 54),
    5: (2, 1, 0, 55), 6: (4, 0, 0, 12), 7: (2, 1, 0, 21), 8: (1, 7, 0, 48), 9: (2, 1, 0, 37),
    10: (3, 0, 0, 16), 11: (3, 1, 0, 17), 12: (2, 0, 0, 20), 13: (2, 0, 0, 1), 14: (2, 0, 0, 2),
    15: (0, 0, 0, 64), 16: (3, 0, 0, 65), 17: (5, 0, 0, 13),
}

# Keys: Nokia key code + 50 (UP 49, DOWN 48, LEFT 47, RIGHT 46, FIRE 45, left soft 44, '0'..'9' 98..107).
KEYS = {0: [49, 100, 100], 3: [48, 106, 106], 6: [99, 105, 92], 9: [101, 107, 85],
        12: [47, 102], 14: [46, 104], 23: [45, 103, 98, 44], 29: [49, 100, 49], 32: [48, 106, 48],
        35: [45, 44, 103, 45, 45, 45, 45], 44: [45, 44, 103, 49, 48, 47, 46, 98],
        52: [46, 104, 46], 55: [47, 102, 47]}

# Images: palette colours (RGB565 from RGB), then per group the images as (w, h, colour index).
COLOURS = [0xFFFFFF, 0xBBBBBB, 0x555555, 0xE03020, 0xF08020, 0xF0E040, 0x30C040, 0x3050E0, 0x40D0E0]
IMAGE_GROUPS = {
    0: [(40, 40, 7), (42, 8, 1), (120, 40, 8), (200, 16, 6), (200, 16, 5)],   # intro sprites 0..4
    1: [(15, 40, 2), (12, 12, 6), (37, 23, 1), (35, 29, 1), (37, 23, 1), (35, 29, 1),
        (29, 29, 4), (35, 61, 3)],                                             # table sprites 5..12
    9: [(19, 19, 1)],                                                          # ball lens, sprite 28
}
SPRITE_SLOTS = {0: 0, 1: 1, 2: 2, 3: 3, 4: 4, 5: 5, 6: 6, 7: 7, 8: 8, 9: 9, 10: 10, 11: 11, 12: 12, 28: 13}

# Sounds: id -> (frequency Hz, length ms) of a generated beep, played as WAV; other ids are silent.
SOUNDS = {0: (660, 300), 3: (220, 400), 11: (330, 400), 12: (262, 600), 19: (880, 60), 20: (988, 80),
          21: (440, 40), 22: (392, 40), 27: (150, 300), 36: (523, 400), 37: (784, 400)}
SOUND_GROUPS = [(0, 2), (2, 36)]   # (first id, count) of groups 0 and 1


def wav(freq, ms, rate=8000):
    n = rate * ms // 1000
    pcm = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * k / rate)) for k in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', n) + pcm)


def make():
    out = {}
    labels = [LABELS.get(k, '') for k in range(GROUPS[-1])]
    out['l'] = b''.join(utf(t) for t in labels)
    offsets = [sum(len(utf(t)) for t in labels[:GROUPS[g]]) for g in range(5)]

    shorts = [0] * 486
    for start, codes in KEYS.items():
        shorts[start:start + len(codes)] = codes
    shorts[61:67] = GROUPS
    bounds, slot = [], 0
    for g in range(13):
        bounds.append(slot)
        slot += len(IMAGE_GROUPS.get(g, []))
    shorts[67:81] = bounds + [slot]
    for sprite, index in SPRITE_SLOTS.items():
        shorts[81 + sprite] = index
    shorts[164:166] = [count for first, count in SOUND_GROUPS]
    shorts[166:168] = [first for first, count in SOUND_GROUPS]
    records = []
    for menu in range(25):
        if menu in MENUS:
            shorts[329 + menu] = len(records)
            records += MENUS[menu]
    shorts[206:206 + len(records)] = records
    for item in range(33):
        shorts[354 + 4 * item:358 + 4 * item] = ITEMS.get(item, (0, 0, 2, 0))

    types, sizes, lengths, sound = [0] * 38, [0] * 38, [0] * 38, b''
    sound_offsets = []
    for index in range(38):
        sound_offsets.append(len(sound))
        if index in SOUNDS:
            data = wav(*SOUNDS[index])
            types[index], sizes[index], lengths[index] = 3, len(data), SOUNDS[index][1]
            shorts[168 + index] = len([k for k in SOUNDS if k < index])
            sound += data
    out['s'] = sound
    out['i'] = bytes(types) + pack('h', shorts, 486) + pack('i', offsets + sound_offsets + lengths + sizes, 119)

    colours = [((c >> 19 & 31) << 11) | ((c >> 10 & 63) << 5) | (c >> 3 & 31) for c in COLOURS]
    out['p'] = bytes([1, len(colours) + 1]) + struct.pack('>%dH' % len(colours), *colours)
    for group, images in IMAGE_GROUPS.items():
        out['g%d' % group] = b''.join(struct.pack('>HHB', w, h, 0) + bytes([colour]) * (w * h) + b'\0'
                                      for w, h, colour in images)
    out['b0'] = make_b0()
    return out


# The table (resource b0): the plainest playable table.
S = 0x40            # solid wall
K = 0x80 | 0x7E     # kicker (solid, full strength)
T = lambda t, f=S: t << 8 | f   # edge type in the high byte

def ring(pts, flags):
    """Closed run: pts[0] -> ... -> pts[-1] -> pts[0], one flag per edge."""
    return (pts + pts[:1], flags)

# ---- geometry: shape -> list of runs (points, flags per edge); shapes not listed are empty ----
WALL = [(86, 388), (9, 330), (9, 220), (9, 110), (9, 60), (40, 15), (120, 9), (200, 12), (235, 30),
        (250, 70), (250, 180), (250, 300), (250, 430), (236, 430), (236, 320), (236, 200), (236, 110),
        (227, 116), (227, 220), (227, 330), (170, 388)]        # clockwise, incl. plunger lane + divider
SHAPES = {
    2:  [([(200, 440), (128, 440), (56, 440)], [T(4, 0)] * 2)],                   # drain sensor
    3:  [ring([(128, 186), (114, 200), (128, 214), (142, 200)], [K] * 4)],         # bumper
    7:  [(WALL, [S] * (len(WALL) - 1))],                                           # outer wall
    8:  [ring([(122, 404), (86, 388), (86, 396), (122, 410)], [T(1), S, T(2), S])],  # left flipper down
    9:  [ring([(120, 366), (86, 386), (86, 394), (120, 372)], [T(3), S, S, S])],     # left flipper up
    10: [ring([(170, 388), (134, 404), (134, 410), (170, 396)], [T(1), S, T(2), S])],  # right flipper down
    11: [ring([(170, 386), (136, 366), (136, 372), (170, 394)], [T(3), S, S, S])],     # right flipper up
    31: [ring([(28, 290), (28, 328), (62, 350)], [S, S, T(1, K)])],                # left slingshot
}
N_SHAPES = 37

# ---- zones: pivot x,y, shape down, shape up, obj down, obj up, edge type A, edge type B, kick ----
LEFT = [86, 392, 8, 9, 0, 1, 2, 3, 500]
RIGHT = [170, 392, 10, 11, 2, 3, 2, 3, 500]
ZONES = [0, 0] + LEFT + RIGHT + LEFT + RIGHT     # zones 2,3 duplicate 0,1
ZONE_LISTS = [1, 1, 0, 1, 0, 0]                  # left key -> zone 0, right key -> zone 1

# ---- objectRecords: id -> (sprite, x, y, transform, depth<<1 | initiallyOn) ----
OBJECTS = {
    0:  (7, 86, 388, 0, 1),     # left flipper down (on)
    1:  (8, 86, 366, 0, 0),     # left flipper up
    2:  (9, 134, 388, 0, 1),    # right flipper down (on)
    3:  (10, 136, 366, 0, 0),   # right flipper up
    10: (5, 236, 424, 0, 1),    # plunger: ball rests at y-10 = 414
    11: (12, 28, 290, 0, 0),    # left slingshot lamp (anim 24 on hit)
    19: (6, 122, 300, 0, 0),    # generic lamp; its image height is read every frame
    27: (11, 114, 186, 0, 0),   # bumper lamp = first cell of row 9 (lit by bumper hits)
}

# ---- lampRows: 32 lamp rows, inclusive cell ranges (start, end) ----
ROWS = [(125, 127), (131, 135), (128, 130), (84, 86), (87, 89), (102, 105), (114, 118), (21, 23),
        (24, 26), (27, 29), (30, 32), (33, 35), (36, 38), (39, 41), (42, 44), (45, 47),
        (48, 50), (51, 52), (53, 54), (55, 57), (163, 169), (170, 176), (177, 183), (81, 83),
        (58, 58), (59, 59), (60, 60), (61, 61), (62, 62), (63, 63), (64, 64), (65, 70)]

def geometry():
    """Shorts: P, points x16, S, then per shape: layer, edge count, runs (R, p0, f1, p1, ...)."""
    pts, body = [], []
    def pt(p):                                   # point index, shared within a shape only
        if p not in index:
            index[p] = len(pts)
            pts.append(p)
        return index[p]
    for s in range(N_SHAPES):
        runs, index = SHAPES.get(s, []), {}
        body += [0, sum(len(f) for _, f in runs)]          # layer 0, edge count
        for run_pts, flags in runs:
            assert len(flags) == len(run_pts) - 1
            body += [len(flags), pt(run_pts[0])]
            for f, p in zip(flags, run_pts[1:]):
                body += [f, pt(p)]
    return [len(pts)] + [c * 16 for p in pts for c in p] + [N_SHAPES] + body

def pack(fmt, values, count):
    """Pack values (padded with 0 to count) big-endian; fmt is 'b', 'h' or 'i'."""
    values = list(values)
    assert len(values) <= count, (fmt, len(values), count)
    return struct.pack('>%d%s' % (count, fmt), *(values + [0] * (count - len(values))))

def make_b0():
    objs = [0, 221]
    for i in range(221):
        objs += OBJECTS.get(i, (-1, 0, 0, 0, 0))
    blocks = [
        (0,    pack('b', [], 62)),                        # header bytes (discarded)
        (62,   pack('b', ZONE_LISTS, 6)),                 # keyZoneLists
        (68,   pack('i', ZONES, 38)),                     # zoneRecords
        (220,  pack('b', [0, 0] + [9] * 11, 13)),         # groupList (9 = already-loaded group)
        (233,  pack('h', [0, 0], 2)),                     # tableOrigin (camera origin)
        (237,  pack('i', [2 | 200 << 6, 2] * 26, 52)),    # lampAnimDefs: 26 x 2-frame blink @200 ms
        (445,  pack('h', objs, 1107)),                    # objectRecords: header + 221 objects
        (2659, pack('h', [c for r in ROWS for c in r], 64)),  # lampRows
        (2787, pack('h', geometry(), 2646)),              # collision geometry
        (8079, pack('b', [0, -100] * 8, 16)),             # curveTable: flipper kick curve
        (8095, pack('h', [0, -1] * 9, 18)),               # sectionData
        (8131, pack('b', [], 11)),                        # digitPatterns
        (8142, pack('b', [], 10)),                        # idleIndicator: lights obj 163
        (8152, pack('b', [], 16)),                        # rouletteIndicator
        (8168, pack('b', [], 10)),                        # modeIndicator
    ]
    out = b''
    for off, data in blocks:
        assert len(out) == off, (off, len(out))
        out += data
    assert len(out) == 8178
    return out


if __name__ == '__main__':
    for name, data in make().items():
        with open(os.path.join(HERE, name), 'wb') as f:
            f.write(data)
