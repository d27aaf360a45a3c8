"""Packet stream of the page server, written for pageserver.py.

Stands in for nothing by itself: it is the binary format that PageLoader.readCommands and
PageLoader.executeOpcodes read (DataInputStream, big-endian).  Strings are u2-length byte strings:
UTF-8, except the texts of opcodes 1 and 12, which are UTF-16BE (AppUtils.bytesToChars).
"""
import struct

# packet types (PageLoader.readCommands)
PAGE, PAGE_FLAG4, PAGE_ZIP = 20012, 20011, 20008
RESOURCE = 2
NESTED, NAVI_LIST, NAVI_DATA, RESET = 40001, 40002, 40003, 40004
END = -1

# opcodes (PageLoader.executeOpcodes)
OP_TEXT, OP_IMAGE, OP_BOX, OP_CONTROL, OP_INPUT, OP_BR, OP_SELECT = 1, 2, 3, 4, 5, 6, 7
OP_LINK_TEXT, OP_MEDIA, OP_CONTAINER = 12, 13, 14
OP_CARD, OP_LINK, OP_KEYVALUE, OP_GO, OP_POSTFIELD, OP_OPTION = 32, 33, 34, 35, 36, 37
OP_TITLE, OP_ANCHOR, OP_END = 39, 40, 112

TEXT_OPS = (OP_TEXT, OP_LINK_TEXT)   # their string 1 is UTF-16BE

# argument tags: the type byte carries the kind and the slot
T_SHORT, T_STRING, T_INT, T_FLAG, T_BYTE = 100, 80, 60, 40, 20


def mutf8(s):
    """Java modified UTF-8 (DataOutputStream.writeUTF body)."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        elif c < 0x10000:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
        else:
            c -= 0x10000
            out += mutf8(chr(0xD800 + (c >> 10)) + chr(0xDC00 + (c & 0x3FF)))
    return bytes(out)


def utf(s):
    b = mutf8(s)
    if len(b) > 65535:
        b = mutf8(s[:20000])
    return struct.pack('>H', len(b)) + b


def i32(v):
    return struct.pack('>i', ((v + 0x80000000) & 0xFFFFFFFF) - 0x80000000)


def pack_xy(x, y):
    """Geometry as the opcodes carry it: x (12 bits) << 20 | y (20 bits)."""
    return (min(max(x, 0), 4095) << 20) | min(max(y, 0), 0xFFFFF)


def opcode(op, shorts=None, strings=None, ints=None, bytes_=None, flags=None):
    """One opcode: byte op, short argument length, then tagged arguments by slot."""
    args = bytearray()
    for slot, v in sorted((ints or {}).items()):
        args += struct.pack('>b', T_INT + slot) + i32(v)
    for slot, v in sorted((shorts or {}).items()):
        args += struct.pack('>bh', T_SHORT + slot, v)
    for slot, v in sorted((bytes_ or {}).items()):
        args += struct.pack('>bb', T_BYTE + slot, v)
    for slot in sorted(flags or ()):
        args += struct.pack('>b', T_FLAG + slot)
    for slot, v in sorted((strings or {}).items()):
        if isinstance(v, str):
            v = v.encode('utf-16-be' if op in TEXT_OPS and slot == 1 else 'utf-8')
        b = v
        args += struct.pack('>bH', T_STRING + slot, len(b)) + b
    return struct.pack('>bh', op, len(args)) + bytes(args)


def page_packet(enc, ops, n_images):
    """20012: int size, UTF enc, int number of image fields, then the opcodes."""
    return i32(PAGE) + i32(len(ops)) + utf(enc) + i32(n_images) + ops


def resource_packet(key, data):
    """2: int length, UTF key (the image opcode's id), the bytes."""
    return i32(RESOURCE) + i32(len(data)) + utf(key) + data


def navi_list_packet(name, entries):
    """40002: int length, UTF name, int n, n x (UTF type, UTF url)."""
    body = i32(len(entries)) + b''.join(utf(t) + utf(u) for t, u in entries)
    return i32(NAVI_LIST) + i32(len(body)) + utf(name) + body


def navi_data_packet(name, entries):
    """40003: int length, UTF name, int n, n x (UTF name, UTF type, UTF url, int size, bytes)."""
    body = i32(len(entries)) + b''.join(utf(n) + utf(t) + utf(u) + i32(len(d)) + d
                                        for n, t, u, d in entries)
    return i32(NAVI_DATA) + i32(len(body)) + utf(name) + body


def end_packet():
    return i32(END)
