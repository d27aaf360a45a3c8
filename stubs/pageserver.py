"""Stand-in for the page server of the browser's mode 0 (the vendor's rendering server).

The real one renders pages; this plain one fetches the page the client asks for, lays its
text, links, images and form controls out top to bottom, and answers with the packet stream
that PageLoader.readCommands/executeOpcodes read (see packets.py).  Requests (team brief):
  POST /page      url, method, referer, enctype, charset, f.<field>=..., s.<state>=..., img, w
  POST /command   command=sync_favo|uploadFavo|downloadFavo|delck|fullimg|saveto (+ its keys, w)
  GET  /command/command=null?ctype=cd_query   config query: 40002 listing ("lp_navi", url)
  GET  <that url> (ctype=lp_navi)             40003 with the start page (4-byte length + WML)
  GET  /_log                                  the requests it got (JSON lines)
Each client is known by the cookie cid=<id>, handed out with Set-Cookie on first contact;
per client it keeps the site cookies, the uploaded bookmarks, the Netdisk saves and the
controls of the last page it rendered (for WML $(var) values).
"""
import hashlib
import http.cookiejar
import re
import threading
import time
import urllib.error
import urllib.request
import uuid
from html.parser import HTMLParser
from urllib.parse import parse_qsl, quote, urlencode, urljoin, urldefrag, urlsplit

import packets as P
import png
from common import Handler, RequestLog

UA = 'PageServerStub/1.0'
URL_SAFE = ";/?:@&=+$,#[]!'()*%~"
TEXT_COLOR = -1577058305        # 0xA1FFFFFF: theme text colour (links default to 0xA2FFFFFF)
LINE_H, CTRL_H, MARGIN = 18, 24, 2
MAX_IMAGES = 20


class Client:
    def __init__(self, cid):
        self.cid = cid
        self.jar = http.cookiejar.CookieJar()
        self.opener = urllib.request.build_opener(urllib.request.ProxyHandler({}),
                                                  urllib.request.HTTPCookieProcessor(self.jar))
        self.favorites = []     # "name|group|url" records
        self.saved = []         # Netdisk saves
        self.controls = {}      # id -> (name, kind, option values) of the last page
        self.vars = {}          # WML variables of the last page (control defaults)
        self.last_url = None


clients = {}
clients_lock = threading.Lock()


def text_width(s):
    return sum(12 if ord(c) > 0x2E80 else 7 for c in s)


# ------------------------------------------------------------------------------ layout

class Flow:
    """Top-to-bottom flow layout that writes opcodes (PageLoader.executeOpcodes)."""

    def __init__(self, width, img_level=3):
        self.W = max(96, min(width, 4000))
        self.img_max = {0: 0, 1: self.W // 4, 2: self.W // 2}.get(img_level, self.W - 2 * MARGIN)
        self.x, self.y, self.line_h = MARGIN, MARGIN, 0
        self.ops, self.resources = [], []
        self.next_id = 1
        self.title = ''
        self.in_link = False
        self.link_has_content = False
        self.n_images = 0
        self.controls = {}
        self.vars = {}

    def new_id(self):
        self.next_id += 1
        return self.next_id

    def op(self, code, **args):
        self.ops.append(P.opcode(code, **args))

    def newline(self):
        if self.x > MARGIN or self.line_h:
            self.y += max(self.line_h, LINE_H)
        self.x, self.line_h = MARGIN, 0

    def room(self, w):
        """Start a new line when an item of width w does not fit on this one."""
        if self.x > MARGIN and self.x + w > self.W - MARGIN:
            self.newline()

    def text(self, s, bold=False):
        s = re.sub(r'\s+', ' ', s)
        if self.x == MARGIN:
            s = s.lstrip()
        row, row_x = '', self.x
        for word in re.findall(r'\S+ ?| ', s):
            ww = text_width(word.rstrip())
            if self.x + ww > self.W - MARGIN and self.x > MARGIN:
                self._row(row, row_x, bold)
                self.newline()
                row, row_x = '', self.x
                word = word.lstrip()
                if not word:
                    continue
            while text_width(word.rstrip()) > self.W - 2 * MARGIN:     # a word wider than the line
                n = len(word)
                while n > 1 and text_width(word[:n]) > self.W - 2 * MARGIN:
                    n -= 1
                self._row(word[:n], self.x, bold)
                self.newline()
                word = word[n:]
                row_x = self.x
            row += word
            self.x += text_width(word)
        self._row(row, row_x, bold)

    def _row(self, row, x, bold):
        if not row.strip():
            return
        x += text_width(row) - text_width(row.lstrip())
        geo = {0: P.pack_xy(x, self.y), 1: 0}
        if self.in_link:
            self.link_has_content = True
            self.op(P.OP_LINK_TEXT, ints=geo, shorts={0: 0}, strings={1: row.rstrip()})
        else:
            geo[2] = TEXT_COLOR
            self.op(P.OP_TEXT, ints=geo, strings={1: row.rstrip()}, bytes_={0: 1 if bold else 0})
        self.line_h = max(self.line_h, LINE_H)

    def start_link(self, url, go=0):
        """Link record (op 33); the texts and images that follow belong to it (op 12 id 0)."""
        self.op(P.OP_LINK, strings={0: url or ''}, shorts={1: go})
        self.in_link, self.link_has_content = True, False

    def end_link(self, fallback='[link]'):
        if self.in_link and not self.link_has_content:
            self.text(fallback)
        self.in_link = False

    def link(self, url, label, go=0):
        self.start_link(url, go)
        self.text(label)
        self.end_link()

    def image(self, src, alt, data):
        size = png.size(data) if data else None
        if not size or not self.img_max:
            return self.text('[%s]' % (alt or 'image'))
        w, h = size
        if w > self.img_max:
            w, h = self.img_max, max(1, h * self.img_max // w)
            data = png.scale(data, w, h) or data
        self.room(w)
        iid = self.new_id()
        wh = P.pack_xy(w, h)
        self.op(P.OP_IMAGE, ints={0: P.pack_xy(self.x, self.y), 1: wh, 6: wh},
                shorts={0: iid, 1: 0 if self.in_link else -1}, strings={0: src, 1: alt or ''})
        self.resources.append((str(iid), data))
        self.n_images += 1
        if self.in_link:
            self.link_has_content = True
        self.x += w + 2
        self.line_h = max(self.line_h, h + 2)

    def _control(self, w, h):
        self.room(w)
        geo = {0: P.pack_xy(self.x, self.y), 1: P.pack_xy(w, h)}
        self.x += w + 2
        self.line_h = max(self.line_h, h + 2)
        return geo

    def go(self, href, method=0, multipart=False, charset=''):
        gid = self.new_id()
        self.op(P.OP_GO, shorts={0: gid}, strings={0: href, 1: charset or ''},
                bytes_={0: method, 1: 1 if multipart else 0})
        return gid

    def postfield(self, name, value, owner):
        self.op(P.OP_POSTFIELD, shorts={0: owner}, strings={0: name, 1: value})

    def input(self, name, value, kind=0, maxlen=0, owner=0):
        """kind 0 text, 2 password, 3 text area (PageLoader: 3 -> 18, 2 -> 1, else 0)."""
        w = self.W - MARGIN - self.x if self.W - MARGIN - self.x >= 80 else self.W - 2 * MARGIN
        cid = self.new_id()
        geo = self._control(w, 3 * CTRL_H if kind == 3 else CTRL_H)
        self.op(P.OP_INPUT, ints=geo, shorts={0: cid, 1: owner, 2: maxlen}, strings={0: name, 1: value},
                bytes_={0: kind})
        self.controls[str(cid)] = (name, 'text', None)
        self.vars.setdefault(name, value)

    def check(self, name, value, checked, radio=False, owner=0):
        cid = self.new_id()
        geo = self._control(14, 14)
        self.op(P.OP_CONTROL, ints=geo, shorts={0: cid, 1: owner}, strings={0: name, 1: value},
                bytes_={0: 4 if radio else 5, 1: 1 if checked else 0})
        self.controls[str(cid)] = (name, 'check', value)

    def button(self, name, label, owner=0):
        cid = self.new_id()
        geo = self._control(min(text_width(label) + 30, self.W - 2 * MARGIN), CTRL_H - 2)
        self.op(P.OP_CONTROL, ints=geo, shorts={0: cid, 1: owner}, strings={0: name, 1: label},
                bytes_={0: 2})      # 2 submit (PageLoader: subtype 5); 3 and 9 are reset

    def select(self, name, options, multiple=False, owner=0):
        """options: [(label, value, selected)]"""
        w = max([text_width(l) for l, v, s in options] + [0]) + 30
        sid = self.new_id()
        geo = self._control(max(30, min(w, self.W - 2 * MARGIN)), CTRL_H - 3)
        self.op(P.OP_SELECT, ints=geo, shorts={0: sid, 2: owner}, strings={0: name},
                bytes_={0: 1 if multiple else 0})
        for label, value, sel in options:
            self.op(P.OP_OPTION, shorts={0: sid}, strings={0: label, 1: value}, bytes_={0: 1 if sel else 0})
        values = [v for l, v, s in options]
        self.controls[str(sid)] = (name, 'multi' if multiple else 'select', values)
        chosen = [v for l, v, s in options if s] or ([] if multiple else values[:1])
        self.vars.setdefault(name, ';'.join(chosen))

    def keyvalue(self, key, value):
        self.op(P.OP_KEYVALUE, strings={0: key, 1: value})

    def anchor(self, name):
        self.op(P.OP_ANCHOR, strings={0: name}, ints={0: P.pack_xy(0, self.y)})

    def packets(self, media='html'):
        """Page packet (card, title, root container, the flow, end) + image resources + end."""
        self.newline()
        height = self.y + MARGIN
        head = [P.opcode(P.OP_CARD, ints={0: P.pack_xy(0, height)}),
                P.opcode(P.OP_TITLE, strings={0: self.title or ''}),
                P.opcode(P.OP_CONTAINER, ints={0: P.pack_xy(0, 0), 1: P.pack_xy(self.W, height)},
                         shorts={0: 1})]
        ops = b''.join(head + self.ops + [P.opcode(P.OP_END)])
        out = P.page_packet('charset=utf-8;media:' + media, ops, self.n_images)
        out += b''.join(P.resource_packet(k, d) for k, d in self.resources)
        return out + P.end_packet()


def message_page(title, lines, links=(), width=240, keys=()):
    f = Flow(width)
    f.title = title
    for line in lines:
        f.text(line)
        f.newline()
    for label, url in links:
        f.link(url, label)
        f.newline()
    for k, v in keys:
        f.keyvalue(k, v)
    return f.packets('text')


# ------------------------------------------------------------------------------ markup

class Node:
    def __init__(self, tag, attrs):
        self.tag, self.attrs, self.children = tag, attrs, []

    def find_all(self, tag):
        for c in self.children:
            if isinstance(c, Node):
                if c.tag == tag:
                    yield c
                yield from c.find_all(tag)

    def text(self):
        return ''.join(c if isinstance(c, str) else c.text() for c in self.children)


class TreeBuilder(HTMLParser):
    VOID = {'br', 'img', 'input', 'hr', 'meta', 'link', 'base', 'postfield', 'setvar', 'timer',
            'noop', 'ucf', 'col', 'area', 'param'}

    def __init__(self):
        super().__init__(convert_charrefs=True)
        self.root = Node('#root', {})
        self.stack = [self.root]

    def handle_starttag(self, tag, attrs):
        n = Node(tag, {k: v or '' for k, v in attrs})
        self.stack[-1].children.append(n)
        if tag not in self.VOID:
            self.stack.append(n)

    def handle_startendtag(self, tag, attrs):
        self.stack[-1].children.append(Node(tag, {k: v or '' for k, v in attrs}))

    def handle_endtag(self, tag):
        for i in range(len(self.stack) - 1, 0, -1):
            if self.stack[i].tag == tag:
                del self.stack[i:]
                return

    def handle_data(self, data):
        self.stack[-1].children.append(data)


def decode_markup(body, ctype):
    m = re.search(r'charset="?([\w.:-]+)', ctype or '', re.I) or \
        re.search(rb'<\?xml[^>]*encoding=["\']([\w.:-]+)', body[:200])
    cs = m.group(1) if m else 'utf-8'
    cs = cs.decode() if isinstance(cs, bytes) else cs
    try:
        return body.decode(cs, 'replace')
    except LookupError:
        return body.decode('utf-8', 'replace')


BLOCK = {'p', 'div', 'h1', 'h2', 'h3', 'h4', 'h5', 'h6', 'li', 'tr', 'table', 'ul', 'ol', 'dl',
         'dt', 'dd', 'blockquote', 'pre', 'center', 'form', 'fieldset', 'hr', 'title'}
SKIP = {'script', 'style', 'head', 'template', 'noscript'}


class Renderer:
    """Walks the parsed page and feeds the Flow."""

    def __init__(self, flow, base, fetch_image):
        self.f, self.base, self.fetch_image = flow, base, fetch_image
        self.images = 0
        self.owner = 0          # go id that form controls belong to (XHTML forms)
        self.submitted = False
        self.bold = 0

    def url(self, href):
        href = (href or '').strip()
        if re.match(r'^(ext|tel|wtai|mailto|u):', href):
            return href
        return urljoin(self.base, href)

    def walk(self, node):
        for c in node.children:
            if isinstance(c, str):
                self.f.text(c, self.bold > 0)
            else:
                self.element(c)

    def element(self, n):
        t, a, f = n.tag, n.attrs, self.f
        if t in SKIP:
            return
        if t in BLOCK:
            f.newline()
        if t == 'br':
            f.newline()
        elif t in ('a',) and a.get('href') is not None:
            f.start_link(self.url(a['href']))
            self.walk(n)
            f.end_link(a.get('title') or '[link]')
        elif t == 'a' or (t in ('p', 'div', 'span') and a.get('id')):
            if a.get('name') or a.get('id'):
                f.anchor(a.get('name') or a.get('id'))
            self.walk(n)
        elif t == 'img':
            self.image(a)
        elif t in ('b', 'strong', 'h1', 'h2', 'h3', 'h4', 'h5', 'h6', 'big'):
            self.bold += 1
            self.walk(n)
            self.bold -= 1
        elif t == 'form':
            self.form(n)
        elif t == 'input':
            self.xhtml_input(a)
        elif t == 'textarea':
            f.input(a.get('name', ''), n.text(), 3, 0, self.owner)
        elif t == 'button':
            f.button(a.get('name', ''), n.text().strip() or a.get('value', 'Submit'), self.owner)
            self.submitted = True
        elif t == 'select':
            self.select(n)
        elif t == 'ucf':
            f.keyvalue(a.get('type', ''), a.get('value', ''))
        elif t in ('anchor', 'do'):
            self.wml_anchor(n)
        elif t in ('onevent', 'go', 'prev', 'refresh', 'noop', 'setvar', 'postfield', 'timer', 'option'):
            pass
        else:
            self.walk(n)
        if t in BLOCK:
            f.newline()

    def image(self, a):
        src = self.url(a.get('src', ''))
        data = None
        if self.f.img_max and self.images < MAX_IMAGES and a.get('src'):
            self.images += 1
            data = self.fetch_image(src)
        self.f.image(src, a.get('alt', ''), data)

    # XHTML forms ----------------------------------------------------------------
    def form(self, n):
        a = n.attrs
        action = self.url(a.get('action') or self.base)
        method = 1 if a.get('method', '').lower() == 'post' else 0
        multipart = 'multipart' in a.get('enctype', '').lower()
        outer = (self.owner, self.submitted)
        self.owner = self.f.go(action, method, multipart, a.get('accept-charset', ''))
        self.submitted = False
        self.walk(n)
        if not self.submitted:
            self.f.newline()
            self.f.link(action, 'Submit', self.owner)
        self.owner, self.submitted = outer

    def xhtml_input(self, a):
        typ, name, value = a.get('type', 'text').lower(), a.get('name', ''), a.get('value', '')
        if typ == 'hidden':
            self.f.postfield(name, value, self.owner)
        elif typ in ('checkbox', 'radio'):
            self.f.check(name, value or 'on', 'checked' in a, typ == 'radio', self.owner)
        elif typ in ('submit', 'image', 'button'):
            self.f.button(name, value or 'Submit', self.owner)
            self.submitted = self.submitted or typ != 'button'
        elif typ != 'reset':
            self.f.input(name, value, 2 if typ == 'password' else 0,
                         int(a.get('maxlength') or 0) if a.get('maxlength', '').isdigit() else 0,
                         self.owner)

    def select(self, n):
        a = n.attrs
        multiple = a.get('multiple', '') not in ('', 'false')
        default = set((a.get('value') or a.get('ivalue') or '').split(';'))
        opts = []
        for o in n.find_all('option'):
            value = o.attrs.get('value', o.text().strip())
            sel = 'selected' in o.attrs or (value in default and value != '')
            opts.append((o.text().strip() or value, value, sel))
        self.f.select(a.get('name', a.get('iname', '')), opts, multiple, self.owner)

    # WML --------------------------------------------------------------------------
    def wml_card(self, deck, card_id):
        cards = list(deck.find_all('card'))
        if not cards:
            return self.walk(deck)
        card = next((c for c in cards if card_id and c.attrs.get('id') == card_id), cards[0])
        self.f.title = card.attrs.get('title', '')
        events = [(k, card.attrs[k]) for k in ('ontimer', 'onenterforward') if card.attrs.get(k)]
        for ev in card.find_all('onevent'):
            go = next(ev.find_all('go'), None)
            if go is not None and go.attrs.get('href'):
                events.append((ev.attrs.get('type', 'event'), go.attrs['href']))
        for kind, href in events:
            self.f.link(self.url(href), '[%s] go on' % kind)
            self.f.newline()
        self.walk(card)

    def wml_anchor(self, n):
        """<anchor>/<do> with a <go>: a go element, its postfields and a link that fires it."""
        go = next((c for c in n.children if isinstance(c, Node) and c.tag == 'go'), None)
        label = n.attrs.get('label') or n.attrs.get('type') or ''
        if go is None:
            if n.tag == 'anchor':
                self.walk(n)
            return
        a = go.attrs
        href = self.url(a.get('href', ''))
        gid = self.f.go(href, 1 if a.get('method', '').lower() == 'post' else 0,
                        'multipart' in a.get('enctype', ''), a.get('accept-charset', ''))
        for pf in go.find_all('postfield'):
            self.f.postfield(pf.attrs.get('name', ''), pf.attrs.get('value', ''), gid)
        self.f.start_link(href, gid)
        if n.tag == 'anchor':
            self.walk(n)
        else:
            self.f.text(label)
        self.f.end_link(label or '[go]')


def render_markup(flow, body, ctype, url, frag, fetch_image):
    tb = TreeBuilder()
    tb.feed(decode_markup(body, ctype))
    tb.close()
    r = Renderer(flow, url, fetch_image)
    deck = next(tb.root.find_all('wml'), None)
    if deck is not None:
        r.wml_card(deck, frag)
        return 'deck'
    title = next(tb.root.find_all('title'), None)
    flow.title = re.sub(r'\s+', ' ', title.text()).strip() if title is not None else ''
    body_node = next(tb.root.find_all('body'), None) or tb.root
    r.walk(body_node)
    return 'html'


# ------------------------------------------------------------------------------ fetching

def multipart_body(fields, charset):
    boundary = uuid.uuid4().hex
    out = b''
    for k, v in fields:
        out += ('--%s\r\nContent-Disposition: form-data; name="%s"\r\n\r\n' % (boundary, k)).encode(charset)
        out += v.encode(charset, 'replace') + b'\r\n'
    cs = '' if charset.lower().replace('-', '') == 'utf8' else 'charset=%s; ' % charset
    return out + ('--%s--\r\n' % boundary).encode(), 'multipart/form-data; %sboundary=%s' % (cs, boundary)


def fetch(client, url, method=0, fields=(), referer='', enctype='', charset=''):
    """Fetch url with the client's cookies; returns (final url, status, content type, body)."""
    cs = (re.split(r'[\s,;]+', charset.strip()) or ['utf-8'])[0] or 'utf-8'
    try:
        ''.encode(cs)
    except LookupError:
        cs = 'utf-8'
    headers = {'User-Agent': UA, 'Accept': 'text/vnd.wap.wml, application/xhtml+xml, text/html, */*'}
    if referer:
        headers['Referer'] = quote(referer, safe=URL_SAFE)
    data = None
    if method == 1:
        if 'multipart' in (enctype or ''):
            data, ctype = multipart_body(fields, cs)
        else:
            data, ctype = urlencode(list(fields), encoding=cs).encode('ascii'), \
                'application/x-www-form-urlencoded; charset=' + cs
        headers['Content-Type'] = ctype
    elif fields:
        url += ('&' if '?' in url else '?') + urlencode(list(fields), encoding=cs)
    url = quote(url, safe=URL_SAFE)      # non-ASCII (typed IRIs) as %XX of UTF-8
    req = urllib.request.Request(url, data=data, headers=headers, method='POST' if method == 1 else 'GET')
    try:
        resp = client.opener.open(req, timeout=15)
        return resp.geturl(), resp.status, resp.headers.get('Content-Type', ''), resp.read()
    except urllib.error.HTTPError as e:
        return url, e.code, e.headers.get('Content-Type', ''), e.read()


def expand_vars(s, variables):
    """WML $(name), $(name:e|n|u), $name and $$, from the client's page variables."""
    def one(m):
        return '$' if m.group(0) == '$$' else variables.get(m.group(1) or m.group(2), '')
    return re.sub(r'\$\$|\$\(([\w.]+)(?::\w+)?\)|\$([A-Za-z_][\w.]*)', one, s) if '$' in s else s


# ------------------------------------------------------------------------------ the server

class PageServerHandler(Handler):
    log = RequestLog()
    site_url = 'http://127.0.0.1:18080/'

    def handle_request(self):
        cid = None
        m = re.search(r'(?:^|;)\s*cid=([\w-]+)', self.headers.get('Cookie') or '')
        with clients_lock:
            if m:
                cid = m.group(1)
            new = cid is None
            if new:
                cid = uuid.uuid4().hex[:12]
            self.client = clients.get(cid) or clients.setdefault(cid, Client(cid))
        self.extra = [('Set-Cookie', 'cid=%s; Path=/' % cid)] if new else []
        self.base = 'http://%s/' % (self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port)
        form = parse_qsl(self.query, keep_blank_values=True)
        if self.body:
            form += parse_qsl(self.body.decode('latin-1'), keep_blank_values=True, encoding='utf-8')
        self.form = form
        self.args = dict(form)
        try:
            if self.route == '/page':
                out = self.page()
            elif self.route == '/command' and self.command == 'POST':
                out = self.u_command()
            elif self.route.startswith('/command/'):
                out = self.config(self.route + '?' + self.query)
            else:
                out = message_page('Not found', ['The page server has no %s' % self.route])
        except Exception as e:          # answer a readable page, never a broken stream
            out = message_page('Error', ['Page server error: %s' % e], width=self.width())
        self.answer(200, 'application/octet-stream', out, self.extra)

    def width(self):
        w = self.args.get('w', '')
        return int(w) if w.isdigit() and int(w) > 0 else 240

    # config query -----------------------------------------------------------------
    def start_page(self):
        s = self.site_url
        wml = ('<?xml version="1.0" encoding="utf-8"?>\n<wml>\n<card id="start" title="Start">\n<p>\n'
               '<ucf type="show_model" value="url_box"/>\n'
               '<a href="%sindex.wml">Test site (WML)</a><br/>\n'
               '<a href="%spage.xhtml">Test site (XHTML)</a><br/>\n'
               '<a href="ext:lp:lp_favor">Bookmarks</a> <a href="ext:lp:lp_history">History</a><br/>\n'
               '<a href="ext:lp:lp_help">Help</a><br/>\n'
               '<ucf type="show_model" value="history_rec"/>\n'
               '<ucf type="show_model" value="traffic_stat"/>\n'
               '</p>\n</card>\n</wml>\n') % (s, s)
        return wml.encode('utf-8')

    def config(self, path):
        wml = self.start_page()
        version = hashlib.md5(wml).hexdigest()[:8]
        lp_url = '%scommand/command=null?ctype=lp_navi&v=%s' % (self.base, version)
        if 'lp_navi' in path:
            blob = P.i32(len(wml)) + wml
            return P.navi_data_packet('lp_navi', [('start page', 'lp_navi', lp_url, blob)]) + P.end_packet()
        if 'cd_query' in path:
            return P.navi_list_packet('cd_query', [('lp_navi', lp_url)]) + P.end_packet()
        return message_page('Unknown query', ['No answer for %s' % path], width=self.width())

    # pages ------------------------------------------------------------------------
    def page(self):
        c, a = self.client, self.args
        url = a.get('url', '').strip()
        parts = urlsplit(url)
        if parts.path.startswith('/command/') and parts.netloc == urlsplit(self.base).netloc \
                or url.startswith('command/'):
            return self.config(url)
        if '://' not in url:
            url = urljoin(a.get('referer') or self.site_url, url)
        variables = dict(c.vars)
        for k, v in self.state_values():
            variables[k] = v
        fields = [(k[2:], v) for k, v in self.form if k.startswith('f.') and k != 'f.clientAction']
        variables.update((k, v) for k, v in fields if '$' not in v)
        fields = [(k, expand_vars(v, variables)) for k, v in fields]
        url = expand_vars(url, variables)
        url, frag = urldefrag(url)
        method = 1 if a.get('method') == '1' else 0
        img = a.get('img', '3')
        flow = Flow(self.width(), int(img) if img.isdigit() else 3)
        try:
            final, status, ctype, body = fetch(c, url, method, fields, a.get('referer', ''),
                                               a.get('enctype', ''), a.get('charset', ''))
        except Exception as e:
            return message_page('Error', ['Cannot load %s' % url, str(getattr(e, 'reason', e))],
                                [('Retry', url)], self.width())
        c.last_url = final
        ct = ctype.lower()
        if any(k in ct for k in ('wml', 'html', 'xml')) and 'wmlc' not in ct:
            media = render_markup(flow, body, ctype, final, frag,
                                  lambda src: self.image_bytes(src, final))
            c.controls, c.vars = flow.controls, flow.vars
            if status >= 400:
                flow.title = '%d %s' % (status, flow.title)
            return flow.packets(media)
        if ct.startswith('image/'):
            flow.title = final.rsplit('/', 1)[-1]
            flow.image(final, flow.title, body)
            return flow.packets('image')
        if ct.startswith('text/'):
            flow.title = final.rsplit('/', 1)[-1]
            for line in decode_markup(body, ctype).splitlines():
                flow.text(line)
                flow.newline()
            return flow.packets('text')
        return self.download_page(final, ctype, body)

    def state_values(self):
        """s.<control id>=<state> of the previous page turned into (name, value) variables."""
        multi = {}
        out = []
        for k, v in self.form:
            if not k.startswith('s.'):
                continue
            name, kind, values = self.client.controls.get(k[2:], (None, None, None))
            if kind == 'text':
                out.append((name, v))
            elif kind == 'select' and v.isdigit() and int(v) < len(values):
                out.append((name, values[int(v)]))
            elif kind == 'multi':
                multi.setdefault(name, [])
                if v.isdigit() and int(v) < len(values):
                    multi[name].append(values[int(v)])
            elif kind == 'check':
                out.append((name, values if v == 'check' else ''))
        return out + [(n, ';'.join(v)) for n, v in multi.items()]

    def image_bytes(self, src, referer):
        try:
            final, status, ctype, body = fetch(self.client, src, referer=referer)
            return body if status == 200 else None
        except Exception:
            return None

    def download_page(self, url, ctype, body):
        name = urlsplit(url).path.rsplit('/', 1)[-1] or url
        f = Flow(self.width())
        f.title = 'Download'
        for line in ('File: %s' % name, 'Type: %s' % (ctype or '-'), 'Size: %d bytes' % len(body)):
            f.text(line)
            f.newline()
        f.keyvalue('download_prompt', 'prompt')
        f.link('ext:dwbywap:||' + url, 'Download')
        return f.packets('download')

    # u: commands --------------------------------------------------------------------
    def u_command(self):
        c, a, w = self.client, self.args, self.width()
        cmd = a.get('command', '')
        if cmd == 'sync_favo':
            lines = ['Bookmarks kept on the server for this client: %d' % len(c.favorites)]
            lines += [r.split('|')[0] for r in c.favorites]
            return message_page('Bookmark Sync', lines, width=w, keys=[('pt', 'favoinfo')])
        if cmd == 'uploadFavo':
            records = [r for r in a.get('favoData', '').split('`') if r.strip()]
            if records and records[0].split('|')[-1].strip() == 'URL':
                records = records[1:]
            c.favorites = [r if r.count('|') >= 2 else r + '||' for r in records]
            return message_page('Bookmarks Uploaded', ['Uploaded %d bookmarks:' % len(c.favorites)] +
                                [r.split('|')[0] for r in c.favorites], width=w)
        if cmd == 'downloadFavo':
            if not c.favorites:
                return message_page('Bookmarks Downloaded', ['No bookmarks on the server.'], width=w)
            return message_page('Bookmarks Downloaded', ['Downloaded %d bookmarks:' % len(c.favorites)] +
                                [r.split('|')[0] for r in c.favorites], width=w,
                                keys=[('favorec', r) for r in c.favorites])
        if cmd == 'delck':
            n = len(c.jar)
            c.jar.clear()
            return message_page('Cookies', ['Cleared %d cookies of this client.' % n], width=w)
        if cmd == 'fullimg':
            return self.full_image(a.get('url', ''), a.get('zoom', '0'), w)
        if cmd == 'saveto':
            entry = {k: a[k] for k in ('page_url', 'link_url', 'img_url') if a.get(k)}
            entry['time'] = time.strftime('%H:%M:%S')
            c.saved.append(entry)
            lines = ['Saved to Netdisk:']
            for k in ('page_url', 'link_url', 'img_url'):
                if entry.get(k):
                    lines.append('%s: %s' % (k, entry[k]))
            lines.append('Items on the Netdisk: %d' % len(c.saved))
            return message_page('To Netdisk', lines, [('Saved page', entry['page_url'])]
                                if entry.get('page_url') else (), w)
        return message_page('Unknown command', ['The page server has no command %r' % cmd], width=w)

    def full_image(self, src, zoom, width):
        src = urljoin(self.args.get('referer') or self.client.last_url or self.site_url, src)
        data = self.image_bytes(src, self.args.get('referer', ''))
        size = png.size(data) if data else None
        if not size:
            return message_page('Image', ['Cannot load the image %s' % src], [('Retry', src)], width)
        w, h = size
        zoom = int(zoom) if zoom.lstrip('-').isdigit() else 0
        if zoom == 999:
            nw = width - 2 * MARGIN
            nh = max(1, h * nw // w)
        else:
            factor = {1: 3, 2: 5}.get(zoom, 1)
            nw, nh = w * factor, h * factor
        if nw > 4000 or nh > 4000 or nw * nh > 4000000:
            k = min(4000 / nw, 4000 / nh, (4000000 / (nw * nh)) ** 0.5)
            nw, nh = max(1, int(nw * k)), max(1, int(nh * k))
        scaled = png.scale(data, nw, nh) if (nw, nh) != (w, h) else data
        if scaled is None:
            scaled, nw, nh = data, w, h
        label = {0: '100%', 1: '300%', 2: '500%', 99: 'Original', 999: 'Fit to Screen'}.get(zoom, str(zoom))
        f = Flow(max(width, nw + 2 * MARGIN))
        f.img_max = nw
        f.title = 'Image %s' % label
        f.text('%s (%dx%d, %s)' % (src.rsplit('/', 1)[-1], nw, nh, label))
        f.newline()
        f.image(src, label, scaled)
        return f.packets('image')
