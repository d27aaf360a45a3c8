"""Starts the stand-ins for the browser's outside servers, all on 127.0.0.1:
  web site      (website.py)    default port 18080
  page server   (pageserver.py) default port 18081
  WAP gateway   (gateway.py)    default port 18082
Usage: python3 stubs/servers.py [--site PORT] [--page PORT] [--gateway PORT]
       (or the three ports as plain arguments, in that order)
Runs in the foreground until killed; prints one line when ready.
The MIDlet gets them as JAD attributes: PageServer=http://127.0.0.1:<page>/, Gateway=127.0.0.1:<gateway>.
"""
import argparse
import os
import sys
import time

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

from common import serve  # noqa: E402
from gateway import GatewayHandler  # noqa: E402
from pageserver import PageServerHandler  # noqa: E402
from website import SiteHandler  # noqa: E402


def main():
    ap = argparse.ArgumentParser(description='stand-in servers')
    ap.add_argument('ports', nargs='*', type=int, help='site, page server and gateway ports')
    ap.add_argument('--site', type=int)
    ap.add_argument('--page', type=int)
    ap.add_argument('--gateway', type=int)
    a = ap.parse_args()
    pos = a.ports + [None] * 3
    site = a.site or pos[0] or 18080
    page = a.page or pos[1] or 18081
    gateway = a.gateway or pos[2] or 18082
    PageServerHandler.site_url = 'http://127.0.0.1:%d/' % site
    for handler, port in ((SiteHandler, site), (PageServerHandler, page), (GatewayHandler, gateway)):
        serve(handler, port)
    print('stubs ready: site http://127.0.0.1:%d/ page-server http://127.0.0.1:%d/ gateway 127.0.0.1:%d'
          % (site, page, gateway), flush=True)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
