"""Packet stream of the page server: writer (used by pageserver.py) and reader.

Stands in for nothing by itself: it is the binary format that PageLoader.readCommands and
PageLoader.executeOpcodes read (DataInputStream, big-endian).  The reader mirrors that code
so tests can check what a page-server answer holds.  Strings are u2-length byte strings:
UTF-8, except the texts of opcodes 1 and 12, which are UTF-16BE (AppUtils.bytesToChars).
    python3 stubs/packets.py FILE|URL [POST-BODY]     prints the packets and opcodes
"""
import struct
import sys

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


# ---------------------------------------------------------------- reader (as PageLoader reads)

class Reader:
    def __init__(self, data):
        self.d = data
        self.p = 0

    def take(self, n):
        if self.p + n > len(self.d):
            raise EOFError('stream ends at %d, wanted %d more' % (len(self.d), n))
        b = self.d[self.p:self.p + n]
        self.p += n
        return b

    def int(self):
        return struct.unpack('>i', self.take(4))[0]

    def short(self):
        return struct.unpack('>h', self.take(2))[0]

    def byte(self):
        return struct.unpack('>b', self.take(1))[0]

    def utf(self):
        n = struct.unpack('>H', self.take(2))[0]
        return self.take(n).decode('utf-8', 'replace')


def read_opcode(r):
    """Mirror of PageLoader.readOpcode: returns (op, {kind: {slot: value}})."""
    op = r.byte()
    remain = r.short()
    args = {'s': {}, 'str': {}, 'i': {}, 'f': {}, 'b': {}}
    while remain > 0:
        t = r.byte()
        remain -= 1
        if t == -1:
            break
        if t >= 100:
            args['s'][t - 100] = r.short()
            remain -= 2
        elif t >= 80:
            n = struct.unpack('>H', r.take(2))[0]
            raw = r.take(n)
            # texts of ops 1/12 are UTF-16BE (AppUtils.bytesToChars), the other strings UTF-8
            args['str'][t - 80] = raw.decode('utf-16-be' if op in TEXT_OPS and t == 81 else 'utf-8', 'replace')
            remain -= 2 + n
        elif t >= 60:
            args['i'][t - 60] = r.int()
            remain -= 4
        elif t >= 40:
            args['f'][t - 40] = True
        elif t >= 20:
            args['b'][t - 20] = r.byte()
            remain -= 1
        else:
            n = r.int()
            remain -= 4
            r.take(4 * n)
            remain -= 4 * n
    if remain < 0:
        raise ValueError('opcode %d arguments overrun by %d' % (op, -remain))
    return op, args


def read_stream(data):
    """Parse a whole answer into a list of packets (dicts)."""
    r = Reader(data)
    out = []
    while True:
        t = r.int()
        if t in (PAGE, PAGE_FLAG4, PAGE_ZIP):
            size, enc, n_img = r.int(), r.utf(), r.int()
            body = Reader(r.take(size))
            ops = []
            while body.p < len(body.d):
                op, args = read_opcode(body)
                ops.append((op, args))
                if op == OP_END:
                    break
            if body.p != len(body.d):
                raise ValueError('page size %d but opcodes end at %d' % (size, body.p))
            out.append({'type': t, 'enc': enc, 'images': n_img, 'ops': ops})
        elif t in (RESOURCE, 10010, 10011, 10012):
            n = r.int()
            key = r.utf()
            out.append({'type': t, 'key': key, 'data': r.take(n)})
        elif t == NAVI_LIST:
            r.int()
            name = r.utf()
            out.append({'type': t, 'name': name,
                        'entries': [(r.utf(), r.utf()) for _ in range(r.int())]})
        elif t == NAVI_DATA:
            r.int()
            name = r.utf()
            entries = []
            for _ in range(r.int()):
                a, b, c = r.utf(), r.utf(), r.utf()
                entries.append((a, b, c, r.take(r.int())))
            out.append({'type': t, 'name': name, 'entries': entries})
        elif t == END:
            if r.p != len(data):
                raise ValueError('%d bytes after the end packet' % (len(data) - r.p))
            return out
        else:
            raise ValueError('unknown packet type %d at %d' % (t, r.p - 4))


def page_summary(packets):
    """Plain view of a page answer: title, texts, links, key/values, images, controls."""
    s = {'title': None, 'text': [], 'links': [], 'keys': [], 'images': [], 'controls': [],
         'resources': {}}
    for p in packets:
        if p['type'] == RESOURCE:
            s['resources'][p['key']] = p['data']
        for op, a in p.get('ops', ()):
            if op == OP_TITLE:
                s['title'] = a['str'].get(0)
            elif op in (OP_TEXT, OP_LINK_TEXT):
                s['text'].append(a['str'].get(1, ''))
            elif op == OP_LINK:
                s['links'].append(a['str'].get(0))
            elif op == OP_KEYVALUE:
                s['keys'].append((a['str'].get(0), a['str'].get(1)))
            elif op == OP_IMAGE:
                s['images'].append((a['s'].get(0), a['str'].get(0), a['i'].get(1, 0) >> 20,
                                    a['i'].get(1, 0) & 0xFFFFF))
            elif op in (OP_INPUT, OP_CONTROL, OP_SELECT, OP_GO, OP_POSTFIELD, OP_OPTION):
                s['controls'].append((op, a['str'].get(0), a['str'].get(1)))
    return s


def dump(data, out=sys.stdout):
    for p in read_stream(data):
        t = p['type']
        if 'ops' in p:
            print('packet %d enc=%r images=%d' % (t, p['enc'], p['images']), file=out)
            for op, a in p['ops']:
                parts = []
                for k in ('i', 's', 'b', 'f', 'str'):
                    for slot, v in sorted(a[k].items()):
                        if k == 'i' and slot in (0, 1, 3):
                            v = '%d,%d' % (v >> 20 & 0xFFF, v & 0xFFFFF)
                        parts.append('%s%d=%r' % (k, slot, v) if k != 'i' else '%s%d=%s' % (k, slot, v))
                print('  op %3d  %s' % (op, ' '.join(parts)), file=out)
        elif 'data' in p:
            print('packet %d key=%r %d bytes' % (t, p['key'], len(p['data'])), file=out)
        else:
            ent = [e if len(e) == 2 else e[:3] + ('%d bytes' % len(e[3]),) for e in p['entries']]
            print('packet %d name=%r entries=%r' % (t, p['name'], ent), file=out)
            for e in p['entries']:
                if len(e) == 4:
                    print(e[3][4:].decode('utf-8', 'replace'), file=out)
    print('end', file=out)


if __name__ == '__main__':
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    src = sys.argv[1]
    if '://' in src:
        import urllib.request
        body = sys.argv[2].encode() if len(sys.argv) > 2 else None
        req = urllib.request.Request(src, data=body)
        data = urllib.request.urlopen(req, timeout=20).read()
    else:
        data = open(src, 'rb').read()
    dump(data)
