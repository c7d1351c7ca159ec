#!/usr/bin/env python3
"""Writes the game's data files, in their plainest working form, to src/main/resources.

Formats as GameCanvas, SpriteSheet and Actor read them (big-endian, java.io.DataInputStream).
Art is plain placeholder images; sounds are empty MIDI files. Run: python3 tools/gendata.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


class W:
    def __init__(self):
        self.b = bytearray()
    def s8(self, v): self.b += struct.pack('>b', v); return self
    def u8(self, v): self.b += struct.pack('>B', v); return self
    def s16(self, v): self.b += struct.pack('>h', v); return self
    def u16(self, v): self.b += struct.pack('>H', v & 0xFFFF); return self
    def s32(self, v): self.b += struct.pack('>i', v); return self
    def utf(self, s):
        e = s.encode('utf-8')
        self.b += struct.pack('>H', len(e)) + e
        return self


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


def png(name, w, h, rows):
    """rows(y) gives the (r, g, b) colour of row y."""
    raw = b''.join(b'\0' + bytes(rows(y)) * w for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    save(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
         + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def archive(name, entries, types=None):
    """u16 count, count x (s32 end, u16 0xFFFF), then the entries."""
    w = W().u16(len(entries))
    end = 0
    for e in entries:
        end += len(e)
        w.s32(end).u16(0xFFFF)
    for e in entries:
        w.b += e
    save(name, w.b)


# ---- images: ui (all 29 UI images, bands of 19 px so menu items differ), sp (sprites), tl (two tiles)
png('ui', 80, 160, lambda y: (40 + 20 * (y // 19), 60 + 15 * (y // 19), 90))
png('sp', 16, 16, lambda y: (230, 200, 60))
png('tl', 16, 32, lambda y: (90, 140, 220) if y < 16 else (110, 100, 90))

ui = W().u16(29)
for k in range(29):
    ui.utf('ui.png')
save('in', ui.b)
i = W().s16(1).utf('sp.png').s16(1).utf('tl.png').s16(3).s8(3)
for stage in range(3):
    i.u8(0).u8(0)
save('i', i.b)
save('f', W().utf('').s8(12).s32(0).b)
MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')
archive('str', [MIDI + b'\0' for _ in range(7)])
save('bin', W().s16(63).b)


# ---- sprite sheets
def rgb_shape(x, y, w, h, rgb):
    return ('rect', x, y, w, h, rgb)


def sheet(n, frames, seqs, flags=0, parts=1, images=1, actions=None, rows=43):
    """frames: (boxA, boxB, shapes); shapes: (part, x, y) or rgb_shape(...);
    seqs: ([(frame, ticks)...], motion (mask, vx, vy, vz, az) or None); actions: {row: 5 values}."""
    rects = [s for f in frames for s in f[2] if s[0] == 'rect']
    w = W().s32(flags).u8(0).u16(parts).u8(0).u16(len(frames)).u8(1).u8(0).u16(len(seqs)).u8(0).u8(images)
    w.u16(len(rects)).u16(0).u16(0).u16(0)
    for k in range(images):
        w.u16(0)                                   # every image slot is /i image 0
    for k in range(parts):
        w.u8(0).u8(0).u8(0).u8(16).u8(16)          # image slot 0, 16x16 at (0, 0)
    r = 0
    for a, b, shapes in frames:
        w.s8((0x10 if a else 0) | (1 if b else 0))
        for box in (a, b):
            for v in box or ():
                w.s8(v)
        w.u16(len(shapes))
        for s in shapes:
            if s[0] == 'rect':
                _, x, y, sw, sh, rgb = s
                c = (rgb << 4) | 1                 # bit 0: filled
                w.u8(0).u16(0xFFFF).s16(r).s16(x).s16(y).s16(sw).s16(sh).s16(c >> 16).u16(c & 0xFFFF)
                r += 1
            else:
                w.u8(0).u16(s[0]).s16(s[1]).s16(s[2])
    for fr, motion in seqs:
        w.s16(len(fr))
        for f, t in fr:
            w.s8(f).s8(t)
        if motion:
            w.u8(motion[0] << 4 | 1)
            for v in motion[1:]:
                w.s8(v)
        else:
            w.s8(0)
    w.s16(0).s8(6).s8(rows)
    for row in range(rows):
        if actions and row in actions:
            w.s8(1)
            for v in actions[row]:
                w.s8(v)
        else:
            w.s8(0)
    save('a%d' % n, w.b)


PLAIN = [(None, None, [(0, 0, 0)])]
ONE = ([(0, 4)], None)
BODY = (-8, -32, 8, 0)
HIT = (4, -30, 34, -6)

# 0 script runner, 1 cinematic driver, 9 loading screen, 46 puff, 39 upgrade shop, 47 tutorial
sheet(0, PLAIN, [ONE])
sheet(1, PLAIN, [ONE])
sheet(9, PLAIN, [ONE])
sheet(46, [(None, None, [(0, -8, -16)])], [([(0, 6)], None)])
sheet(39, PLAIN, [ONE] * 3)
sheet(47, [(None, None, [(0, -8, -48)])], [ONE] * 10)
# 5 hit spark, 6 combo digits and damage numbers (image slots indexed by animation)
sheet(5, [(None, None, [(0, -8, -24)])], [([(0, 3)], None)] * 5)
sheet(6, PLAIN * 7, [([(k, 4)], (8, 0, 0, 0, 2)) for k in range(6)], images=6)
# 10 HUD and menus: sequences 2-4 carry the boss bar width
sheet(10, PLAIN, [([(0, 4)], (0, 60, 0, 0, 0)) if k in (2, 3, 4) else ONE for k in range(12)])
# 31 dropped items, anims 0..10
sheet(31, [(None, None, [(0, -8, -16)])], [ONE] * 11)
# 44 score screen: 9 sequences over 9 frames
sheet(44, PLAIN * 9, [([(k, 4)], None) for k in range(9)])
# 60 sprite screen: 11 parts, 3 shapes a frame
sheet(60, [(None, None, [(0, -24, -8), (1, -8, -8), (2, 8, -8)])], [([(0, 30)], None)], parts=11)

# 8 hero (action table is Actor.heroActionTable): frame 0 body, 1 attack, 2 bomb blast
hero = rgb_shape(-8, -32, 16, 32, 0x3060F0)
hero_frames = [(None, BODY, [hero]), (HIT, BODY, [hero, rgb_shape(8, -24, 24, 8, 0x80C0FF)]),
               ((-60, -60, 60, 20), BODY, [hero, rgb_shape(-30, -40, 60, 40, 0xFFE060)])]
attack = ([(0, 1), (1, 2), (0, 1)], None)
hs = [ONE] * 30
hs[1] = ([(0, 3), (0, 3)], (1, 4, 0, 0, 0))         # walk: speed x
hs[2] = ([(0, 3), (0, 3)], (2, 0, 3, 0, 0))         # walk in depth: speed y
for k in (3, 4, 5, 6, 14, 15, 16, 17, 22, 23):
    hs[k] = attack
for k in (18, 19, 20, 21):                          # dash: Actor pushes by frame 3..7
    hs[k] = ([(0, 1)] * 3 + [(1, 1)] * 4 + [(0, 1)], None)
hs[7] = hs[8] = ([(0, 6)], None)
hs[9] = ([(0, 4)], (4, 0, 0, 4, 0))                 # knocked down: falls with downward speed
hs[24] = hs[25] = ([(0, 1)] * 8 + [(2, 1)] * 2, None)
hs[27] = ([(0, 3)], None)
sheet(8, hero_frames, hs, flags=8)

# 7 enemy: idle, walk, attack (box A), hurt; default update path; all but walking stop it;
# all but the attack pull it down to its ground line, the attack holds it still in height
STOP = (3 | 8, 0, 0, 0, 4)
foe = rgb_shape(-8, -32, 16, 32, 0xE03030)
sheet(7, [(None, BODY, [foe]), (HIT, BODY, [foe, rgb_shape(8, -24, 24, 8, 0xFF9090)])],
      [([(0, 4)], STOP), ([(0, 6), (0, 6)], (8, 0, 0, 0, 4)), ([(0, 3), (1, 3), (0, 3)], (15, 0, 0, 0, 0)), ([(0, 6)], STOP)],
      flags=12, actions={0: (0, -1, 0, 0, 1), 1: (1, -1, 0, 0, 1), 2: (1, -1, 0, 0, 1),
                           3: (2, 0, 0, 4, 0), 4: (2, 0, 0, 4, 0), 5: (2, 1, 0, 4, 0), 6: (2, 2, 0, 4, 0),
                           7: (3, -1, 0, 0, 0), 8: (3, -1, 0, 0, 0), 9: (3, -1, 0, 0, 0), 10: (3, -1, 0, 0, 0),
                           12: (0, -1, 0, 0, 0), 13: (3, -1, 0, 0, 0), 14: (3, -1, 0, 0, 0)})


# ---- stages: 3 layers of 24x13 tiles (sky and floor, empty overlay, terrain walkable from row 7)
def stage():
    w = W().u8(3)
    for layer in range(3):
        w.s8(0).s16(24).s16(13).s8(16).s8(16)
        for row in range(13):
            for col in range(24):
                if layer == 0:
                    w.s16(1 if row < 7 else 2)
                elif layer == 1:
                    w.s16(0)
                else:
                    w.s8(0 if row < 7 else 1)
    return w.b


archive('s', [stage() for _ in range(3)])


# ---- maps
def actor(kind, x, y, flags=0, stats=(), box=(0, 0, 0, 0), anim=0):
    w = W().s16(0).u8(kind).u8(anim).s32(flags).s8(10).s8(2 * len(stats)).s16(x).s16(y)
    for v in box + tuple(stats):
        w.s16(v)
    return w.b


def level(texts, actors, groups, scripts):
    w = W().u8(0).u8(0).s16(0).s16(len(texts))
    for k in range(len(texts)):
        w.u16(k)
    for t in texts:
        w.utf(t)
    w.s16(len(actors))
    for a in actors:
        w.b += a
    w.s8(len(groups))
    for steps, members in groups:
        w.s16(steps).s8(len(members))
        for slot, keys in members:
            w.s16(slot).s8(len(keys))
            for frame, anim, x, y, bits in keys:
                w.s16(frame).s16(anim).u8(0).s16(x).s16(y).u8(bits)
    w.s8(len(scripts))
    for owner, cmds in scripts:
        w.s16(owner).s16(len(cmds))
        for c in cmds:
            w.s8(c[0]).s8(len(c) - 1)
            for v in c[1:]:
                w.s16(v)
    return w.b


HIDDEN, FROZEN, BOSS, LEFT = 16, 8, 0x100, 1
# stage 0 "screens": hero 0, script runner 1, cinematic driver 2
screens = level(
    ['\u827e\u4e9a', '\u827e\u4e9a\uff1a\u8fd9\u91cc\u5c31\u662f\u673a\u68b0\u57ce\u5e02\u3002^\u5c0f\u5fc3\u524d\u9762\u7684\u654c\u4eba\u3002^\u6211\u4eec\u51fa\u53d1\u5427\uff01',
     '\u571f\u661f\u5e74\u4ee35029', '\u673a\u68b0\u6218\u4e89\u7206\u53d1'],
    [actor(8, 40, 160), actor(0, 10, 160, HIDDEN), actor(1, 120, 160, FROZEN | HIDDEN)],
    [(30, [(2, [(0, 0, 160, 160, 2), (29, 0, 120, 160, 2)]), (0, [(5, 1, 130, 160, 1), (29, 0, 82, 160, 1)])])],
    [(1, [(0, 100), (14,), (11, 0, 1, 0), (12, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1), (13, 10),
          (17,), (20, 0), (47,), (50, 0), (51, 0), (16,), (37, 0, 0), (34,), (30,), (32,), (33,), (28, 2, 0), (35,), (31,),
          (36, 0, 0, 1, 1, -1, -1, 0), (-1,)])])
# stage 1 "combat": hero 0, boss 1 (drops a health item), runner 2; stage 2 "ending": hero, plain enemy, runner
def fight(foe, to):
    return level([], [actor(8, 40, 170), foe, actor(0, 10, 170, HIDDEN)], [],
                 [(2, [(29, 5, -1), (0, 10), (39, 61), (3, 61, 4, 0, 1, 0), (0, 150), (36, 0, 0, to, to, -1, -1, 0), (-1,)])])


archive('map', [screens, fight(actor(7, 110, 170, BOSS | LEFT, (30, -1, 0, 100)), 2),
                fight(actor(7, 110, 170, LEFT, (20, -1, 0)), 1000)])
