#!/usr/bin/env python3
"""Stand-in for the licence server that checkCaptureMeKey (CommonKt.kt) posts to: it answers
every request with HTTP 403, so no key ever passes. Each request is appended to LOG (when given)
as one JSON line {"path": ..., "body": ...}.

Usage: licence_server.py PORT [LOG]   (PORT 0 takes a free port; the first line of stdout names
the address it listens on, always 127.0.0.1)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        try:
            body = json.loads(body)
        except ValueError:
            pass
        if len(sys.argv) > 2:
            with open(sys.argv[2], "a", encoding="utf-8") as log:
                log.write(json.dumps({"path": self.path, "body": body}, ensure_ascii=False) + "\n")
        answer = json.dumps({"error": "licence refused"}).encode()
        self.send_response(403)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)

    do_GET = do_POST

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
server.serve_forever()
