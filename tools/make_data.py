#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources: blank placeholder art (plain
single-colour PNGs), the .a animation files, the event scripts (.s) and the music.

Run from the project's root: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(name, w, h, rgba, cells=None, mark=None):
    """A w x h PNG of one colour; cells gives one colour per w/len(cells) wide cell; mark draws
    only a diagonal line of the colour on a clear ground."""
    rows = b""
    for y in range(h):
        row = b"\0"
        for x in range(w):
            c = rgba
            if cells:
                c = cells[x * len(cells) // w]
            if mark and (x + y) % mark:
                c = (0, 0, 0, 0)
            row += bytes(c)
        rows += row

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def anim(name, w, h, rows, length=24, box_top=None):
    """One frame (image 0 at 0, 0) and `rows` animation rows of `length` entries of it."""
    top = box_top if box_top is not None else max(1, h // 4)
    data = struct.pack(">hhb", w, h, 1)
    data += struct.pack(">bbhhb", 1, 0, 0, 0, 0) + struct.pack(">h", top)
    data += struct.pack(">b", rows)
    for _ in range(rows):
        data += struct.pack(">b", length) + bytes(length)
    write(name, data)


def script(name, lines):
    """Each line: opcode, then its arguments joined by commas, written with writeUTF."""
    data = b""
    for op, *args in lines:
        text = (chr(op) + ",".join(str(a) for a in args)).encode("utf-8")
        data += struct.pack(">H", len(text)) + text
    write(name, data)


def colour(i):
    return ((i * 67) % 200 + 40, (i * 131) % 200 + 40, (i * 29) % 200 + 40, 255)


# ---- art: plain placeholders
for i in range(7):
    png(f"/c{i}.png", 16, 24, colour(i + 1))
    anim(f"/c{i}.a", 16, 24, 10, 8)
    png(f"/head_{i}.png", 48, 48, colour(i + 1))
for i in range(22):
    png(f"/{'p' if i < 3 else 'u'}{i}.png", 32, 40, colour(i + 1))
    anim(f"/{'p' if i < 3 else 'u'}{i}.a", 32, 40, 7)
png("/f_03_1.png", 24, 24, colour(30))
anim("/f_03_1.a", 24, 24, 4)
for n in ("m_4", "m_5", "m_6", "m_7", "m_9", "m_10", "m_11", "m_13"):
    png(f"/{n}.png", 32, 32, (255, 255, 160, 160))
    anim(f"/{n}.a", 32, 32, 3)
for n in ("mg01", "mg02", "mg11", "mg12", "mg13", "mg14", "mg15", "mg151", "mg152", "mg182", "mg183",
          "mg19", "mg3", "mg41", "mg42", "mg6", "mg7", "mg71", "mg81", "mg82", "mg83", "mg84",
          "m_11_1", "m_11_2", "h1", "h2", "actArrow_1", "actArrow_2", "star"):
    png(f"/{n}.png", 8, 8, (255, 230, 120, 255))
png("/tiles.png", 48, 16, None, cells=[(60, 140, 60, 255), (110, 90, 70, 255), (190, 170, 120, 255)])
png("/loading.png", 120, 60, (40, 60, 120, 255))
png("/arrow.png", 8, 8, (255, 255, 255, 255))
png("/fightface.png", 24, 96, (200, 180, 150, 255))
png("/fightbg.png", 80, 30, (30, 30, 60, 255))
png("/fightoption.png", 136, 18, (30, 30, 60, 255))
png("/up.png", 24, 8, (255, 80, 80, 255))
png("/rain1.png", 24, 24, (170, 190, 255, 200), mark=7)
png("/rain2.png", 24, 24, (170, 190, 255, 200), mark=5)
for k in range(1, 4):
    png(f"/snow{k}.png", 24, 24, (255, 255, 255, 220), mark=9 + k)

# ---- music: one looping note, a format 0 MIDI file
track = bytes([0, 0x90, 60, 64, 0x83, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
write("/bgm.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track)

# ---- maps: tile 0 grass, 1 wall, 2 path
def grid(w, h, walls, paths):
    rows = []
    for y in range(h):
        row = ""
        for x in range(w):
            t = "1" if x in (0, w - 1) or y in (0, h - 1) else "0"
            for (x0, y0, x1, y1) in walls:
                if x0 <= x <= x1 and y0 <= y <= y1:
                    t = "1"
            for (x0, y0, x1, y1) in paths:
                if x0 <= x <= x1 and y0 <= y <= y1:
                    t = "2"
            row += t
        rows.append(row)
    return ("16 16\n" + "\n".join(rows) + "\n").encode()


write("/map1/map.txt", grid(30, 25, [(3, 2, 6, 3), (20, 15, 24, 18), (10, 12, 11, 20)], [(1, 10, 28, 10)]))
write("/map2/map.txt", grid(24, 24, [(6, 6, 8, 8), (15, 15, 17, 18)], [(1, 10, 22, 10), (12, 1, 12, 22)]))

# ---- scripts; a line "49, N" is the label that op 9 jumps to when its condition fails
LOADING = "正在载入……"
script("/start.s", [
    (2, 1),
    (24, LOADING),
    (29, "/map1"),
    (12, "李逍", 0, 0, 5, 6, "true", "false", "", "", "true"),
    (32, "阿灵", 1, 0, 5, 6, "true", "false", "", "", "true"),
    (8, "arena=-1"),
    (6, "/init.s"),
])
script("/end.s", [
    (4, "胜败乃兵家常事，请重新来过。", 2000, "false"),
    (5, "true"),
])
script("/map1/init.s", [
    (36, "/bgm.mid"),
    (9, "R2<2", 1),
    (12, "月如", 2, 0, 8, 4, "false", "false", "/yueru.s", "", "true"),
    (49, 1),
    (12, "店主", 3, 0, 12, 4, "false", "false", "/shop.s", "", "true"),
    (12, "门", 4, 0, 28, 10, "false", "false", "", "/go2.s", "true"),
    (0, 5, 6),
    (9, "currentMap=2", 2),
    (0, 26, 10),
    (49, 2),
    (8, "currentMap=1"),
    (25,),
])
script("/map1/yueru.s", [
    (9, "talk1=0", 1),
    (1, "月如", "你好，我叫月如。这一带最近很不太平，山里的魔头常常下山抢东西，"
          "村里的人都不敢出门了。我一直想去找他算账，可是一个人去实在太危险。", 0, 0),
    (27, "要和我一起去讨伐魔头吗？", "好啊", "不了"),
    (9, "talk0=1", 2),
    (1, "月如", "太好了！这些东西送给你，路上用得着。", 0, 0),
    (31, 45, 3, "true"),
    (33, 200),
    (15, "true", 1, "true"),
    (52, 2, "true"),
    (8, "talk1=1"),
    (11,),
    (49, 2),
    (1, "月如", "那就算了，想好了再来找我。", 0, 0),
    (11,),
    (49, 1),
    (1, "月如", "我们走吧！", 0, 0),
])
script("/map1/shop.s", [
    (27, "欢迎光临！要买些什么？", "装备", "物品", "礼包", "离开"),
    (9, "talk0=1", 1),
    (8, "saleTalk=1"),
    (11,),
    (49, 1),
    (9, "talk0=2", 2),
    (8, "saleTalk=2"),
    (11,),
    (49, 2),
    (9, "talk0=3", 3),
    (13, 1, 500, 300),
    (49, 3),
])
script("/map1/go2.s", [
    (24, LOADING),
    (29, "/map2"),
    (6, "/init.s"),
])
script("/map2/go1.s", [
    (8, "currentMap=2"),
    (24, LOADING),
    (29, "/map1"),
    (6, "/init.s"),
])
script("/map2/init.s", [
    (12, "门", 4, 0, 1, 10, "false", "false", "", "/go1.s", "true"),
    (9, "event<1", 1),
    (12, "魔头", 5, 0, 12, 4, "false", "false", "/boss.s", "", "true"),
    (49, 1),
    (12, "擂台主", 6, 0, 14, 12, "false", "false", "/arena.s", "", "true"),
    (53, 1, 3, 13, 14, 15),
    (65, 1, 3),
    (62, 1),
    (0, 3, 10),
    (34, 5, 10),
    (25,),
])
script("/map2/boss.s", [
    (1, "魔头", "你竟敢闯到这里来！受死吧！", 0, 0),
    (20, 4, 46, "魔头", "山中一战", "/won.s", 1, 300, 1, 100, 2, 0, 50, 14, 21),
])
script("/map2/won.s", [
    (40, "魔头"),
    (8, "event=1"),
    (4, "魔头被打败了，山里恢复了平静。", 2000, "false"),
])
script("/map2/arena.s", [
    (27, "要上擂台比武吗？", "上台", "离开"),
    (9, "talk0=1", 1),
    (8, "arena=arena+1"),
    (21, "arena"),
    (49, 1),
])
