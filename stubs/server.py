#!/usr/bin/env python3
"""Working replacement of the Depo server (the real one cannot be had here), for tests and local tries.

Serves the calls that net/Api.kt makes, on loopback, keeping everything in memory:
    python3 stubs/server.py PORT [VERSION_CODE VERSION_NAME URL]
The optional app version is announced in GET /status (the app shows an update banner when it is newer).
Bodies are the net/ classes as they serialize; errors are {"error": "..."}; bearer tokens are per device session.
Every change writes an audit row.
"""
import hashlib, json, re, secrets, sys, threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
S = {"company": "", "branches": [], "users": [], "sessions": {}, "invites": {}, "audit": [], "app": None}


class Fail(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code


def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def pw_hash(p):
    return hashlib.sha256(p.encode()).hexdigest()


def audit(user, action, detail=""):
    S["audit"].append({"id": len(S["audit"]) + 1, "at": now(), "user": user and user["username"],
                       "action": action, "detail": detail})


def user_json(u):
    b = next((b for b in S["branches"] if b["id"] == u["branchId"]), None)
    return {"id": u["id"], "name": u["name"], "username": u["username"], "role": u["role"],
            "branchId": u["branchId"], "branchName": b and b["name"], "active": u["active"],
            "mustChange": u["mustChange"], "lastLogin": u["lastLogin"],
            "activeSessions": sum(1 for s in S["sessions"].values() if s["user"] == u["id"]),
            "invitePending": any(i["user"] == u["id"] for i in S["invites"].values())}


def find_user(uid):
    u = next((u for u in S["users"] if u["id"] == uid), None)
    if not u:
        raise Fail(404, "Kullanıcı bulunamadı")
    return u


def sign_in(u, device):
    token = secrets.token_hex(24)
    S["sessions"][token] = {"user": u["id"], "device": device}
    u["lastLogin"] = now()
    return {"token": token, "user": user_json(u), "company": S["company"]}


def need(body, *keys):
    for k in keys:
        if not str(body.get(k) or "").strip():
            raise Fail(400, f"Eksik alan: {k}")


def new_user(body, role_default=None):
    need(body, "name", "username")
    if any(u["username"].lower() == body["username"].lower() for u in S["users"]):
        raise Fail(409, "Bu kullanıcı adı alınmış")
    u = {"id": len(S["users"]) + 1, "name": body["name"].strip(), "username": body["username"].strip(),
         "role": body.get("role") or role_default, "branchId": body.get("branchId"), "active": True,
         "mustChange": False, "lastLogin": None, "pw": None}
    S["users"].append(u)
    return u


def route(method, path, query, body, token, host):
    """Returns (status, reply) for one call; raises Fail for errors."""
    if method == "GET" and path == "/status":
        return {"ok": True, "needsSetup": not S["users"], "company": S["company"], "version": "1", "app": S["app"]}
    if method == "POST" and path == "/setup":
        if S["users"]:
            raise Fail(409, "Kurulum zaten yapılmış")
        need(body, "company", "branch", "series", "name", "username", "password")
        S["company"] = body["company"]
        S["branches"].append({"id": 1, "name": body["branch"], "series": body["series"], "active": True})
        u = new_user(dict(body, role="admin", branchId=1))
        u["pw"] = pw_hash(body["password"])
        audit(u, "setup", S["company"])
        return sign_in(u, body.get("device", ""))
    if method == "POST" and path == "/auth/login":
        u = next((u for u in S["users"] if u["username"].lower() == str(body.get("username", "")).lower()), None)
        if not u or u["pw"] != pw_hash(str(body.get("password", ""))):
            raise Fail(401, "Kullanıcı adı ya da şifre yanlış")
        if not u["active"]:
            raise Fail(403, "Bu kullanıcı pasif")
        audit(u, "login", body.get("device", ""))
        return sign_in(u, body.get("device", ""))
    m = re.fullmatch(r"/invites/(\w+)", path)
    if m:
        inv = S["invites"].get(m.group(1))
        if not inv or inv["expires"] < datetime.now():
            raise Fail(404, "Davet geçersiz ya da süresi dolmuş")
        u = find_user(inv["user"])
        if method == "GET":
            return {"name": u["name"], "username": u["username"], "company": S["company"], "reset": inv["reset"]}
        need(body, "password")
        u["pw"], u["mustChange"] = pw_hash(body["password"]), False
        del S["invites"][m.group(1)]
        audit(u, "invite.accept")
        return sign_in(u, body.get("device", ""))

    # Everything below needs a live session.
    sess = S["sessions"].get(token or "")
    if not sess:
        raise Fail(401, "Oturum kapalı, yeniden giriş yap")
    me = find_user(sess["user"])
    if not me["active"]:
        raise Fail(401, "Bu kullanıcı pasif")
    if method == "POST" and path == "/auth/logout":
        del S["sessions"][token]
        return {"ok": True}
    if method == "GET" and path == "/me":
        return {"user": user_json(me), "company": S["company"], "branches": S["branches"]}
    if method == "POST" and path == "/me/password":
        if me["pw"] != pw_hash(str(body.get("old", ""))):
            raise Fail(400, "Eski şifre yanlış")
        need(body, "new")
        me["pw"], me["mustChange"] = pw_hash(body["new"]), False
        audit(me, "password")
        return user_json(me)

    if me["role"] != "admin":
        raise Fail(403, "Bu işlem için yönetici olmalısın")
    if path == "/users":
        if method == "GET":
            return [user_json(u) for u in S["users"]]
        u = new_user(body, "sales")
        if body.get("password"):
            u["pw"], u["mustChange"] = pw_hash(body["password"]), True
        audit(me, "user.add", u["username"])
        return user_json(u)
    m = re.fullmatch(r"/users/(\d+)(/[\w-]+)?", path)
    if m and method == "POST":
        u, what = find_user(int(m.group(1))), m.group(2)
        if what is None:
            for k in ("name", "role", "branchId", "active"):
                if body.get(k) is not None:
                    u[k] = body[k]
            if u["active"] is False:
                S["sessions"] = {t: s for t, s in S["sessions"].items() if s["user"] != u["id"]}
            audit(me, "user.edit", u["username"])
            return user_json(u)
        if what == "/reset-password":
            need(body, "password")
            u["pw"], u["mustChange"] = pw_hash(body["password"]), True
            audit(me, "user.reset", u["username"])
            return {"ok": True}
        if what == "/invite":
            code = secrets.token_hex(8)
            expires = datetime.now() + timedelta(days=7)
            S["invites"] = {c: i for c, i in S["invites"].items() if i["user"] != u["id"]}
            S["invites"][code] = {"user": u["id"], "expires": expires, "reset": u["pw"] is not None}
            audit(me, "user.invite", u["username"])
            return {"url": f"http://{host}/davet/{code}", "expiresAt": expires.strftime("%Y-%m-%d %H:%M")}
        if what == "/logout-all":
            S["sessions"] = {t: s for t, s in S["sessions"].items() if s["user"] != u["id"]}
            audit(me, "user.logout-all", u["username"])
            return {"ok": True}
    m = re.fullmatch(r"/branches(?:/(\d+))?", path)
    if m and method in ("POST", "PUT"):
        need(body, "name", "series")
        if method == "POST":
            b = {"id": max([b["id"] for b in S["branches"]] + [0]) + 1}
            S["branches"].append(b)
        else:
            b = next((b for b in S["branches"] if b["id"] == int(m.group(1) or 0)), None)
            if not b:
                raise Fail(404, "Şube bulunamadı")
        b.update(name=body["name"], series=body["series"], active=body.get("active", True))
        audit(me, "branch.save", b["name"])
        return S["branches"]
    if method == "PUT" and path == "/settings":
        need(body, "company")
        S["company"] = body["company"]
        audit(me, "settings", S["company"])
        return {"ok": True}
    if method == "GET" and path == "/audit":
        before = int(query.get("before", 0) or 0)
        rows = [r for r in reversed(S["audit"]) if not before or r["id"] < before]
        return rows[:50]
    raise Fail(404, "Bulunamadı")


class Handler(BaseHTTPRequestHandler):
    def serve(self, method):
        path, _, qs = self.path.partition("?")
        query = dict(p.split("=", 1) for p in qs.split("&") if "=" in p)
        auth = self.headers.get("Authorization", "")
        n = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(n) or b"{}") if n else {}
            with lock:
                code, reply = 200, route(method, path, query, body, auth[7:] if auth.startswith("Bearer ") else None,
                                         self.headers.get("Host", ""))
        except Fail as e:
            code, reply = e.code, {"error": str(e)}
        except (ValueError, KeyError, TypeError) as e:
            code, reply = 400, {"error": f"Geçersiz istek: {e}"}
        data = json.dumps(reply, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self): self.serve("GET")
    def do_POST(self): self.serve("POST")
    def do_PUT(self): self.serve("PUT")
    def log_message(self, *a): pass


if __name__ == "__main__":
    if len(sys.argv) >= 5:
        S["app"] = {"versionCode": int(sys.argv[2]), "versionName": sys.argv[3], "url": sys.argv[4]}
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("listening", srv.server_address[1], flush=True)
    srv.serve_forever()
