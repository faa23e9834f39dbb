#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the 1-bit images, the level bitmaps and
the resource pack /res.raw. The art is placeholder: plain colours and plain solid shapes.

Every .raw file starts with its data size as a 4-byte int. Images are rows of (width-1)/8+1
bytes, a set bit is black. /res.raw holds a count byte, then per record its id byte, data offset
int and size int (offsets count from the end of that index), then the records' data.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")
W, H = 104, 80  # the canvas images: a 101x80 canvas rounded up to whole bytes
LEVELS = 17
LW, LH = 160, 120  # the level bitmap
# pads: id, surface row, left, right; each stands on a block of rock (x0, y0, x1, y1)
PADS = [(1, 100, 8, 40), (2, 56, 116, 152), (3, 112, 64, 100)]
ROCK = [(0, 0, 4, LH), (LW - 4, 0, LW, LH), (0, 0, 64, 4), (96, 0, LW, 4), (0, 112, LW, LH),
        (4, 100, 44, 112), (112, 56, LW - 4, 64)]
LEVEL_TEXT = ["120", str(LW), str(LH), "16", "92", "0", "1"] + \
             ["%d,%d,%d,%d" % p for p in PADS] + ["--", "1,2,50", "2,3,40", "##"]


def raw(data):
    return struct.pack(">i", len(data)) + bytes(data)


def save(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def rects(width, height, boxes):
    """A 1-bit image of the given size, black inside the boxes (x0, y0, x1, y1, ends excluded)."""
    stride = (width - 1) // 8 + 1
    b = bytearray(stride * height)
    for x0, y0, x1, y1 in boxes:
        for y in range(y0, y1):
            for x in range(x0, x1):
                b[y * stride + x // 8] |= 0x80 >> (x % 8)
    return b


def frames(width, height, count, boxes=None):
    """count frames of a sprite, each black inside boxes (all of it when none are given)."""
    return rects(width, height, boxes or [(0, 0, width, height)]) * count


def melody(bpm, notes):
    return struct.pack(">h", bpm) + bytes(n for note in notes for n in note)


def texts():
    lines = [
        (0, "Resume"), (1, "High scores"), (2, "Help"), (3, "Sound on"), (4, "Sound off"),
        (5, "Vibration on"), (6, "Vibration off"), (7, "Light on"), (8, "Light off"),
        (9, "Exit"), (10, "About"), (12, "Back"), (13, "Continue"), (14, "Error"),
        (15, "This screen is not supported."), (16, "This operator is not supported."),
        (17, "The game cannot start."), (18, "Your name"), (19, "Retry"), (20, "Online"),
        (21, "Save"), (22, "Cancel"), (23, "The name needs at least 3 letters or digits."),
        (24, "The score could not be sent."), (25, "Info"), (26, "The scores could not be saved."),
        (29, "No high scores yet"), (30, "Rank"), (31, "New game"),
        (33, "\\Keys: 2 4 6 8 or the arrows thrust, 1 3 7 9 diagonally. The right soft key pauses."),
        (127, "Sending the score..."), (128, "That name is taken. Try this one:"),
        (200, "Fly the ship through the cave, land gently on the pads, pick up the cargo and"
              " bring it to the marked pad. Landing refuels for money."),
        (205, "LIVES LEFT"),
    ]
    # readLine ends a line at a carriage return
    return "".join("%04d %s\r\n" % line for line in lines).encode("latin-1")


def main():
    black, white = rects(W, H, [(0, 0, W, H)]), bytearray(((W - 1) // 8 + 1) * H)
    save("sr.ini", texts())
    # the title images and the game-over image are black, the menu is black under its white
    # label, the high-score table is white under its black text
    for name in ("_v", "_logo", "_title", "_menu", "_gameover"):
        save(name + ".raw", raw(black))
    save("_hiscores.raw", raw(white))
    level = rects(LW, LH, ROCK)
    for n in range(1, LEVELS + 1):
        save("_lvl%d.raw" % n, raw(level))

    border = [(0, 0, 16, 1), (0, 15, 16, 16), (0, 0, 1, 16), (15, 0, 16, 16)]
    records = {
        4: bytearray(32 * 11),          # menu buttons, white, a frame per command priority 0-10
        5: frames(16, 16, 11),          # their mask
        6: frames(16, 16, 4),           # the cursor, black
        7: frames(16, 16, 4, border),   # its mask: a square outline
        8: frames(8, 8, 5),             # the title ribbon's edge tiles (mask; pixels are white)
        # the ship: frames 0/1 upright, 2/3 and 4/5 tilted; 0, 2 and 4 are its collision masks
        16: frames(16, 8, 2, [(1, 0, 10, 8)]) + frames(16, 8, 2, [(6, 0, 15, 8)])
            + frames(16, 8, 2, [(4, 0, 13, 8)]),
        17: frames(8, 6, 6),            # the cargo marker
        18: frames(8, 8, 4),            # the arrow: down, right, up, left
        19: frames(8, 8, 4),
        20: frames(16, 8, 4),           # the explosion
        21: frames(16, 8, 4),
        22: frames(8, 8, 3, [(2, 2, 6, 6)]),  # a piece of debris
        80: melody(160, [(20, 4), (24, 4), (27, 8)]),            # pickup
        81: melody(160, [(27, 4), (24, 4), (20, 8)]),            # delivery
        82: melody(140, [(20, 4), (24, 4), (27, 4), (32, 8)]),   # level complete
        84: melody(100, [(20, 8), (15, 8), (10, 16)]),           # game over
        85: melody(120, [(15, 4), (20, 4), (15, 4), (20, 8)]),   # menu
    }
    for n in range(1, LEVELS + 1):
        records[32 + n] = ("\r\n".join(LEVEL_TEXT) + "\r\n").encode("ascii")
    index, data = bytearray([len(records)]), bytearray()
    for rid in sorted(records):
        index += struct.pack(">Bii", rid, len(data), len(records[rid]))
        data += records[rid]
    save("res.raw", raw(index + data))


if __name__ == "__main__":
    main()
