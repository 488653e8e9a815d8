#!/usr/bin/env python3
"""Stand-in for the shop's G QRIS server, which can't be had here (not the real server).

It answers only the two calls that BridgeApiClient makes, POST /api/v1/devices/register and
POST /api/v1/payments, keeps devices and payments in memory, and prints one line a request.
Start it with: python3 stubs/gqris_server.py --api-key KEY [--port 3213]
"""
import argparse
import json
import secrets
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, line):
        print(line, flush=True)
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def refuse(self, code, reason):
        self.answer(code, {"error": reason}, f"refused {self.path} [{code}]: {reason}")

    def do_POST(self):
        route = {"/api/v1/devices/register": self.register, "/api/v1/payments": self.payment}.get(self.path)
        if route is None:
            return self.refuse(404, "unknown path")
        if self.headers.get("X-Api-Key") != self.server.api_key:
            return self.refuse(401, "wrong or missing X-Api-Key")
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return self.refuse(400, "body is not a JSON object")
        route(body)

    def register(self, body):
        token = secrets.token_urlsafe(24)
        self.server.devices[token] = body
        name, uid = body.get("name", ""), body.get("device_uid", "")
        self.answer(201, {"token": token, "name": name, "device_uid": uid},
                    f"device registered: {name} ({uid})")

    def payment(self, body):
        auth = self.headers.get("Authorization")
        if auth is not None and (not auth.startswith("Bearer ") or auth[7:] not in self.server.devices):
            return self.refuse(401, "unknown device token")
        amount, key = body.get("amount"), body.get("idempotency_key")
        if not body.get("event_id") or not key or type(amount) is not int or amount <= 0:
            return self.refuse(422, "event_id, idempotency_key and a positive amount are required")
        payments = self.server.payments
        if key in payments:
            return self.answer(200, {"id": payments[key]["id"], "duplicate": True},
                               f"duplicate payment ignored: {key}")
        payments[key] = dict(body, id=len(payments) + 1)
        self.answer(201, {"id": payments[key]["id"], "duplicate": False},
                    f"payment recorded: Rp {amount} from {body.get('source_app')} ({key})")

    def log_message(self, *args):
        pass  # answer() prints its own line for each request


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--api-key", required=True, help="the API key that the app must send")
    parser.add_argument("--port", type=int, default=3213)
    args = parser.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    server.api_key, server.devices, server.payments = args.api_key, {}, {}
    print(f"G QRIS stand-in listening on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
