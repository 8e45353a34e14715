#!/usr/bin/env python3
"""Stand-in for the site learnhub.example, which can't be had here: it answers the app's two calls.

GET /app-version.txt serves DIR/app-version.txt, a file that its user sets (404 while there is none).
POST /wp-json/a24-app/v1/track appends the form's device_id and app_version, tab-separated, to
DIR/track.log and answers 200 with JSON. Every request is logged to DIR/access.log.
It listens over HTTPS on 127.0.0.1:PORT (443 by default) with DIR/cert.pem and DIR/key.pem, a
self-signed certificate for learnhub.example, which the build makes (mvn generate-test-resources
writes them to target/stub).

Usage: python3 stubs/learnhub_site.py DIR [PORT]
"""
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

ROOT = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 443


class Site(BaseHTTPRequestHandler):
    def answer(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = os.path.join(ROOT, "app-version.txt")
        if self.path != "/app-version.txt" or not os.path.isfile(path):
            return self.answer(404, "text/plain", b"not found")
        with open(path, "rb") as version:
            self.answer(200, "text/plain; charset=utf-8", version.read())

    def do_POST(self):
        if self.path != "/wp-json/a24-app/v1/track":
            return self.answer(404, "application/json", b'{"success": false}')
        length = int(self.headers.get("Content-Length", 0))
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        launch = [form.get(name, [""])[0] for name in ("device_id", "app_version")]
        with open(os.path.join(ROOT, "track.log"), "a", encoding="utf-8") as track:
            track.write("\t".join(launch) + "\n")
        self.answer(200, "application/json", json.dumps({"success": True}).encode())

    def log_message(self, format, *args):
        with open(os.path.join(ROOT, "access.log"), "a", encoding="utf-8") as log:
            log.write(format % args + "\n")


server = ThreadingHTTPServer(("127.0.0.1", PORT), Site)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(ROOT, "cert.pem"), os.path.join(ROOT, "key.pem"))
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
