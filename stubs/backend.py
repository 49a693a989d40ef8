#!/usr/bin/env python3
"""A stand-in for the app's backend, which can't be reached from here: the two endpoints that
utils/Connection posts to, routed by path. The app keeps Constant's HTTPS URLs and reaches this
server through the JVM's proxy settings (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT): it
answers each CONNECT and reads the calls through TLS with the certificate given, which the JVM is to
trust (-Djavax.net.ssl.trustStore).

Usage: python3 stubs/backend.py PORT CERT.pem KEY.pem
"""
import base64
import json
import ssl
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit

GAME_CODE = "7mtr"  # utils/Constant.GAME_CODE
devices = {}


class Handler(BaseHTTPRequestHandler):
    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        self.connection = tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.close_connection = False

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        path = urlsplit(self.path).path
        if path == "/external/app_device.php":
            answer = self.device(body)
        elif path == "/external/app-login.php":
            answer = self.login(body)
        else:
            self.send_error(404)
            return
        data = answer.encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def device(self, body):
        # register adds the device; devicetype, location and gapi set that field on it
        # (gapi sends its value as "location").
        record = devices.setdefault(body["deviceid"], {"deviceid": body["deviceid"]})
        action = body["action"]
        if action != "register":
            record[action] = body.get(action, body.get("location"))
        line = json.dumps(record)
        print(line, flush=True)
        return line

    def login(self, body):
        if body.get("code") != GAME_CODE:
            return "0"
        return json.dumps({key: base64.b64decode(body[key]).decode() for key in ("package", "usid", "paid", "devid")})

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(sys.argv[2], sys.argv[3])
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
