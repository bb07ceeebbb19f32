"""Placeholder front-end resources: the images of ResourcePaths.imagePaths, /help.txt, /ScreenNote.txt, /sd.bin.
Each image is flat and as large as the code cuts from it (drawTile frames, drawText digit strips, nine-slice).
Run: python3 tools/ui_resources.py"""
import struct
from reslib import png, archive, text

# name -> (w, h, rgb[, alpha]); comment = ResourcePaths index and what the size follows
IMAGES = {
    'bg.png': (360, 360, 0x202028),          # 0  paint: frame behind the 240x320 game
    'bjNum.png': (160, 18, 0xFFA000),        # 16 drawText glyphs 16 wide, digits 0-9 (big damage)
    'cell01.png': (8, 8, 0xB0E0FF, 160),     # 17-19 title bubbles, drawn whole
    'cell02.png': (12, 12, 0xB0E0FF, 160),
    'cell03.png': (16, 16, 0xB0E0FF, 160),
    'coverBg.png': (240, 320, 0x3A5A8C),     # 20 title / main menu screen
    'coverBg2.png': (240, 320, 0x2E4A70),    # 21 unused by the code
    'coverName.png': (77, 175, 0xE8D27A),    # 22 drawTile 77 x 175/7: 7 menu entries stacked
    'coverRect.png': (131, 39, 0xFFFFFF, 110),  # 23 cursor at (54,252) around the 77x25 entry at (81,259)
    'cp.png': (16, 16, 0x80FF80),            # 24 unused
    'dialogBg.png': (24, 24, 0xC8B48C),      # 25 drawNineSlice: 3x3 cells of 8
    'direction.png': (18, 20, 0xFFE060),     # 26 drawTile frame 0, 18x20 (mirrored for the right arrow)
    'dodge.png': (30, 14, 0xA0E0FF),         # 27 "miss" over the player
    'gameFail.png': (240, 320, 0x601818),    # 28 state 13
    'gc_hero.png': (240, 276, 0xC04040),     # 29 splash, drawn at (0,22)
    'gc_wing.png': (240, 320, 0x70A0D0),     # 30 splash
    'hitImg.png': (62, 36, 0xFFE040),        # 38 combo label at (163,93)
    'hitNum2.png': (460, 50, 0xFF6000),      # 39 drawText glyphs 46 wide, digits 0-9 (combo count)
    'ICON.png': (24, 24, 0xFF8040),          # 40 unused (MIDlet icon)
    'itemImg.png': (112, 16, 0x60D060),      # 41 Goods.draw: drawTile 14x16, 8 frames (iconFrame is 0 today)
    'keyBg.png': (35, 31, 0x5A4632),         # 42 drawn whole at (0,289) and frame 0 35x31 mirrored at (205,289)
    'keyName.png': (92, 11, 0xD8C8A0),       # 43 drawTile 23x11 frames 0-3 (soft-key labels)
    'levelFont.png': (24, 10, 0xF0E0A0),     # 44 "Lv" at (63,37)
    'levelUiDown.png': (240, 31, 0x6A5040),  # 45 unused
    'levelUiNum.png': (80, 10, 0xFFFFFF),    # 46 unused
    'levelUiUp.png': (135, 45, 0x8C6A4A),    # 47 HUD panel at (10,5) under the bars (55..140, 15..35)
    'load.png': (206, 36, 0xE0E0E0, 110),    # 48 frame at (16,277) over the 168x12 bar at (35,294)
    'logo/last.png': (240, 320, 0x404858),   # 51 "more games" / exit pages; the other /logo files are never loaded
    'loseBloodnum.png': (80, 11, 0xFF4040),  # 62 drawText glyphs 8 wide, digits 0-9 (damage)
    'mobile.png': (120, 48, 0x3080E0),       # 74 intro, centred at (120,160)
    'moneyIcon.png': (14, 14, 0xFFD700),     # 75 HUD (171,10), shop list
    'moneyNum.png': (80, 10, 0xFFFFFF),      # 76 drawText glyphs 8 wide, digits 0-9 (gold, level)
    'num.png': (50, 7, 0x302010),            # 77 drawText glyphs 5 wide, digits 0-9 (menus, shop)
    'rain.png': (44, 41, 0x8090C0, 100),     # 78 drawTile frame 0 cut 22, 44 or 16 wide x 41
    'sign.png': (108, 18, 0xFFFFFF),         # 80 drawTile 18x18 frames 1-5 (sound page arrows, icon)
    'skillIcon.png': (120, 24, 0x40C0FF),    # 81 drawTile 24x24 frames 0-4, lit
    'skillIcon1.png': (120, 24, 0x607080),   # 82 same, greyed
    'sp.png': (16, 16, 0xFF80FF),            # 83 unused
    'sysMenuBg.png': (170, 185, 0xB89C70),   # 84 shop panel at (0,0): list 22..152 x 15..176
    'sysMenuName.png': (31, 52, 0x503820),   # 85 drawTile 31 x 52/4: 4 menu tabs stacked
    'weaponImg.png': (208, 110, 0x9090A0),   # 86 drawTile 208/4 x 110, frames 0-3
    'weaponsIcon.png': (203, 26, 0xE08040),  # 87 drawTile 29x26 frames 0-6
}
for i, c in enumerate((0xE0A080, 0xA0C0E0, 0xC0A0E0, 0xA0E0A0, 0xE0E0A0, 0xE0A0C0)):
    IMAGES['head%02d.png' % (i + 1)] = (64, 80, c)  # 31-36 dialogue portraits
for n in [''] + ['%02d' % i for i in range(2, 12)]:
    IMAGES['mapImg%s.png' % n] = (144, 176, 0x5A7A50)  # 63-73 map board: the 144x176 window of the board
# parallax groups (GameCanvas.drawBackground): far layer at (0,y0); near and mid layers tiled every w px from y
BG = [((240, 320), (205, 140), (340, 50), 0x4060A0),   # bg0x: scene 53
      ((240, 194), (320, 100), (240, 80), 0x406040),   # bg1x: scenes 29-38 (far and near at y 126)
      ((240, 320), (205, 140), (340, 50), 0x605080),   # bg2x: scenes 0-15, 51-52
      ((240, 320), (198, 120), (240, 60), 0x807040),   # bg3x: scenes 39-48
      ((240, 320), (304, 120), (396, 60), 0x805050)]   # bg4x: scenes 16-28, 49-50
for g, (*sizes, c) in enumerate(BG):
    for k, (w, h) in enumerate(sizes):
        IMAGES['bg%d%d.png' % (g, k)] = (w, h, c + 0x181818 * k)

for name, (w, h, rgb, *alpha) in IMAGES.items():
    png(name, w, h, rgb, *alpha)

text('help.txt', [
    '【操作说明】^方向键左右或4、6键：移动，连按两下冲刺^方向键上或2键：跳跃^1、3键：向左、向右跳跃'
    '^方向键下或8键：下蹲、跳下平台^5键或确定键：攻击，连按可连击^游戏键A：普通/天使变身'
    '^游戏键B、C（7键）：释放技能^游戏键D（9键）：切换武器^左软键：菜单  右软键：返回',
    '【关于】^游戏^版本：1.0^一款横版动作冒险游戏。^感谢您的支持！'])
text('ScreenNote.txt', ['欢迎来到游戏世界！', '按5键攻击，连按可以打出连击', '罪值不足时无法释放技能',
                        '按9键切换武器', '记得在记录点保存进度'])


def midi(notes, program=0, tick=240):
    """A format-0 Standard MIDI File: tempo, program, then each note for one beat on channel 0."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes((0, 0xC0, program))
    for n in notes:
        ev += bytes((0, 0x90, n, 100)) + bytes((0x81, tick - 128, 0x80, n, 0))
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, tick) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# entry 0 the title song (playSound(0,..)); 1-3 tiny tunes up to playSound(3)
archive('sd.bin', [midi([60, 64, 67, 72, 67, 64, 60, 55]), midi([57, 60, 64], 48),
                   midi([62, 65, 69], 24), midi([72, 76, 79], 56)])
