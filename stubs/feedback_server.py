#!/usr/bin/env python3
"""Stand-in for PullBack's feedback API, for tests and local runs; not the real service.

POST /api/feedback takes {"type": "bug" | "feature", "data": {...}}. A bug needs a non-blank
"what", a feature a non-blank "description"; anything else is refused with 400 and
{"error": "..."}. Each accepted item is appended to a JSON-lines file and answered with
{"ticket": "PB-0001"}, numbered from the items already stored.

Usage: python3 stubs/feedback_server.py [--port N] [--store FILE]
Listens on 127.0.0.1 only; with --port 0 it picks a free port. Its first line on stdout is
"listening on http://127.0.0.1:PORT".
"""
import argparse
import json
import os
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

REQUIRED = {"bug": "what", "feature": "description"}


class FeedbackStore:
    def __init__(self, path):
        self.path = path
        self.lock = threading.Lock()

    def add(self, kind, data):
        with self.lock:
            count = 0
            if os.path.exists(self.path):
                with open(self.path, encoding="utf-8") as f:
                    count = sum(1 for line in f if line.strip())
            ticket = "PB-%04d" % (count + 1)
            item = {
                "ticket": ticket,
                "type": kind,
                "data": data,
                "received": datetime.now(timezone.utc).isoformat(),
            }
            with open(self.path, "a", encoding="utf-8") as f:
                f.write(json.dumps(item) + "\n")
            return ticket


def validate(body):
    """Returns the error text for a payload the API refuses, else None."""
    if not isinstance(body, dict):
        return "body must be a JSON object"
    kind = body.get("type")
    if kind not in REQUIRED:
        return "type must be bug or feature"
    data = body.get("data")
    if not isinstance(data, dict):
        return "data must be an object"
    field = REQUIRED[kind]
    value = data.get(field)
    if not isinstance(value, str) or not value.strip():
        return "%s is required" % field
    return None


def make_handler(store):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            if self.path.split("?")[0] != "/api/feedback":
                return self.answer(404, {"error": "not found"})
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length).decode("utf-8"))
            except (ValueError, UnicodeDecodeError):
                return self.answer(400, {"error": "body is not valid JSON"})
            error = validate(body)
            if error:
                return self.answer(400, {"error": error})
            self.answer(200, {"ticket": store.add(body["type"], body["data"])})

        def answer(self, status, payload):
            raw = json.dumps(payload).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--store", default="feedback.jsonl")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(FeedbackStore(args.store)))
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
