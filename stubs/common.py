"""Shared bits of the stand-in servers: a threaded HTTP server on 127.0.0.1 and a request log.

Every server keeps the requests it got; GET /_log answers them as JSON lines (text/plain),
GET /_log?clear=1 empties the log, so tests can check what the MIDlet sent.
"""
import json
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HOST = '127.0.0.1'


class RequestLog:
    def __init__(self, keep=300):
        self.keep = keep
        self.items = []
        self.lock = threading.Lock()

    def add(self, entry):
        with self.lock:
            self.items.append(entry)
            del self.items[:-self.keep]

    def text(self, clear=False):
        with self.lock:
            out = ''.join(json.dumps(e, ensure_ascii=False) + '\n' for e in self.items)
            if clear:
                self.items = []
        return out


class Handler(BaseHTTPRequestHandler):
    """Base handler: reads the body, logs the request, answers /_log; subclasses do handle()."""
    protocol_version = 'HTTP/1.0'
    server_version = 'Stub/1.0'
    log = None          # RequestLog, set per subclass

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self._run()

    def do_POST(self):
        self._run()

    def do_HEAD(self):
        self._run()

    def _run(self):
        n = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(n) if n > 0 else b''
        parts = urlsplit(self.path)
        self.route, self.query = parts.path, parts.query
        if self.route == '/_log' and self.command == 'GET' and self.own_log():
            clear = 'clear' in parse_qs(self.query)
            return self.answer(200, 'text/plain; charset=utf-8', self.log.text(clear).encode('utf-8'))
        self.log.add({'time': round(time.time(), 3), 'method': self.command, 'path': self.path,
                      'headers': dict(self.headers.items()),
                      'body': self.body.decode('utf-8', 'replace')})
        try:
            self.handle_request()
        except BrokenPipeError:
            pass

    def own_log(self):
        return True

    def answer(self, status, ctype, body, headers=(), reason=None):
        self.send_response(status, reason)
        if ctype:
            self.send_header('Content-Type', ctype)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Connection', 'close')
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)


def serve(handler, port):
    """Start a threaded server on 127.0.0.1:port in a daemon thread; returns the server."""
    srv = ThreadingHTTPServer((HOST, port), handler)
    srv.daemon_threads = True
    threading.Thread(target=srv.serve_forever, daemon=True).start()
    return srv
