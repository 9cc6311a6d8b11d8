"""Stand-in for the parent gateway (sign-in and billing service) that the app reaches at
BuildConfig.CLOUD_BACKEND_URL. It is not the real service: it speaks HttpsCloudTransport's routes
over HTTPS on this machine so that the app's cloud code runs in the tests, keeps everything in
memory, writes each emailed code to its log instead of sending mail, and always answers as for an
account without a subscription: entitlement fails with NO_ACTIVE_SUBSCRIPTION and Google Play
purchases are never verified or restored. It holds no lease signing key and does not check the
device signatures (the Python standard library has no Ed25519).

Usage: python3 gateway.py BUILD_DIR  (BUILD_DIR holds cert.pem and key.pem; started by
start-gateway.sh, which writes the hosts file that points the gateway host at this server)."""
import hashlib
import json
import os
import secrets
import socket
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "parent-gateway.example"
lock = threading.Lock()
challenges = {}  # email challenge id -> (email, code)
parents = {}  # parent session token -> email
accounts = {}  # email -> {"generation": int, "created": str}
device_challenges = {}  # challenge id -> (owner, key hash, purpose, generation)
devices = {}  # device session token -> (owner, key hash, generation)


def owner_of(email):
    return hashlib.sha256(email.encode()).hexdigest()


def log(text):
    print(text, flush=True)


class Failure(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def do_DELETE(self):
        self.answer("DELETE")

    def answer(self, method):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}")
            credential = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
            with lock:
                status, reply = 200, route(method, self.path, credential, body)
        except Failure as failure:
            status, reply = failure.status, {"error": failure.code}
        except (KeyError, TypeError, ValueError):
            status, reply = 400, {"error": "INVALID_REQUEST"}
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def parent(credential):
    if credential not in parents:
        raise Failure(401, "PARENT_SESSION_EXPIRED")
    email = parents[credential]
    return email, owner_of(email), accounts[email]


def device_challenge(owner, public_key, purpose, generation):
    challenge_id = secrets.token_hex(16)
    key_hash = hashlib.sha256(public_key.encode()).hexdigest()
    device_challenges[challenge_id] = (owner, key_hash, purpose, generation)
    message = {"v": 1, "issuer": "childcare-device-lease-v1", "challengeId": challenge_id, "owner": owner,
               "keyHash": key_hash, "purpose": purpose, "generation": generation, "nonce": secrets.token_hex(32)}
    return {"challengeId": challenge_id, "message": json.dumps(message), "validForMillis": 30000}


def answered_challenge(body, purpose):
    challenge = device_challenges.pop(body["challengeId"], None)
    if challenge is None or challenge[2] != purpose or not body["signature"]:
        raise Failure(403, "INVALID_DEVICE_CHALLENGE")
    return challenge


def route(method, path, credential, body):
    if (method, path) == ("POST", "/v1/auth/email/request"):
        email = body["email"]
        challenge_id, code = secrets.token_hex(16), "%06d" % secrets.randbelow(1000000)
        challenges[challenge_id] = (email, code)
        log("EMAIL CODE %s %s" % (email, code))
        return {"challengeId": challenge_id, "retryAfterSeconds": 60}
    if (method, path) == ("POST", "/v1/auth/email/verify"):
        email, code = challenges.get(body["challengeId"], (None, None))
        if code is None or body["code"] != code:
            raise Failure(400, "INVALID_EMAIL_CODE")
        del challenges[body["challengeId"]]
        accounts.setdefault(email, {"generation": 0})
        token = secrets.token_urlsafe(32)
        parents[token] = email
        return {"sessionToken": token, "expiresInSeconds": 3600}
    if (method, path) == ("POST", "/v1/auth/reviewer/login"):
        raise Failure(403, "REVIEWER_ACCESS_DENIED")
    if path in ("/v1/device/runtime/challenge", "/v1/device/runtime/entitlement"):
        if credential not in devices:
            raise Failure(401, "DEVICE_REPLACED_OR_NOT_ACTIVE")
        owner, key_hash, generation = devices[credential]
        if path.endswith("challenge"):
            return device_challenge(owner, body["publicKey"], "entitlement", generation)
        answered_challenge(body, "entitlement")
        raise Failure(403, "NO_ACTIVE_SUBSCRIPTION")
    email, owner, account = parent(credential)
    if (method, path) == ("GET", "/v1/account"):
        return {"obfuscatedAccountId": owner, "accessKind": "PARENT"}
    if (method, path) == ("GET", "/v1/account/export"):
        active = [{"activeDeviceKeyHash": key_hash, "generation": generation}
                  for owner_id, key_hash, generation in devices.values() if owner_id == owner]
        return {"email": email, "obfuscatedAccountId": owner, "devices": active, "subscriptions": []}
    if (method, path) == ("DELETE", "/v1/account"):
        if body["confirmation"] != "DELETE":
            raise Failure(400, "INVALID_REQUEST")
        del accounts[email]
        for token in [t for t, e in parents.items() if e == email]:
            del parents[token]
        for token in [t for t, d in devices.items() if d[0] == owner]:
            del devices[token]
        return {"deleted": True}
    if (method, path) == ("GET", "/v1/device"):
        return {"generation": account["generation"]}
    if (method, path) == ("POST", "/v1/device/challenge"):
        return device_challenge(owner, body["publicKey"], "activate", account["generation"])
    if (method, path) == ("POST", "/v1/device/activate"):
        challenge_owner, key_hash, _, generation = answered_challenge(body, "activate")
        if challenge_owner != owner or generation != account["generation"]:
            raise Failure(409, "DEVICE_REPLACED_OR_NOT_ACTIVE")
        account["generation"] = generation + 1
        for token in [t for t, v in devices.items() if v[0] == owner]:
            del devices[token]
        session = secrets.token_urlsafe(32)
        devices[session] = (owner, key_hash, generation + 1)
        return {"deviceSession": session, "activeDeviceKeyHash": key_hash, "generation": generation + 1}
    if (method, path) in (("POST", "/v1/billing/google-play/verify"), ("POST", "/v1/billing/google-play/restore")):
        raise Failure(402, "PURCHASE_NOT_VERIFIED")
    if (method, path) == ("POST", "/v1/auth/logout"):
        del parents[credential]
        return {"loggedOut": True}
    raise Failure(404, "NOT_FOUND")


if __name__ == "__main__":
    build = sys.argv[1]
    server = ThreadingHTTPServer(("localhost", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(build, "cert.pem"), os.path.join(build, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    # The JVM's jdk.net.hosts.file reads this: the gateway host resolves to the address bound above.
    with open(os.path.join(build, "hosts"), "w") as hosts:
        hosts.write("%s %s localhost %s\n" % (server.server_address[0], HOST, socket.gethostname()))
    log("parent gateway stand-in listening for https://%s" % HOST)
    server.serve_forever()
