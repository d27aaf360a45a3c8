"""Small PNG helper for the stand-ins (zlib only): make a test picture, read image sizes,
decode 8-bit PNGs and scale them (nearest neighbour) for the page server's image zoom."""
import struct
import zlib

SIG = b'\x89PNG\r\n\x1a\n'


def _chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def encode(w, h, rows, color_type=2, plte=None):
    """rows: list of bytes, each w * channels bytes (8 bits per channel)."""
    raw = b''.join(b'\x00' + r for r in rows)
    out = SIG + _chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, color_type, 0, 0, 0))
    if plte:
        out += _chunk(b'PLTE', plte)
    return out + _chunk(b'IDAT', zlib.compress(raw, 9)) + _chunk(b'IEND', b'')


def picture(w, h, seed=0):
    """A colour gradient with a diagonal stripe; seed shifts the colours."""
    w, h = max(1, min(w, 1024)), max(1, min(h, 1024))
    rows = []
    for y in range(h):
        row = bytearray()
        for x in range(w):
            on = abs(x * h - y * w) < w * 2
            row += bytes((255, 255, 255)) if on else bytes(((x * 255 // w + seed) & 255,
                                                            (y * 255 // h + 2 * seed) & 255,
                                                            (128 + seed * 3) & 255))
        rows.append(bytes(row))
    return encode(w, h, rows)


def size(data):
    """(w, h) of a PNG, GIF or JPEG, or None."""
    try:
        if data[:8] == SIG:
            return struct.unpack('>II', data[16:24])
        if data[:4] == b'GIF8':
            return struct.unpack('<HH', data[6:10])
        if data[:2] == b'\xff\xd8':
            p = 2
            while p + 9 < len(data):
                if data[p] != 0xFF:
                    p += 1
                    continue
                m = data[p + 1]
                if m in (0xC0, 0xC1, 0xC2):
                    h, w = struct.unpack('>HH', data[p + 5:p + 9])
                    return w, h
                p += 2 + struct.unpack('>H', data[p + 2:p + 4])[0]
    except Exception:
        pass
    return None


def decode(data):
    """Decode a non-interlaced PNG to (w, h, channels, rows, color_type, plte); 8-bit samples
    (palette/grey depths 1-4 are unpacked to one byte per pixel).  None if unsupported."""
    if data[:8] != SIG:
        return None
    p, idat, plte, trns = 8, b'', None, None
    w = h = depth = ctype = None
    while p < len(data):
        n = struct.unpack('>I', data[p:p + 4])[0]
        kind, body = data[p + 4:p + 8], data[p + 8:p + 8 + n]
        p += 12 + n
        if kind == b'IHDR':
            w, h, depth, ctype, _, _, interlace = struct.unpack('>IIBBBBB', body)
            if interlace:
                return None
        elif kind == b'PLTE':
            plte = body
        elif kind == b'IDAT':
            idat += body
        elif kind == b'IEND':
            break
    ch = {0: 1, 2: 3, 3: 1, 4: 2, 6: 4}.get(ctype)
    if ch is None or depth not in (1, 2, 4, 8) or (depth != 8 and ctype not in (0, 3)):
        return None
    raw = zlib.decompress(idat)
    stride = (w * ch * depth + 7) // 8
    bpp = max(1, ch * depth // 8)
    rows, prev, q = [], bytearray(stride), 0
    for _ in range(h):
        f, line = raw[q], bytearray(raw[q + 1:q + 1 + stride])
        q += 1 + stride
        for i in range(stride):
            a = line[i - bpp] if i >= bpp else 0
            b = prev[i]
            c = prev[i - bpp] if i >= bpp else 0
            if f == 1:
                line[i] = (line[i] + a) & 255
            elif f == 2:
                line[i] = (line[i] + b) & 255
            elif f == 3:
                line[i] = (line[i] + (a + b) // 2) & 255
            elif f == 4:
                pa, pb, pc = abs(b - c), abs(a - c), abs(a + b - 2 * c)
                line[i] = (line[i] + (a if pa <= pb and pa <= pc else b if pb <= pc else c)) & 255
        prev = line
        if depth < 8:
            per = 8 // depth
            mask = (1 << depth) - 1
            unpacked = bytearray(line[x // per] >> (8 - depth * (x % per + 1)) & mask for x in range(w))
            if ctype == 0:
                unpacked = bytearray(v * 255 // mask for v in unpacked)
            rows.append(bytes(unpacked))
        else:
            rows.append(bytes(line))
    return w, h, ch, rows, ctype, plte


def scale(data, nw, nh):
    """PNG bytes scaled to nw x nh, or None when the PNG cannot be decoded here."""
    d = decode(data)
    if d is None:
        return None
    w, h, ch, rows, ctype, plte = d
    nw, nh = max(1, nw), max(1, nh)
    xs = [min(w - 1, x * w // nw) for x in range(nw)]
    out = []
    for y in range(nh):
        src = rows[min(h - 1, y * h // nh)]
        out.append(b''.join(src[x * ch:x * ch + ch] for x in xs))
    return encode(nw, nh, out, ctype, plte if ctype == 3 else None)
