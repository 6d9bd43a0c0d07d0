#!/usr/bin/env python3
"""Writes the game's four data files into src/main/resources: /p.op (images), /d.od (texts),
/e.oe (maps, triggers, items, enemies, objects) and /m.om (tiles), in the layouts that
Hero.loadResources, GameScreen.loadStrings and GameScreen.loadMap read.
Run from the project's root: python3 tools/make_data.py"""
import struct
import zlib

OUT = "src/main/resources/"
HEAD = b"\0\0\0"  # three bytes every reader skips


def png(w, h, colour_at):
    """An RGB PNG; colour_at(x, y) gives 0xRRGGBB."""
    rows = b"".join(b"\0" + b"".join(colour_at(x, y).to_bytes(3, "big") for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def flat(w, h, colour):
    return png(w, h, lambda x, y: colour)


# Tiles: 1 grass, 2 path and 5 place or exit marker are walkable; 3 water and 4 trees block.
# 6 chest, 7 barrier, 8 dropped item and 9 monster are drawn as sprites.
TILE_COLOURS = {0: 0x303030, 1: 0x4caf50, 2: 0xd7b377, 3: 0x2060c0, 4: 0x1b5e20, 5: 0xe53935, 6: 0x8d6e63,
                7: 0x9e9e9e, 8: 0xffeb3b, 9: 0x8e24aa, 15: 0x6d8b3a, 29: 0x5d4037, 42: 0x000000, 44: 0x455a64}
WALKABLE = [1, 2, 5]


def tile_colour(i):
    return TILE_COLOURS.get(i, (0x404040 + i * 0x050307) & 0xFFFFFF)


def tile_sheet():
    return png(128, 96, lambda x, y: tile_colour(y // 16 * 8 + x // 16))


def images():
    return [flat(240, 240, 0x1a237e),  # 0 splash
            flat(240, 240, 0xb71c1c),  # 1 title
            flat(12, 12, 0xffd600),  # 2 cursor
            flat(48, 48, 0x795548),  # 3 menu frame
            flat(20, 280, 0x1e88e5),  # 4 hero sheet, 8 frames of 35 px
            flat(16, 128, 0xff7043),  # 5 effect sheet, 4 frames of 32 px
            tile_sheet(),  # 6 tiles 0-47
            flat(33, 116, 0x1565c0),  # 7 battle hero, two 58-px frames
            flat(240, 30, 0x3e2723),  # 8 battle command bar
            flat(64, 48, 0x6a1b9a), flat(64, 48, 0xad1457), flat(64, 48, 0x4e342e),  # 9-13 enemies
            flat(64, 48, 0x263238), flat(64, 48, 0x00695c),
            flat(16, 16, 0xffffff), flat(16, 16, 0xfff59d), flat(16, 16, 0x90caf9),  # 14-18
            flat(16, 16, 0xa5d6a7), flat(16, 16, 0xffab40),
            flat(16, 16, tile_colour(43))]  # 19 tile 43


def write_images():
    data = images()
    out = HEAD + bytes([len(data)]) + b"".join(struct.pack(">H", len(d)) for d in data)
    out += b"".join(b"\0" + d for d in data)
    open(OUT + "p.op", "wb").write(out)


STRINGS = {
    0: "天下大乱，妖魔四起。村中少年自幼习武，立誓要为百姓除去魔王。这一天，他背起木弓，离开了家乡……",
    1: "方向键：行走、选择\n5键：确认；在大地图上进入地点\n确定键（右软键）：确认；行走时打开菜单\n"
       "左软键：状态画面；在列表、菜单和文字中返回\n状态画面中按5键：查看物品\n"
       "商店中按右键卖出，按左键买入\n战斗中左右键选择指令：攻击、神技、物品、逃跑\n"
       "战斗中1键、3键：快速使用药品\n9键：显示小地图\n7键：关闭小地图\n菜单中可以保存和读取进度\n"
       "触摸屏：点按按钮、对话框、列表和方向键\n文字画面中点按上半或下半屏幕翻动文字",
    2: "Hero\n手机角色扮演游戏\n版本 1.0",
    3: "通关密码：",
    10: "恢复五十点生命/n金疮药", 11: "恢复三百点气力/n回气丹", 12: "恢复一百点生命/n大还丹",
    13: "恢复五百点气力/n聚气丹", 14: "恢复三成生命/n还魂散", 15: "恢复三成气力/n养神散",
    16: "防御五/n布衣", 17: "防御十/n皮甲", 18: "防御二十/n铁甲", 19: "防御三十/n银甲", 20: "防御五十/n金甲",
    21: "攻击十五/n铁剑", 22: "攻击二十/n钢刀", 23: "攻击三十/n宝剑", 24: "攻击八十/n神弓",
    25: "攻击五/n木弓", 26: "师父的书信/n书信", 27: "守卫的令牌/n令牌",
    30: "山贼", 31: "狼妖", 32: "石像", 33: "魔王",
    40: "我终于出发了！先去西边的村子看看吧。",
    41: "欢迎来到平安村",
    42: "年轻人，听说魔王就住在北方的山里。要打败他，先得去野外多加磨练，升到三级就能学会神技。"
        "再到石像那里取得令牌，最后才能去找魔王。千万小心！",
    43: "你看起来很累，好好休息一下吧。",
    44: "前面是村长的仓库。看你是个好人，我这就把路障搬开。",
    50: "你打败了石像，获得了力量。", 51: "令牌发出了光芒。", 52: "北方的大门已经为你打开。",
    53: "魔王！你的末日到了！", 54: "哈哈哈，就凭你？", 55: "这……这是什么力量？", 56: "魔王倒下了。",
    57: "天下终于太平了。", 58: "村民们都在欢呼。", 59: "少年回到了家乡。", 60: "全剧终。",
    93: "追风箭", 94: "回春术", 95: "连珠箭", 96: "穿云箭", 97: "破天箭",
}


def write_strings():
    blocks, ids = [], sorted(STRINGS)
    for i in ids:  # runs of consecutive ids make one block each
        if blocks and blocks[-1][0] + len(blocks[-1][1]) == i:
            blocks[-1][1].append(STRINGS[i])
        else:
            blocks.append((i, [STRINGS[i]]))
    out = HEAD + struct.pack(">H", len(ids))
    for base, texts in blocks:
        out += struct.pack(">HB", base, len(texts))
        for t in texts:
            assert len(t) < 256 and all(ord(c) < 0x80 or ord(c) >= 0x800 for c in t), t
            out += bytes([len(t)]) + t.encode("utf-16-le")
    open(OUT + "d.od", "wb").write(out)


def grid(w, h, fill):
    return [[fill] * w for _ in range(h)]


def rect(g, x0, y0, x1, y1, tile):
    for y in range(y0, y1 + 1):
        for x in range(x0, x1 + 1):
            g[y][x] = tile


def walled(w, h, exit_top):
    """Grass inside a border of trees, with an exit of three tiles in the left border."""
    g = grid(w, h, 1)
    rect(g, 0, 0, w - 1, 0, 4)
    rect(g, 0, h - 1, w - 1, h - 1, 4)
    rect(g, 0, 0, 0, h - 1, 4)
    rect(g, w - 1, 0, w - 1, h - 1, 4)
    rect(g, 0, exit_top, 0, exit_top + 2, 5)
    return g


def world():
    g = grid(15, 15, 1)
    rect(g, 0, 0, 0, 14, 3)
    rect(g, 14, 0, 14, 14, 3)
    rect(g, 0, 14, 14, 14, 3)
    rect(g, 2, 3, 6, 3, 4)  # a ridge
    rect(g, 11, 4, 11, 10, 4)
    rect(g, 9, 11, 12, 12, 3)  # a lake
    for x, y in PLACES:
        g[y + 1][x] = 5  # marker under the hero's feet when the hero stands on the place tile
    return g


def village():
    g = walled(30, 20, 9)
    rect(g, 1, 10, 28, 10, 2)
    rect(g, 23, 8, 28, 8, 4)  # the storehouse lane behind the barrier
    rect(g, 23, 12, 28, 12, 4)
    rect(g, 12, 14, 16, 16, 3)
    return g


def place():
    g = walled(20, 15, 6)
    rect(g, 3, 5, 18, 5, 4)
    rect(g, 3, 9, 18, 9, 4)
    rect(g, 1, 7, 18, 7, 2)
    rect(g, 8, 11, 12, 12, 3)
    return g


# The world's place tiles as GameScreen.keyPressed lists them, by the hero's top-left tile.
PLACES = [(1, 7), (2, 9), (4, 9), (5, 8), (6, 11), (7, 8), (7, 4), (8, 0)]
TILESETS = [world(), village(), place()]
# map id -> tile set; every other map record points at the world
MAP_SETS = {0: 0, 2: 1, 8: 2, 9: 2, 13: 2, 14: 2, 15: 2, 23: 2, 27: 2}
# (stage, map) -> the hero's start tile and facing (0 down, 1 left, 2 right, 3 up)
STARTS = {(0, 0): (1, 8, 3), (0, 2): (2, 9, 2), (0, 9): (2, 6, 2), (0, 13): (2, 6, 2), (0, 14): (2, 6, 2),
          (0, 23): (2, 6, 2), (0, 27): (2, 6, 2), (1, 15): (2, 6, 2), (2, 8): (2, 6, 2)}
AUTO_START = [(0, 0, [1]), (0, 2, [10]), (0, 14, [61, 60])]
# slot: (name string, price, a multiple of 4)
ITEMS = [(10, 40), (11, 60), (12, 100), (13, 148), (14, 300), (15, 400), (16, 200), (17, 500), (18, 1200),
         (19, 3000), (20, 8000), (21, 300), (22, 800), (23, 2000), (24, 9000), (25, 20), (26, 0), (27, 0)]
# (name string, base, image level)
ENEMIES = [(30, 1, 0), (31, 2, 1), (32, 1, 2), (33, 1, 3)]

SPRITE, REMEMBERED, REPEATABLE = 0x02, 0x20, 0x40
EFFECT, TILE = 0x40, 0x00  # sprite image byte: effect-sheet frame or tile


def obj(oid, group, kind, flags, data, sprite=None):
    """sprite: (image byte, column, row)"""
    out = bytes([oid, group, kind, flags])
    if sprite:
        out += bytes([sprite[0], sprite[2], sprite[1]])
    return out + bytes(b & 0xFF for b in data)


def dialog(oid, group, text, face=(-1, -1), flags=0, sprite=None):
    return obj(oid, group, 2, flags | (SPRITE if sprite else 0), [1, text, face[0], face[1]], sprite)


def exit_to_world(oid, group, reveal):
    return obj(oid, group, 4, 0, [0, 0, reveal])


def battle(oid, group, enemy, silver, items, flags, sprite):
    return obj(oid, group, 3, flags | SPRITE, [enemy, silver, len(items)] + [v for i in items for v in i], sprite)


OBJECTS = [
    dialog(1, 0, 40, (-5, 0), REMEMBERED),
    # village
    obj(10, 2, 17, 0, [41]),
    dialog(11, 2, 42, (-4, 1), sprite=(EFFECT | 1, 6, 6)),
    obj(12, 2, 15, SPRITE, [4, 0, 1, 6, 11], (EFFECT | 0, 10, 6)),
    dialog(14, 2, 43, (-4, 2), sprite=(EFFECT | 2, 14, 6)),
    obj(15, 2, 12, 0, []),
    dialog(16, 2, 44, (-4, 3), sprite=(EFFECT | 3, 22, 8)),
    obj(17, 2, 19, REMEMBERED, [1, 18]),
    obj(18, 2, 7, SPRITE, [], (TILE | 7, 24, 10)),
    obj(19, 2, 14, REMEMBERED, [127, 8, 1]),
    obj(13, 2, 5, SPRITE | REMEMBERED, [2, 0, 2, 99, 1], (TILE | 6, 27, 10)),
    exit_to_world(20, 2, 1),
    # field
    battle(30, 8, 0, 2, [(0, 1)], REPEATABLE, (TILE | 9, 8, 7)),
    battle(31, 8, 1, 5, [], REMEMBERED, (TILE | 9, 14, 7)),
    exit_to_world(32, 8, 2),
    # the token quest
    obj(40, 23, 5, SPRITE | REMEMBERED, [1, 17, 1], (TILE | 6, 6, 7)),
    battle(39, 23, 2, 10, [], REMEMBERED, (TILE | 9, 10, 7)),
    dialog(79, 23, 50, (-5, 0)), dialog(80, 23, 51), dialog(81, 23, 52),
    exit_to_world(41, 23, 3),
    # the final battle
    battle(50, 27, 3, 0, [], REMEMBERED, (TILE | 9, 8, 7)),
    dialog(87, 27, 53, (-5, 0)), dialog(88, 27, 54), dialog(89, 27, 55, (-5, 0)), dialog(90, 27, 56),
    dialog(91, 27, 57), dialog(92, 27, 58), dialog(93, 27, 59), dialog(94, 27, 60),
    exit_to_world(51, 27, 4),
    # effects 2 then 3 on arrival, and the plain places
    obj(60, 14, 16, 0, [2]), obj(61, 14, 16, 0, [3]),
    exit_to_world(64, 14, 5), exit_to_world(62, 9, 6), exit_to_world(63, 13, 1), exit_to_world(65, 15, 2),
]
EXIT = (0, 6, 0, 2)  # a place's exit column: x, y, width and height in tiles, to the right and down
# (map, x, y, width, height, object ids)
TRIGGERS = [(2, 0, 9, 0, 2, [20]), (2, 6, 6, 0, 0, [11]), (2, 10, 6, 0, 0, [12]), (2, 14, 6, 0, 0, [14, 15]),
            (2, 22, 8, 0, 0, [19, 17, 16]), (2, 24, 9, 0, 2, [18]), (2, 27, 9, 0, 2, [13]),
            (8, 8, 6, 0, 2, [30]), (8, 14, 6, 0, 2, [31]),
            (23, 6, 6, 0, 2, [40]), (23, 10, 6, 0, 2, [39]), (27, 8, 6, 0, 2, [50])]
TRIGGERS += [(m,) + EXIT + ([e],) for m, e in [(8, 32), (23, 41), (27, 51), (14, 64), (9, 62), (13, 63), (15, 65)]]


def write_maps():
    out = HEAD + struct.pack(">H", len(TRIGGERS))
    for m, x, y, w, h, ids in TRIGGERS:
        out += bytes([m, x, y, w, h, len(ids)] + ids)
    out += bytes([28])
    for m in range(28):
        s = MAP_SETS.get(m, 0)
        out += bytes([s, 0, 0, len(TILESETS[s][0]) - 1, len(TILESETS[s]) - 1])
    out += bytes([len(STARTS)])
    for (stage, m), (x, y, facing) in STARTS.items():
        out += bytes([stage, m, x, y, 0, 0, facing])
    out += bytes([len(AUTO_START)])
    for stage, m, ids in AUTO_START:
        out += bytes([len(ids) + 2, stage, m] + ids)
    out += bytes([len(ITEMS)])
    for name, price in ITEMS:
        assert price % 4 == 0
        out += struct.pack(">HBB", name, price // 1024, price % 1024 // 4)
    out += bytes([len(ENEMIES)])
    for name, base, level in ENEMIES:
        out += struct.pack(">HBB", name, base, level)
    out += struct.pack(">H", len(OBJECTS)) + b"".join(OBJECTS)
    open(OUT + "e.oe", "wb").write(out)

    out = bytes([0, 0, 0, len(WALKABLE)]) + bytes(WALKABLE) + b"\0"  # remap from tile 0 to 0: identity
    for g in TILESETS:
        out += bytes([0, 0, len(g[0]), len(g)]) + b"".join(bytes(row) for row in g)
    open(OUT + "m.om", "wb").write(out)


if __name__ == "__main__":
    write_images()
    write_strings()
    write_maps()
