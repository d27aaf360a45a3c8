"""Stand-in for the operator WAP gateway of the "Monternet" network setting.

The MIDlet connects to http://<Gateway>/<path>?<query> with the header
X-Online-Host: <host[:port]> of the real target; this forwards the request (method, path,
query, body, headers) to that host and returns its answer as it is (redirects included).
A proxy-style absolute request line (GET http://host/path) is forwarded the same way.
GET /_log without X-Online-Host answers the requests it got (JSON lines).
"""
import http.client
from urllib.parse import urlsplit

from common import Handler, RequestLog

HOP = {'connection', 'keep-alive', 'proxy-connection', 'transfer-encoding', 'te', 'upgrade',
       'x-online-host', 'host', 'content-length', 'trailer', 'proxy-authorization'}


class GatewayHandler(Handler):
    log = RequestLog()

    def own_log(self):
        return not self.headers.get('X-Online-Host')

    def handle_request(self):
        host = (self.headers.get('X-Online-Host') or '').strip()
        path = self.path
        if self.path.startswith('http://'):
            parts = urlsplit(self.path)
            host = host or parts.netloc
            path = parts.path + ('?' + parts.query if parts.query else '')
        if not host:
            return self.answer(400, 'text/plain', b'gateway: no X-Online-Host header\n')
        headers = {k: v for k, v in self.headers.items() if k.lower() not in HOP}
        headers['Host'] = host
        name, _, port = host.partition(':')
        try:
            conn = http.client.HTTPConnection(name, int(port or 80), timeout=20)
            conn.request(self.command, path or '/', body=self.body if self.body or
                         self.command == 'POST' else None, headers=headers)
            resp = conn.getresponse()
            body = resp.read()
            conn.close()
        except Exception as e:
            return self.answer(502, 'text/plain', ('gateway: %s: %s\n' % (host, e)).encode())
        self.answer(resp.status, None, body, [(k, v) for k, v in resp.getheaders()
                                              if k.lower() not in HOP | {'server', 'date'}])
