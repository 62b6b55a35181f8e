#!/usr/bin/env python3
"""Builds src/main/resources/menu.bin from menu.txt (the notation is described at its top).

Layout: 600 big-endian shorts (offset of text id 0..599), then the 0-ended ISO-8859-1
entries in id order, back to back, all ending before FONT_0; the glyph width and height
of font 0 at FONT_0 and of font 3 at FONT_3; zeros up to SIZE bytes.
Usage: python3 make_menu_bin.py [menu.txt [menu.bin]]
"""
import re
import sys
from pathlib import Path

HERE = Path(__file__).resolve().parent
IDS, SIZE, FONT_0, FONT_3 = 600, 20561, 19849, 20070
METRICS = {FONT_0: (6, 9), FONT_3: (5, 8)}  # glyph width, height (monospace)
LEVELS = {"en": 0, "de": 1, "fr": 2, "it": 3, "es": 4}  # level L keeps id t at t + 112 * L
# Work areas the code writes into: exact byte sizes (ids 13..16 are saved at an 11-byte stride).
FIXED = {13: 10, 14: 10, 15: 10, 16: 10, 27: 15, 28: 13, 29: 13, 30: 10, 34: 3, 35: 6, 36: 6}
FIXED.update({i: 11 for i in range(19, 27)})

TOKEN = re.compile(r"\{(\d+)\*(\\x[0-9A-Fa-f]{2}|\\.|[^\\])\}|\\x([0-9A-Fa-f]{2})|\\(.)|(.)",
                   re.S)
SIMPLE = {"n": 10, "\\": 92, "{": 123}


def fail(where, message):
    sys.exit(f"make_menu_bin: {where}: {message}")


def char_bytes(text, where):
    """One char or escape as bytes; a char outside ISO-8859-1 is an error."""
    if text.startswith("\\x"):
        return bytes([int(text[2:], 16)])
    if text.startswith("\\"):
        if text[1] not in SIMPLE:
            fail(where, f"unknown escape {text!r}")
        return bytes([SIMPLE[text[1]]])
    try:
        return text.encode("iso-8859-1")
    except UnicodeEncodeError:
        fail(where, f"{text!r} is not an ISO-8859-1 character")


def parse_text(text, where):
    out = bytearray()
    for m in TOKEN.finditer(text):
        count, unit, hexbyte, escaped, plain = m.groups()
        if count is not None:
            out += char_bytes(unit, where) * int(count)
        elif hexbyte is not None:
            out += bytes([int(hexbyte, 16)])
        elif escaped is not None:
            out += char_bytes("\\" + escaped, where)
        else:
            out += char_bytes(plain, where)
    return bytes(out)


def read_entries(path):
    entries, section = {}, None
    for number, line in enumerate(path.read_text(encoding="utf-8").splitlines(), 1):
        where = f"{path.name}:{number}"
        if not line.strip() or line.startswith("#"):
            continue
        if line.startswith("["):
            section = line.strip()[1:-1]
            if section != "shared" and section not in LEVELS:
                fail(where, f"unknown section {line.strip()}")
            continue
        ident, _, text = line.partition("\t")
        if section is None or not ident.isdigit():
            fail(where, "expected 'id<TAB>text' inside a section")
        ident = int(ident)
        low, high = (0, 39) if section == "shared" else (40, 151)
        if not low <= ident <= high:
            fail(where, f"id {ident} is outside {low}..{high} in [{section}]")
        index = ident if section == "shared" else ident + 112 * LEVELS[section]
        if index in entries:
            fail(where, f"id {ident} appears twice in [{section}]")
        data = parse_text(text, where)
        if ident in FIXED and len(data) != FIXED[ident]:
            fail(where, f"id {ident} must be {FIXED[ident]} bytes, not {len(data)}")
        entries[index] = data
    return entries


def build(entries):
    out = bytearray(SIZE)
    position = 2 * IDS
    for index in range(IDS):  # ids without a text get an empty entry of their own
        data = entries.get(index, b"")
        end = position + len(data) + 1
        if end > FONT_0:
            fail(f"id index {index}", f"the entries overflow byte {FONT_0} (need {end})")
        out[2 * index:2 * index + 2] = position.to_bytes(2, "big")
        out[position:end - 1] = data
        position = end
    for offset, (width, height) in METRICS.items():
        out[offset:offset + 2] = bytes([width, height])
    return bytes(out), position


if __name__ == "__main__":
    source = Path(sys.argv[1]) if len(sys.argv) > 1 else HERE / "menu.txt"
    target = Path(sys.argv[2]) if len(sys.argv) > 2 else HERE.parent / "resources" / "menu.bin"
    blob, used = build(read_entries(source))
    target.write_bytes(blob)
    print(f"{target}: {len(blob)} bytes, texts end at {used} (limit {FONT_0})")
