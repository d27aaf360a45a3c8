"""Self-test of the stand-ins: starts them on free ports in this process, talks to them the way
Task does, and reads the page server's answers back the way PageLoader does (packets.py).
    python3 stubs/selftest.py        prints "selftest ok" or fails with an assertion
"""
import json
import os
import socket
import sys
import urllib.request
from urllib.parse import urlencode

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import packets as P  # noqa: E402
import png  # noqa: E402
from common import serve  # noqa: E402
from gateway import GatewayHandler  # noqa: E402
from pageserver import PageServerHandler  # noqa: E402
from website import SiteHandler  # noqa: E402


def free_port():
    s = socket.socket()
    s.bind(('127.0.0.1', 0))
    port = s.getsockname()[1]
    s.close()
    return port


SITE, PAGE, GW = free_port(), free_port(), free_port()
S = 'http://127.0.0.1:%d/' % SITE
PS = 'http://127.0.0.1:%d/' % PAGE
opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))
cookie = ''


def call(url, body=None, headers=None):
    """One request; keeps the page server's cid like Task keeps BrowserCanvas.cookieHeader."""
    global cookie
    h = dict(headers or {})
    if cookie and url.startswith(PS):
        h['Cookie'] = cookie
    data = urlencode(body).encode() if isinstance(body, (list, dict)) else body
    resp = opener.open(urllib.request.Request(url, data=data, headers=h), timeout=20)
    sc = resp.headers.get('Set-Cookie')
    if sc and url.startswith(PS):
        cookie = sc.split(';')[0]
    return resp, resp.read()


def page(url, **extra):
    body = [('url', url), ('method', '0'), ('referer', ''), ('enctype', ''), ('charset', ''),
            ('img', '3'), ('w', '240')]
    for k, v in extra.items():
        body = [(a, b) for a, b in body if a != k] + ([(k, v)] if not isinstance(v, list) else v)
    return P.page_summary(P.read_stream(call(PS + 'page', body)[1]))


def command(**kw):
    return P.page_summary(P.read_stream(call(PS + 'command', kw)[1]))


def main():
    PageServerHandler.site_url = S
    for handler, port in ((SiteHandler, SITE), (PageServerHandler, PAGE), (GatewayHandler, GW)):
        serve(handler, port)

    # site content types
    r, b = call(S + 'index.wml')
    assert r.headers['Content-Type'].startswith('text/vnd.wap.wml') and b'<card' in b
    r, b = call(S + 'page.xhtml')
    assert r.headers['Content-Type'].startswith('application/xhtml+xml')
    r, b = call(S + 'img/dot.png?w=10&h=7')
    assert r.headers['Content-Type'] == 'image/png' and png.size(b) == (10, 7)

    # config query, first contact hands out cid
    r, b = call(PS + 'command/command=null?ctype=cd_query')
    assert cookie.startswith('cid='), cookie
    pk = P.read_stream(b)
    assert pk[0]['type'] == P.NAVI_LIST and pk[0]['entries'][0][0] == 'lp_navi'
    r, b = call(PS + 'command/command=lp_navi?ctype=cd_res')
    assert 'Set-Cookie' not in r.headers
    ent = P.read_stream(b)[0]['entries'][0]
    blob = ent[3]
    assert ent[1] == 'lp_navi' and ent[2] == pk[0]['entries'][0][1]
    assert int.from_bytes(blob[:4], 'big') == len(blob) - 4 and b'show_model' in blob

    # XHTML page through the page server: title, image resource, form controls
    s = page(S + 'page.xhtml')
    assert s['title'] == 'XHTML Page', s['title']
    iid, src, w, h = s['images'][0]
    assert src.endswith('dot.png?w=64&h=40&s=60') and (w, h) == (64, 40)
    assert png.size(s['resources'][str(iid)]) == (64, 40)
    assert (5, 'name', 'visitor') in s['controls'] and (36, 'token', 'x1') in s['controls']
    assert S + 'page2.xhtml' in s['links']

    # XHTML form post: the values the client sends reach the site
    s = page(S + 'echo.xhtml', method='1', referer=S + 'page.xhtml',
             **{'f.name': 'bob', 'f.color': 'red', 'f.agree': 'yes', 'f.clientAction': '7.click'})
    assert 'name = bob' in s['text'] and 'color = red' in s['text'] and 'Method: POST' in s['text']

    # WML form: postfields $(var) filled from the page's controls and the changed state s.<id>
    s = page(S + 'form.wml')
    assert s['title'] == 'Form'
    s = page(S + 'echo', method='1', referer=S + 'form.wml',
             **{'f.name': '$(name)', 'f.color': '$(color)', 'f.agree': '$(agree)', 's.2': 'alice', 's.3': '2',
                's.4': '0'})
    assert 'name = alice' in s['text'] and 'color = blue' in s['text'] and 'agree = yes' in s['text'], s['text']

    # site cookies kept per client, delck forgets them
    page(S + 'cookie')
    assert 'Cookie: visits=1' in page(S + 'cookie/show')['text']
    assert 'Cleared 1 cookies of this client.' in command(command='delck')['text']
    assert 'Cookie: (none)' in page(S + 'cookie/show')['text']

    # bookmarks: upload, sync (pt=favoinfo), download (favorec)
    data = '\u7f51\u7ad9\u540d\u79f0|\u4e0a\u7ea7\u76ee\u5f55|URL`News||`Home|News|%sindex.wml`' % S
    assert 'Uploaded 2 bookmarks:' in command(command='uploadFavo', favoData=data)['text']
    assert ('pt', 'favoinfo') in command(command='sync_favo')['keys']
    assert command(command='downloadFavo')['keys'] == [('favorec', 'News||'),
                                                       ('favorec', 'Home|News|%sindex.wml' % S)]

    # image zoom
    for zoom, size in (('0', (48, 32)), ('1', (144, 96)), ('2', (240, 160)), ('99', (48, 32)),
                       ('999', (172, 114))):
        s = command(command='fullimg', url=S + 'img/dot.png', zoom=zoom, w='176')
        assert s['images'][0][2:] == size and png.size(list(s['resources'].values())[0]) == size, (zoom, s)

    # Netdisk
    s = command(command='saveto', page_url=S + 'index.wml', link_url=S + 'form.wml')
    assert S + 'form.wml' in s['text'] and 'Items on the Netdisk: 1' in s['text']

    # download and missing pages
    assert page(S + 'download/sample.jar')['keys'] == [('download_prompt', 'prompt')]
    assert page(S + 'nothing.wml')['title'].startswith('404')

    # gateway forwards to X-Online-Host
    r, b = call('http://127.0.0.1:%d/echo?q=1' % GW, b'a=2', {'X-Online-Host': '127.0.0.1:%d' % SITE,
                                                             'Content-Type': 'application/x-www-form-urlencoded'})
    assert b'(query) q = 1' in b and b'a = 2' in b
    log = [json.loads(l) for l in call(S + '_log')[1].decode().splitlines()]
    assert log[-1]['path'] == '/echo?q=1' and log[-1]['headers']['Host'] == '127.0.0.1:%d' % SITE
    log = [json.loads(l) for l in call(PS + '_log')[1].decode().splitlines()]
    assert any('f.name=bob' in e['body'] for e in log)
    print('selftest ok')


if __name__ == '__main__':
    main()
