"""Stand-in for the web sites the browser visits (WML/XHTML origin servers of the direct
path, and what the page server and the operator gateway fetch).

Files come from stubs/site/ (.wml text/vnd.wap.wml, .xhtml application/xhtml+xml).
Dynamic paths, all computed from the request:
  /echo, /echo.xhtml      the submitted values (query and urlencoded or multipart body)
  /cookie                 sets a cookie (visits=<n+1>, n read from the Cookie it got)
  /cookie/show            the Cookie header it received
  /headers                all request headers
  /img/dot.png?w=&h=&s=   a PNG made with zlib
  /chapter?n=N            chained pages with a "Next" link
  /redirect[.wml]?to=URL  302 to URL (.wml: typed URLs take the direct path)
  /status[.wml]?code=&reason=  that HTTP status and reason phrase
  /download/<name>        a non-markup file (application/java-archive for .jar)
  /_log                   the requests it got (JSON lines)
"""
import os
import re
from urllib.parse import parse_qsl, quote
from xml.sax.saxutils import escape

import png
from common import Handler, RequestLog

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'site')
TYPES = {'.wml': 'text/vnd.wap.wml; charset=utf-8', '.xhtml': 'application/xhtml+xml; charset=utf-8',
         '.png': 'image/png', '.txt': 'text/plain; charset=utf-8'}
WML_HEAD = ('<?xml version="1.0" encoding="utf-8"?>\n<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN"'
            ' "http://www.wapforum.org/DTD/wml_1.1.xml">\n')


def wml_text(s):
    return escape(s, {'"': '&quot;'}).replace('$', '$$')


def wml_page(title, lines, links=()):
    """A one-card WML deck: text lines, then (label, href) links."""
    body = ''.join('%s<br/>\n' % wml_text(l) for l in lines)
    body += ''.join('<a href="%s">%s</a><br/>\n' % (wml_text(h), wml_text(t)) for t, h in links)
    return (WML_HEAD + '<wml>\n<card id="c" title="%s">\n<p>\n%s</p>\n</card>\n</wml>\n'
            % (wml_text(title), body)).encode('utf-8')


def xhtml_page(title, lines, links=()):
    body = ''.join('%s<br/>\n' % escape(l) for l in lines)
    body += ''.join('<a href="%s">%s</a><br/>\n' % (escape(h, {'"': '&quot;'}), escape(t)) for t, h in links)
    return ('<?xml version="1.0" encoding="utf-8"?>\n<html xmlns="http://www.w3.org/1999/xhtml">\n'
            '<head><title>%s</title></head>\n<body>\n<p>\n%s</p>\n</body>\n</html>\n'
            % (escape(title), body)).encode('utf-8')


def charset_of(ctype, default='utf-8'):
    m = re.search(r'charset="?([\w.:-]+)', ctype or '', re.I)
    return m.group(1) if m else default


def parse_multipart(body, ctype):
    """[(name, value)] of a multipart/form-data body (files give their size)."""
    m = re.search(r'boundary="?([^";]+)', ctype)
    if not m:
        return []
    out = []
    for part in body.split(b'--' + m.group(1).encode()):
        head, sep, data = part.partition(b'\r\n\r\n')
        if not sep:
            continue
        name = re.search(rb'name="([^"]*)"', head)
        if not name:
            continue
        if data.endswith(b'\r\n'):
            data = data[:-2]
        fname = re.search(rb'filename="([^"]*)"', head)
        cs = charset_of(head.decode('latin-1'), charset_of(ctype))
        value = ('<file %s, %d bytes>' % (fname.group(1).decode(cs, 'replace'), len(data))
                 if fname else data.decode(cs, 'replace'))
        out.append((name.group(1).decode(cs, 'replace'), value))
    return out


def form_values(handler):
    """All submitted pairs: query string first, then the body."""
    ctype = handler.headers.get('Content-Type', '')
    cs = charset_of(ctype)
    pairs = [('(query) ' + k, v) for k, v in parse_qsl(handler.query, keep_blank_values=True, encoding=cs)]
    if handler.body:
        if 'multipart/form-data' in ctype:
            pairs += parse_multipart(handler.body, ctype)
        else:
            pairs += parse_qsl(handler.body.decode('latin-1'), keep_blank_values=True, encoding=cs)
    return pairs


class SiteHandler(Handler):
    log = RequestLog()

    def handle_request(self):
        r = self.route
        q = dict(parse_qsl(self.query, keep_blank_values=True))
        if r in ('/echo', '/echo.xhtml'):
            pairs = form_values(self)
            lines = ['Method: %s' % self.command,
                     'Content-Type: %s' % (self.headers.get('Content-Type') or '-'),
                     'Referer: %s' % (self.headers.get('Referer') or '-'),
                     'Fields: %d' % len(pairs)] + ['%s = %s' % kv for kv in pairs]
            links = [('Site home page', 'index.wml'), ('Form again', 'form.wml' if r == '/echo' else 'page.xhtml')]
            if r == '/echo':
                return self.answer(200, TYPES['.wml'], wml_page('Echo', lines, links))
            return self.answer(200, TYPES['.xhtml'], xhtml_page('Echo', lines, links))
        if r == '/cookie':
            got = self.headers.get('Cookie') or ''
            m = re.search(r'visits=(\d+)', got)
            n = int(m.group(1)) + 1 if m else 1
            return self.answer(200, TYPES['.wml'], wml_page('Cookie set', [
                'Cookie received: %s' % (got or '(none)'), 'Set-Cookie: visits=%d' % n],
                [('Show cookies', 'cookie/show'), ('Set the cookie again', 'cookie'), ('Site home page', 'index.wml')]),
                [('Set-Cookie', 'visits=%d; Path=/' % n)])
        if r == '/cookie/show':
            got = self.headers.get('Cookie')
            return self.answer(200, TYPES['.wml'], wml_page('Cookies', [
                'Cookie: %s' % (got if got else '(none)')], [('Set a cookie', '../cookie'),
                                                              ('Site home page', '../index.wml')]))
        if r == '/headers':
            lines = ['%s %s' % (self.command, self.path)] + ['%s: %s' % kv for kv in self.headers.items()]
            return self.answer(200, TYPES['.wml'], wml_page('Headers', lines, [('Site home page', 'index.wml')]))
        if r == '/img/dot.png':
            w, h, s = (int(q.get(k) or d) for k, d in (('w', 48), ('h', 32), ('s', 0)))
            return self.answer(200, 'image/png', png.picture(w, h, s))
        if r == '/chapter':
            n = int(q.get('n') or 1)
            return self.answer(200, TYPES['.wml'], wml_page('Chapter %d' % n, [
                'This is chapter %d.' % n, 'Its text is made from the number %d.' % (n * 7)],
                [('Site home page', 'index.wml'), ('Next', 'chapter?n=%d' % (n + 1))]))
        if r in ('/redirect', '/redirect.wml'):
            return self.answer(302, 'text/plain', b'moved', [('Location', q.get('to') or 'index.wml')])
        if r in ('/status', '/status.wml'):
            return self.answer(int(q.get('code') or 500), 'text/plain', b'status', reason=q.get('reason'))
        if r.startswith('/download/'):
            name = r[len('/download/'):] or 'file.bin'
            data = ('file %s for %s\n' % (name, self.headers.get('User-Agent') or '-')).encode() * 64
            ctype = 'application/java-archive' if name.endswith('.jar') else 'application/octet-stream'
            return self.answer(200, ctype, data,
                               [('Content-Disposition', 'attachment; filename="%s"' % quote(name))])
        path = os.path.normpath(os.path.join(ROOT, r.lstrip('/') or 'index.wml'))
        if os.path.isdir(path):
            path = os.path.join(path, 'index.wml')
        if not path.startswith(ROOT) or not os.path.isfile(path):
            return self.answer(404, TYPES['.wml'], wml_page('Not found', ['No page at %s' % r],
                                                             [('Site home page', '/index.wml')]))
        with open(path, 'rb') as f:
            data = f.read()
        ctype = TYPES.get(os.path.splitext(path)[1], 'application/octet-stream')
        self.answer(200, ctype, data)
