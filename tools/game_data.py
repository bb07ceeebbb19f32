"""Placeholder game data for a new game: the tables, scene 53 of c.bin / p0.bin,
the animations in a.bin and the flat-coloured art they cut. Run: python3 tools/game_data.py
Layouts follow the game's loaders (GameCanvas.loadGoods/loadTasks, loadSkills/loadNpcSkills/
loadGeneralData/loadLevelData, readSceneHeader/loadAnim, readScripts, SpriteData.load).
To add content: an animation = ANIMS[kind] (an actor of kind k uses a.bin entry k), an actor = a row
in SCENES[n]['actors'], a General = a row in GENERALS (actorKind = the kind that findGeneralByActorKind matches)."""
import struct
from reslib import png, archive, utf, out

pk = lambda f, *v: struct.pack('>' + f, *v)


def table(name, fmt, rows):
    """u8 0 (no header bytes), u16 count, records; fmt: 'U' = readUTF, else a struct code."""
    body = b''.join(b''.join(utf(v) if f == 'U' else pk(f, v) for f, v in zip(fmt, r)) for r in rows)
    open(out(name), 'wb').write(pk('BH', 0, len(rows)) + body)


# ---- tables -------------------------------------------------------------------------------------
# goods: name, text, price, slot, icon frame, max level, tier (0 = in the shop), hp, mp, kind
GOODS = [('血瓶', '恢复100生命', 100, 0, 0, 0, 0, 100, 0, 0),
         ('魔瓶', '恢复50罪值', 100, 0, 0, 0, 0, 0, 50, 1),
         ('复活药', '复活并恢复100生命', 500, 0, 0, 0, 0, 100, 0, 2)]
TASKS = [('序章', '击败近战步兵', '', 0)]
SKILLS = [('斩击', '剑技', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)]
NPC_SKILLS = [('撞击', 0, 0, 0, -1, -1, -1, -1, 0, 0)]
# General: name, maxHp, maxMp, expToNext, cost, attackPower, power, speed (defence: damage taken
# -= speed/10), duration, cooldown (% chance to be hit), delay (% critical), requiredLevel, kind, actorKind.
# Index 0 is the hero: GameCanvas equips general 0 in squad 0 and loadGeneralData marks it.
GENERALS = [('主角', '100+20*level', '100+10*level', '100*level', '0', '20+5*level', '10*level',
             '20+2*level', '0', '90', '10', 0, 0, 27),
            ('近战步兵', '150+30*level+50*tier', '0', '100', '0', '12+3*level+5*tier', '0',
             '0', '0', '95', '0', 0, 1, 4),
            ('冲锋兵', '120+25*level+50*tier', '0', '150', '0', '15+4*level+5*tier', '0',
             '0', '0', '95', '0', 0, 1, 6)]
# the script texts (/s.bin), by index
TEXTS = ['少女', '前面就是森林了，拿上这些再走吧。', '旅途顺利，欢迎回来。', '这里可以保存进度。',
         '森林深处传来了歌声……^有人在等你。', '天上落下了火雨！', '提示：跟着少女，就能走出森林。',
         '我在这里等你很久了，跟我来吧！', '少女带你走出了森林。^旅途告一段落。^^——完——']

# ---- art: Assets.imageNames index -> (file, w, h, colour) for the images the animations cut -----
IMG = {42: ('hero1', 60, 40, 0x2060E0), 43: ('weapen1', 40, 24, 0xF0E040), 64: ('enemy_2', 36, 36, 0xD02020),
       59: ('baby', 12, 12, 0xFF80FF), 7: ('NPC1', 20, 40, 0xFF60C0), 61: ('fire', 16, 16, 0xFF6000), 63: ('enemy_3', 36, 36, 0xE08020), 8: ('Bubble', 8, 8, 0x40F0F0), 12: ('hero_effect', 32, 32, 0xFFFFFF),
       46: ('wupin', 12, 12, 0xF0C000)}
TILESETS = {'A01': (32, 32, 0x805020), 'A01B': (32, 32, 0x808080), 'A02': (32, 32, 0x208020)}  # scenes 53, 0
# (the parallax backgrounds /bg00.png ... and /ScreenNote.txt come from tools/ui_resources.py)

# ---- animations ---------------------------------------------------------------------------------
# frame = (A body box | None, B attack box | None, [(flip, rect, dx, dy)]); (dx, dy) from the feet.
# action = ([(frame, ticks)], flags | None); flags = (velX, velY, gravity), None = keep the values.


def part(r, dx, dy, flip=0):
    return (flip, r, dx, dy)


def mirror(f):
    """The frame facing the other way (for actors that SpriteData never flips: enemies)."""
    m = lambda b: b and (-b[2], b[1], -b[0], b[3])
    return (m(f[0]), m(f[1]), [(fl ^ 1, r, -dx, dy) for fl, r, dx, dy in f[2]])


def sprite(version, images, rects, frames, actions):
    """SpriteData.load: the narrowest value type that holds each group."""
    ty = lambda vs, lo, hi: 0 if all(lo <= v <= hi for v in vs) else 1
    box = lambda b: list(b) if b else []
    rt = ty([v for r in rects for v in r], 0, 255)
    bt = ty([v for f in frames for v in box(f[0]) + box(f[1])], -128, 127)
    pt = ty([v for f in frames for p in f[2] for v in p[1:]], -128, 127)
    ft = ty([fr for a in actions for fr, t in a[0]], -128, 127)
    val = lambda t, v: (v & (1 << 8 * (1, 2)[t]) - 1).to_bytes((1, 2)[t], 'big')
    b = pk('iBHBHBBHBB', version, rt, len(rects), bt, len(frames), pt, ft, len(actions), 0, len(images))
    b += b''.join(pk('H', i) for i in images) + b''.join(val(rt, v) for r in rects for v in r)
    for a, bb, parts in frames:
        b += pk('B', (a is not None) << 4 | (bb is not None)) + b''.join(val(bt, v) for v in box(a) + box(bb))
        b += pk('H', len(parts)) + b''.join(pk('B', p[0]) + b''.join(val(pt, v) for v in p[1:]) for p in parts)
    for seq, fl in actions:
        b += pk('h', len(seq)) + b''.join(val(ft, fr) + pk('b', t) for fr, t in seq)
        bits = sum(m for m, v in zip((1, 4, 8), fl or ()) if v is not None)  # 2 (biasY) never set
        b += pk('B4b', bits << 4 | 1, fl[0] or 0, 0, fl[1] or 0, fl[2] or 0) if bits else b'\0'
    return pk('H', len(b)) + b


def build(version, images, rects, named, acts):
    """named: {frame name: frame}; acts: [(seq of (name, ticks), flags)] in action order."""
    keys = list(named)
    return sprite(version, images, rects, [named[k] for k in keys],
                  [([(keys.index(n), t) for n, t in seq], fl) for seq, fl in acts])


STILL = (0, 0, 0)


def hero():
    """Actor kind 27. Rects: 0 body, 1 crouch, 2 lying (hero1.png); 3 blade, 4 axe, 5 spear,
    6 wing, 7 blast (weapen1.png). The sprite faces right; flag 1 mirrors it and its boxes."""
    rects = [(0, 0, 0, 20, 40), (0, 20, 0, 20, 24), (0, 20, 24, 40, 12),
             (1, 0, 0, 28, 6), (1, 0, 6, 18, 12), (1, 0, 18, 40, 4), (1, 28, 0, 12, 16), (1, 0, 0, 40, 24)]
    A, low, flat = (-8, -38, 8, 0), (-8, -22, 8, 0), (-18, -10, 18, 0)
    body, wings = part(0, -10, -40), [part(6, -22, -40), part(6, 10, -40, 1)]
    f = {'stand': (A, None, [body]), 'bob': (A, None, [part(0, -10, -41)]),
         'step': (A, None, [part(0, -12, -40)]), 'step2': (A, None, [part(0, -8, -40)]),
         'air': (A, None, [part(1, -10, -34)]), 'crouch': (low, None, [part(1, -10, -24)]),
         'dash': (A, None, [part(0, -14, -38)]), 'hurt': (A, None, [part(0, -6, -40)]),
         'lie': (flat, None, [part(2, -20, -12)]), 'gone': (None, None, []),
         'angel': (A, None, wings + [body]), 'angel2': (A, None, wings + [part(0, -10, -42)])}
    for w, (r, ww, wh) in {'blade': (3, 28, 6), 'axe': (4, 18, 12), 'spear': (5, 40, 4)}.items():
        for k, dy in enumerate((-28, -34, -22)):  # one strike height per combo step
            f['%s_wind%d' % (w, k)] = (A, None, [part(r, -10 - ww, dy - 6), body])
            f['%s_hit%d' % (w, k)] = (A, (6, dy - 4, 10 + ww, dy + wh + 4), [body, part(r, 8, dy)])
            f['%s_end%d' % (w, k)] = (A, None, [body, part(r, 8, dy)])
    f['air_hit'] = (A, (6, -32, 38, -16), [part(1, -10, -34), part(3, 8, -26)])
    f['low_hit'] = (low, (6, -18, 38, -6), [part(1, -10, -24), part(3, 8, -14)])
    for k, B, ps in (('blast', (6, -40, 50, 0), [body, part(7, 8, -32)]),
                     ('blast2', (-50, -40, 50, 0), [part(7, -48, -32), body, part(7, 8, -32)])):
        f[k], f[k + '_hit'] = (A, None, ps), (A, B, ps)
    f['angel_hit'] = (A, (6, -40, 50, 0), wings + [body, part(7, 8, -32)])

    def atk(w, k):
        return [('%s_wind%d' % (w, k), 2), ('%s_hit%d' % (w, k), 1), ('%s_end%d' % (w, k), 3)]
    skill = lambda hit: [('stand', 3), (hit, 1), (hit.replace('_hit', ''), 4), ('stand', 2)]
    idle, fall, hurt = ([('stand', 8), ('bob', 8)], STILL), ([('air', 4)], (None, 0, 4)), [('hurt', 6)]
    acts = [idle,                                                         # 0 idle
            ([('step', 3), ('stand', 3), ('step2', 3), ('stand', 3)], (4, 0, 0)),  # 1 walk
            ([('air', 4)], (None, -16, 2)),                               # 2 jump (apex after 8 frames)
            ([('air', 2), ('crouch', 2)], (None, -12, 2)),                # 3 double jump
            fall, fall,                                                   # 4 fall, 5 fall (ceiling 3)
            ([('crouch', 2), ('stand', 1)], STILL),                      # 6 land
            ([('dash', 6)], (10, 0, 0))]                                  # 7 dash
    acts += [(atk(w, k), STILL) for w, n in (('blade', 3), ('axe', 3), ('spear', 2)) for k in range(n)]  # 8-15
    acts += [idle] * 3                                                    # 16-18 unused
    acts += [([('air', 1), ('air_hit', 1), ('air', 4)], None),           # 19 air attack (keeps falling)
             ([('crouch', 4)], STILL),                                    # 20 crouch
             ([('crouch', 2), ('low_hit', 1), ('crouch', 3)], STILL),    # 21 crouch attack
             (hurt, (-3, 0, 0)), (hurt, STILL),                           # 22 hurt, 23 hurt by the floor
             ([('stand', 2), ('gone', 2)] * 3, STILL),                   # 24 teleport out
             ([('gone', 2), ('stand', 2)] * 3, STILL),                   # 25 teleport in
             (hurt + [('lie', 12)], STILL),                               # 26 die
             ([('stand', 3), ('angel', 6)], STILL),                       # 27 angel transform
             ([('angel', 8), ('angel2', 8)], STILL),                      # 28 angel hover
             ([('angel2', 4)], None),                                     # 29 angel flight (code sets vel)
             ([('angel', 2), ('angel_hit', 1), ('angel', 3)], STILL),  # 30 angel attack
             ([('angel2', 6)], (-3, 0, 0)),                               # 31 angel hurt
             (skill('blast_hit'), STILL), (skill('blast2_hit'), STILL),  # 32 skill B, 33 skill (65536)
             (skill('blast_hit'), STILL), (skill('blast2_hit'), STILL),  # 34 skill C, 35 angel area
             (skill('blast_hit'), STILL), (skill('blast2_hit'), STILL)]  # 36, 37 specials (crit)
    acts += [idle] * 3 + [([('lie', 8)], STILL)] + [idle] * 2           # 38-40 unused, 41 down, 42-43
    acts += [([('dash', 4)], (-6, 0, 0)), ([('crouch', 4)], (-3, 0, 0)), ([('stand', 4)], STILL)]  # 44-46
    return build(8, [42, 43], rects, f, acts)


def walker(image=64, rush=0):
    """Actor kinds 4 (melee walker) and 6 (charger, rush = its attack speed); actions come in pairs, even = facing left, odd = right;
    setState never mirrors it (its facing stays 0), so the left frames are drawn mirrored."""
    A, body = (-10, -34, 10, 0), part(0, -12, -36)
    right = {'stand': (A, None, [body]), 'step': (A, None, [part(0, -14, -36)]),
             'wind': (A, None, [part(1, -24, -40), body]), 'hit': (A, (6, -26, 34, -8), [body, part(1, 10, -20)]),
             'end': (A, None, [body, part(1, 10, -20)]), 'hurt': (A, None, [part(0, -8, -36)]),
             'lie': (None, None, [part(2, -18, -10)])}
    f = {k + s: (mirror(v) if s == 'L' else v) for k, v in right.items() for s in 'LR'}
    two = lambda seq, fl, fr=None: [([(n + s, t) for n, t in seq], fl if s == 'L' else (fr or fl)) for s in 'LR']
    acts = (two([('stand', 6)], STILL) + two([('step', 4), ('stand', 4)], (-2, 0, 0), (2, 0, 0))
            + two([('wind', 4), ('hit', 1), ('end', 4)], (-rush, 0, 0), (rush, 0, 0)) + two([('hurt', 4), ('lie', 12)], STILL)
            + two([('hurt', 8)], (2, 0, 0), (-2, 0, 0)))
    return build(2 | 4 | 8, [image, 43], [(0, 0, 0, 24, 36), (1, 0, 0, 24, 6), (0, 0, 0, 36, 10)], f, acts)


def effect(image, size, acts):
    """A boxless one-image actor (traits 0); acts: action -> [(rect size, ticks)]."""
    keys = sorted({s for a in acts for s, t in a})  # size 0 = a frame that draws nothing
    sizes = [s for s in keys if s]
    f = {s: (None, None, [part(sizes.index(s), -s // 2, -s // 2)] if s else []) for s in keys}
    rects = [(0, (size - s) // 2, (size - s) // 2, s, s) for s in sizes]
    return build(0, [image], rects, f, [([(s, t) for s, t in a], None) for a in acts])


ring = [(8, 2), (16, 2), (24, 2), (32, 2)]
NONE = build(1, [], [], {'none': (None, None, [])}, [([('none', 1)], None)] * 5)  # kinds 0 script, 2 trigger
ANIMS = {0: NONE, 2: NONE, 27: hero(), 4: walker(), 6: walker(63, 6),
         10: effect(59, 12, [[(12, 6), (10, 6)]]),        # follower: drops of kind 36 fly to it
         36: effect(8, 8, [[(8, 1)]]),                     # drops shown by a dead enemy
         58: effect(12, 32, [[(0, 1)], ring, ring, ring]),  # crit / auto-heal / level-up effect
         28: effect(61, 16, [[(16, 1)], [(12, 2), (8, 2), (0, 2)]]),  # Spawner's falling fire (opcode 11): fall, burst
         # drop: 0 picks 1 血瓶, 2 魔瓶, 3-5 gold (9 复活药); 6 floats above the hero after the pick-up, hides when done
         26: effect(46, 12, [[(0, 1)], [(12, 6), (10, 6)], [(10, 6), (8, 6)], [(8, 6), (6, 6)], [(8, 6), (6, 6)],
                             [(8, 6), (6, 6)], [(12, 4), (10, 4), (8, 4), (6, 4)], [(0, 1)], [(0, 1)], [(12, 6), (10, 6)]]),
         1: build(0, [7], [(0, 0, 0, 20, 40)], {'girl': (None, None, [part(0, -10, -40)])}, [([('girl', 8)], None)])}  # timeline actor

# ---- scenes -------------------------------------------------------------------------------------
# actor: (kind, first action, flags (8 = idle, 16 = hidden), x, ground y, body box, clip box, links)
HIDE, NOLINK = 8 | 16, (-1,) * 4
GROUND = 17  # feet rest on the top of this row


def level_layers(W=60):
    """W x 21 cells; collision (layer 3, value - 1): 0 wall, 1 air, 2 one-way platform, 3 ground."""
    H = 21
    col = [[1] * W for _ in range(H)]
    for v, c0, c1, r0, r1 in [(3, 0, W, GROUND, H), (0, 0, 1, 0, GROUND + 1), (0, W - 1, W, 0, GROUND + 1),
                              (3, 36, 38, 15, 16), (0, 36, 38, 16, GROUND + 1), (2, 14, 20, 13, 14)]:
        for r in range(r0, r1):
            col[r][c0:c1] = [v] * (c1 - c0)
    tile = lambda keep: [[1 if v in keep else 0 for v in row] for row in col]
    fore = [[1 if r == GROUND - 1 and c in (8, 9, 44) else 0 for c in range(W)] for r in range(H)]
    return [tile({3}), tile({0, 2}), fore, col]  # A01 ground, A01B wall + platform, A02 front


def zone(x, w, holder, mode=0):
    """A trigger (kind 2, action = mode: 0 on touch, 1 on touch + 5/OK, 2 at once) that runs the script of holder."""
    return (2, mode, 16, x, GROUND * 16, (-w // 2, -64, w // 2, 0), (0,) * 4, (-1, holder, -1, -1))


HERO = [(27, 0, 0, 64, GROUND * 16, (-8, -38, 8, 0), (0,) * 4, NOLINK),
        (10, 0, 0, 44, GROUND * 16 - 53, (0,) * 4, (0,) * 4, NOLINK),
        (36, 0, HIDE, 0, 0, (0,) * 4, (0,) * 4, NOLINK),
        (58, 0, HIDE, 0, 0, (0,) * 4, (0,) * 4, NOLINK)]
SCRIPT = (0, 0, HIDE, 0, 0, (0,) * 4, (0,) * 4, NOLINK)  # kind 0: holds the script of its slot
DROP = (26, 0, HIDE, 0, 0, (-8, -16, 8, 0), (0,) * 4)  # kind 26 + its links (1 = the pick-up script)
FADE_IN, END = (13, 0, 0), (7,)
# opcodes: 9 talk (name, text, portrait side, 0) / toast (0, text, 0, 1) / narration page (0, text, 0, 2),
# 16 item, 35 gold (0 = add), 20 map change (scene, x, y), 30 save dialog, 37 shop (0) / barracks (1, scout
# cost, rest cost), 31 ending, 27 hero to (x, y) on a new game, 34 hero control (0 = locked, 1 = free),
# 21 music (song, 0), 36 camera pan to (x, y) (waits), 24/25 actor (slot, idle, shown, 1), 26 (slot, below
# slot, idle, shown, 0), 13 flash (1, frames) / quake (2, frames), 18 wait (0, frames), 11 fire rain (n x n),
# 40 pick up (drop slot, 0, gold of its states 3, 4, 5), 38 exp (0, 0, n), 39 trigger slot on/off (0/1), 32 hint (-1, 0, text)
# 44 forms and weapons (highest form, 1 = keep the form, highest weapon, 1 = keep the weapon)
GIRL = 1150
SCENES = {53: dict(actors=HERO + [(4, 0, 0, 416, GROUND * 16, (-10, -34, 10, 0), (-96, 0, 96, 0), NOLINK),
                                  SCRIPT, zone(0, 8, 5, 2), SCRIPT, zone(900, 32, 7)],
                   scripts=[(5, [(14, 0, 0, 0), (27, 120, GROUND * 16), FADE_IN, END]),
                            (7, [(9, 0, 1, 1, 0), (16, 0), (35, 0, 100), (44, 1, 1, 2, 1), (20, 0, 64, GROUND * 16), END])],
                   timelines=[], layers=level_layers()),
          0: dict(actors=HERO + [(4, 0, 0, 520, GROUND * 16, (-10, -34, 10, 0), (-96, 0, 96, 0), (-1, -1, -1, 26)),
                                 (6, 0, 0, 760, GROUND * 16, (-10, -34, 10, 0), (-120, 0, 120, 0), (-1, -1, -1, 27)),
                                 SCRIPT, zone(0, 8, 6, 2), SCRIPT, zone(16, 16, 8),
                                 SCRIPT, zone(150, 32, 10, 1), SCRIPT, zone(250, 32, 12, 1),
                                 SCRIPT, zone(350, 32, 14, 1), SCRIPT, zone(1290, 32, 16),
                                 SCRIPT[:-1] + ((20, -1, -1, -1),), zone(1050, 32, 18),  # 18 starts timeline 20 when done
                                 (1, 0, HIDE, GIRL, GROUND * 16, (0,) * 4, (0,) * 4, (0, -1, -1, -1)),
                                 (28, 0, HIDE, 0, 0, (0,) * 4, (0,) * 4, NOLINK),
                                 DROP + ((-1, 24, -1, -1),), DROP + ((-1, 25, -1, -1),),  # 22, 23: the enemies' drops
                                 SCRIPT, SCRIPT, SCRIPT, SCRIPT],  # 24, 25 pick-ups; 26, 27 deaths (link 3 of 4, 5)
                  scripts=[(6, [FADE_IN, END]), (8, [(20, 53, 860, GROUND * 16), END]),
                           (10, [(9, 0, 3, 1, 0), (30,), END]), (12, [(37, 0, 0, 0), END]),
                           (14, [(37, 1, 0, 100, 50), END]), (16, [(9, 0, 8, 0, 2), (31,), END]),
                           (18, [(34, 0), (21, 1, 0), (9, 0, 4, 0, 2), (36, GIRL, 200, 4), (24, 20, 1, 1, 1),
                                 (9, 0, 7, 1, 0), (13, 1, 8), (25, 20, 1, 0), (13, 2, 20), (26, 20, 18, 1, 1, 0),
                                 (9, 0, 5, 0, 1), (18, 0, 20), (11, 2), (35, 0, 50), (38, 0, 0, 60),
                                 (39, 19, 1), (32, -1, 0, 6), (34, 1), END]),
                           (24, [(40, 22, 0, 10, 20, 50), END]), (25, [(40, 23, 0, 10, 20, 50), END]),
                           (26, [(38, 0, 0, 60), (25, 22, 0, 1), END]), (27, [(38, 0, 0, 60), (25, 23, 0, 1), END])],
                  timelines=[(51, [(20, [(10, 0, 0, GIRL, 272, 0), (30, 0, 0, GIRL - 60, 272, 0),
                                         (40, 0, 0, GIRL - 60, 232, 0), (50, 0, 0, GIRL - 60, 272, 0)])])],
                  layers=level_layers(84))}


def scene(s):
    """c.bin entry: header (no palette bytes, animations to preload, actors), scripts, timelines."""
    kinds = sorted({a[0] for a in s['actors']})
    b = pk('bH', 0, len(kinds)) + b''.join(pk('H', k) for k in kinds) + pk('H', len(s['actors']))
    for kind, act, fl, x, y, body, clip, links in s['actors']:
        b += pk('HbbIBBHH8h', 16 + 2 * len(links), kind, act, fl, 0, len(links) << 1, x, y, *body, *clip)
        b += pk('%dh' % len(links), *links)
    b += pk('b', len(s['scripts'])) + b''.join(  # (owner slot, [(opcode, params...)])
        pk('hh', o, len(ins)) + b''.join(pk('bb%dh' % (len(i) - 1), i[0], len(i) - 1, *i[1:]) for i in ins)
        for o, ins in s['scripts'])
    b += pk('b', len(s['timelines'])) + b''.join(  # (frames, [(actor slot, [(frame, action, unused, x, y, bits)])])
        pk('hb', n, len(tr)) + b''.join(pk('hb', a, len(ks)) + b''.join(pk('hhbhhb', *k) for k in ks) for a, ks in tr)
        for n, tr in s['timelines'])
    return b


def level(layers):
    """p0.bin entry: u8 layers; per layer flag 0, cols, rows, 16 x 16, cells (s16, the last s8)."""
    b = pk('B', len(layers))
    for i, g in enumerate(layers):
        b += pk('bhhbb', 0, len(g[0]), len(g), 16, 16)
        b += b''.join(pk('%d%s' % (len(r), 'b' if i == len(layers) - 1 else 'h'), *r) for r in g)
    return b


def main():
    table('/goods.bin', 'UUhbbbbhhb', GOODS)
    table('/task.bin', 'UUUb', TASKS)
    table('/Skill.bin', 'UUbhbbbhbbhh', SKILLS)
    table('/NpcSkill.bin', 'Uhbbbbbbbb', NPC_SKILLS)
    table('/General.bin', 'U' * 11 + 'hbb', GENERALS)
    open(out('/s.bin'), 'wb').write(pk('H', len(TEXTS)) + b''.join(utf(t) for t in TEXTS))
    n = max(SCENES) + 1
    archive('/c.bin', [scene(SCENES[i]) if i in SCENES else b'' for i in range(n)])
    archive('/p0.bin', [level(SCENES[i]['layers']) if i in SCENES else b'' for i in range(n)])
    archive('/a.bin', [ANIMS.get(i, b'') for i in range(max(ANIMS) + 1)])
    for name, w, h, c in list(IMG.values()) + [(k,) + v for k, v in TILESETS.items()]:
        png('/%s.png' % name, w, h, c)


if __name__ == '__main__':
    main()
