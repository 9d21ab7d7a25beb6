#!/usr/bin/env python3
"""Stand-in for the vendor's TSL and download servers (not the real ones), on 127.0.0.1 only.

  python3 stubs/server.py PORT [ROOT]

GET /dop/webadmin/tsl/findById?id=X  ->  {"code":1,"data":<ROOT/tsl/X.json>}, or code 0 for an unknown id
GET /download/NAME                   ->  the file ROOT/download/NAME, or 404
ROOT defaults to this folder. Files are read on each request, so edits take effect at once.
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ROOT = sys.argv[2] if len(sys.argv) > 2 else os.path.dirname(os.path.abspath(__file__))


def read(*parts):
    path = os.path.join(ROOT, *parts)
    if not os.path.isfile(path):
        return None
    with open(path, 'rb') as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/dop/webadmin/tsl/findById':
            tsl_id = os.path.basename(parse_qs(url.query).get('id', [''])[0])
            tsl = read('tsl', tsl_id + '.json') if tsl_id else None
            reply = {'code': 1, 'data': json.loads(tsl)} if tsl else {'code': 0, 'msg': 'no TSL for id ' + tsl_id}
            self.send(200, json.dumps(reply, ensure_ascii=False).encode())
        elif url.path.startswith('/download/'):
            body = read('download', os.path.basename(url.path))
            self.send(200, body) if body is not None else self.send(404, b'not found')
        else:
            self.send(404, b'not found')

    def send(self, status, body):
        self.send_response(status)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
