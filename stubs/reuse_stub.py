#!/usr/bin/env python3
# Stand-in replacement for the ReUse API server (https://reuse-api.example/api/reuse/...) and a
# plain stand-in for the translation service (https://api.mymemory.translated.net/get), for local
# runs and tests. Serves only the calls network/AuthService.kt and l10n/ListingTranslator.kt make.
# State lives in memory only. Start it with stubs/start.sh.
# Usage: reuse_stub.py CERT.pem KEY.pem [PORT] [HOST]
import hashlib, json, secrets, ssl, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

QUESTIONS = {  # keys as the app uses them (it shows t("sq.<key>"))
    "car": "Wie hieß dein erstes Auto / Fahrzeug?",
    "dog": "Wie hieß dein erstes Haustier?",
    "friend": "Wie hieß dein bester Schulfreund?",
    "school": "Wie hieß deine Grundschule?",
    "game": "Was war dein Lieblingsspiel als Kind?",
}
COUNTRIES = [  # folder names of model/CountryFolderMap.kt
    "Germany", "Switzerland", "Austria", "France", "United States", "United Kingdom", "Canada",
    "Italy", "Spain", "Netherlands", "Poland", "Belgium", "Portugal", "Ireland", "Sweden", "Norway",
    "Denmark", "Finland", "Greece", "Czech Republic", "Czechia", "Hungary", "Romania", "Japan",
    "Australia", "New Zealand", "Mexico", "Brazil", "India", "China", "South Korea", "Turkey",
    "Liechtenstein", "Luxembourg", "Other",
]
MIN_USERNAME, MIN_PASSWORD = 3, 6

accounts = {}    # lower-case username -> account
listings = {}    # listing id -> listing as saved (+ savedAt)
challenges = {}  # token -> {"user": key, "number": n}
lock = threading.Lock()
ROUTES = {}


class Fail(Exception):
    def __init__(self, error, status=400, **extra):
        self.status = status
        self.body = {"ok": False, "error": error, **{k: v for k, v in extra.items() if v}}


def route(method, path):
    def register(fn):
        ROUTES[(method, "/api/reuse/" + path if path != "/get" else path)] = fn
        return fn
    return register


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def text(b, key):
    return str(b.get(key) or "").strip()


def digest(salt, value):
    return hashlib.sha256((salt + value).encode()).hexdigest()


def answer_hash(a, answer):
    return digest(a["salt"], answer.strip().lower())


def account(name):
    a = accounts.get(str(name or "").strip().lower())
    if not a:
        raise Fail("user_not_found", 404)
    return a


def authed(b):
    a = account(b.get("username"))
    if digest(a["salt"], str(b.get("password") or "")) != a["pw"]:
        raise Fail("wrong_password", 401)
    return a


def from_recovery_device(a, b):
    dev = a["device"]
    if not dev or dev["hardwareId"] != text(b, "hardwareId"):
        raise Fail("device_not_permitted", 403, recoverDeviceName=dev and dev["deviceName"])


def set_password(a, b):
    pw = str(b.get("newPassword") or "")
    if len(pw) < MIN_PASSWORD:
        raise Fail("password_too_short")
    if pw != str(b.get("newPasswordConfirm") or ""):
        raise Fail("password_mismatch")
    a["pw"] = digest(a["salt"], pw)


def user_json(a):
    u = {k: a[k] for k in ("username", "mail", "country", "city", "region", "createdAt",
                           "securityQuestionKey", "language", "accountType", "avgResponseMinutes")}
    stars = [r["stars"] for r in a["ratings"]]
    u.update(hasRecoveryDevice=bool(a["device"]), followerCount=len(a["followers"] & accounts.keys()),
             rating=round(sum(stars) / len(stars), 2) if stars else 0.0, reviewCount=len(stars))
    if a["device"]:
        u["recoverDeviceName"] = a["device"]["deviceName"]
    return {k: v for k, v in u.items() if v is not None}


def profile_json(a):
    p = user_json(a)
    for k in ("mail", "hasRecoveryDevice", "recoverDeviceName", "securityQuestionKey"):
        p.pop(k, None)
    p["bewertungen"] = a["ratings"]
    p["listingCount"] = sum(1 for l in listings.values() if seller(l).lower() == a["key"])
    return {"ok": True, "profile": p}


def login_reply(a):
    return {"ok": True, "user": user_json(a), "askRecoverDevice": not a["device"]}


def seller(l):
    return text(l, "sellerUsername") or text(l, "seller")


# ---- account
@route("GET", "check-username")
def check_username(q):
    name = text(q, "username")
    if len(name) < MIN_USERNAME:
        return {"available": False, "reason": "too_short"}
    if name.lower() in accounts:
        return {"available": False, "reason": "taken"}
    return {"available": True, "reason": "ok"}


@route("GET", "countries")
def countries(q):
    return {"countries": COUNTRIES}


@route("GET", "security-questions")
def security_questions(q):
    return {"questions": [{"key": k, "text": t} for k, t in QUESTIONS.items()]}


@route("POST", "register")
def register(b):
    name, mail, pw = text(b, "username"), text(b, "mail"), str(b.get("password") or "")
    if not mail or not text(b, "country") or not text(b, "securityAnswer"):
        raise Fail("missing_fields")
    if len(name) < MIN_USERNAME:
        raise Fail("username_too_short")
    if len(pw) < MIN_PASSWORD:
        raise Fail("password_too_short")
    if text(b, "securityQuestionKey") not in QUESTIONS:
        raise Fail("invalid_security_question")
    if name.lower() in accounts:
        raise Fail("username_taken", 409)
    if any(x["mail"].lower() == mail.lower() for x in accounts.values()):
        raise Fail("mail_taken", 409)
    salt = secrets.token_hex(8)
    a = {"key": name.lower(), "username": name, "mail": mail, "country": text(b, "country"),
         "city": text(b, "city"), "region": text(b, "region"), "createdAt": now(),
         "securityQuestionKey": text(b, "securityQuestionKey"), "language": text(b, "language") or None,
         "accountType": "private", "avgResponseMinutes": None, "salt": salt,
         "pw": digest(salt, pw), "device": None, "ratings": [], "followers": set()}
    a["answer"] = answer_hash(a, text(b, "securityAnswer"))
    accounts[a["key"]] = a
    return login_reply(a)


@route("POST", "login")
def login(b):
    return login_reply(authed(b))


@route("POST", "recover-device/set")
def recover_device_set(b):
    a = authed(b)
    if not text(b, "hardwareId"):
        raise Fail("missing_fields")
    a["device"] = {"hardwareId": text(b, "hardwareId"),
                   "deviceName": text(b, "deviceName") or text(b, "deviceModel") or "Device"}
    return {"ok": True, "user": user_json(a)}


@route("POST", "account/delete")
def account_delete(b):
    a = authed(b)
    if a["device"]:
        from_recovery_device(a, b)
    del accounts[a["key"]]
    return {"ok": True}


@route("POST", "account/type")
def account_type(b):
    a = authed(b)
    if b.get("accountType") not in ("private", "business"):
        raise Fail("invalid_account_type")
    a["accountType"] = b["accountType"]
    return {"ok": True, "user": user_json(a)}


@route("POST", "security-question/unlock")
def security_unlock(b):
    from_recovery_device(authed(b), b)
    return {"ok": True}


@route("POST", "security-question/update")
def security_update(b):
    a = authed(b)
    from_recovery_device(a, b)
    if text(b, "securityQuestionKey") not in QUESTIONS or not text(b, "securityAnswer"):
        raise Fail("invalid_security_question")
    a["securityQuestionKey"] = text(b, "securityQuestionKey")
    a["answer"] = answer_hash(a, text(b, "securityAnswer"))
    return {"ok": True, "user": user_json(a)}


# ---- recovery
@route("POST", "recovery/lookup")
def recovery_lookup(b):
    query = text(b, "query").lower()
    a = accounts.get(query) or next((x for x in accounts.values() if x["mail"].lower() == query), None)
    if not query or not a:
        raise Fail("not_found", 404)
    local, _, domain = a["mail"].partition("@")
    acc = {"username": a["username"], "mailMasked": local[:1] + "***@" + domain,
           "hasRecoveryDevice": bool(a["device"]), "securityQuestionKey": a["securityQuestionKey"],
           "securityQuestionText": QUESTIONS[a["securityQuestionKey"]]}
    if a["device"]:
        acc["recoverDeviceName"] = a["device"]["deviceName"]
    return {"ok": True, "account": acc}


@route("POST", "recovery/security")
def recovery_security(b):
    a = account(b.get("username"))
    if answer_hash(a, text(b, "securityAnswer")) != a["answer"]:
        raise Fail("wrong_answer", 401)
    set_password(a, b)
    return {"ok": True}


@route("POST", "recovery/device/challenge")
def device_challenge(b):
    a = account(b.get("username"))
    if not a["device"]:
        raise Fail("no_recovery_device")
    rnd = secrets.SystemRandom()
    options = rnd.sample(range(10, 100), 3)
    token, number = secrets.token_urlsafe(16), options[0]
    rnd.shuffle(options)
    challenges[token] = {"user": a["key"], "number": number}
    # No push service: the person at the recovery device reads the number here.
    print(f"[recovery] device '{a['device']['deviceName']}': number for {a['username']} is {number}",
          flush=True)
    return {"ok": True, "token": token, "options": options, "recoverDeviceName": a["device"]["deviceName"]}


@route("POST", "recovery/device/verify")
def device_verify(b):
    ch = challenges.get(text(b, "token"))
    if not ch or ch["user"] not in accounts:
        raise Fail("invalid_token", 404)
    a = accounts[ch["user"]]
    from_recovery_device(a, b)
    if str(b.get("selectedNumber")) != str(ch["number"]):
        del challenges[text(b, "token")]
        raise Fail("wrong_number", 401)
    set_password(a, b)
    del challenges[text(b, "token")]
    return {"ok": True}


# ---- listings
def find_listing(q):
    l = listings.get(text(q, "id"))
    if not l or (text(q, "country") and text(q, "country") != l["country"]):
        raise Fail("not_found", 404)
    return l


@route("POST", "listing")
def listing_save(b):
    try:
        lid = str(uuid.UUID(text(b, "id")))
    except ValueError:
        raise Fail("invalid_id")
    owner = account(seller(b))
    old = listings.get(lid)
    if old and seller(old).lower() != owner["key"]:
        raise Fail("not_seller", 403)
    listings[lid] = dict(b, id=lid, country=text(b, "country") or "Other",
                         savedAt=old["savedAt"] if old else now())
    return {"ok": True, "id": lid}


@route("GET", "listings")
def listings_get(q):
    found = [l for l in listings.values() if not text(q, "country") or l["country"] == text(q, "country")]
    out = []
    for l in sorted(found, key=lambda l: l["savedAt"], reverse=True):
        images = [i for i in (l.get("imagesBase64") or [l.get("imageBase64")]) if i]
        short = {k: v for k, v in l.items() if k not in ("imageBase64", "imagesBase64")}
        out.append(dict(short, hasImage=bool(images or l.get("imageThumbBase64"))))
    return {"listings": out}


@route("POST", "listing/delete")
def listing_delete(b):
    l = find_listing(b)
    if not text(b, "sellerUsername") or text(b, "sellerUsername").lower() != seller(l).lower():
        raise Fail("not_seller", 403)
    del listings[l["id"]]
    return {"ok": True}


@route("GET", "listing/image")
def listing_image(q):
    l = find_listing(q)
    return {"imageBase64": l.get("imageBase64") or "", "imagesBase64": l.get("imagesBase64") or [],
            "imageThumbBase64": l.get("imageThumbBase64") or ""}


# ---- profile / rating
@route("GET", "user/profile")
def user_profile(q):
    return profile_json(account(q.get("username")))


@route("POST", "rating/add")
def rating_add(b):
    target, source = account(b.get("targetUsername")), account(b.get("fromUsername"))
    if target is source:
        raise Fail("cannot_rate_self")
    stars = float(b.get("stars") or 0)
    if not 0.5 <= stars <= 10:
        raise Fail("invalid_stars")
    target["ratings"].append({"stars": stars, "tag": text(b, "tag"), "text": text(b, "text"),
                              "fromUsername": source["username"],
                              "listingAsin": text(b, "listingAsin"), "createdAt": now()})
    return profile_json(target)


@route("POST", "follow")
def follow(b):
    target, source = account(b.get("targetUsername")), account(b.get("fromUsername"))
    if target is source:
        raise Fail("cannot_follow_self")
    target["followers"].add(source["key"])
    return profile_json(target)


@route("POST", "stats/response-time")
def response_time(b):
    a = account(b.get("username"))
    minutes = float(b.get("avgResponseMinutes"))
    if minutes < 0:
        raise Fail("invalid_value")
    a["avgResponseMinutes"] = minutes
    return {"ok": True}


# ---- translation stand-in (host api.mymemory.translated.net)
@route("GET", "/get")
def translate(q):
    target = text(q, "langpair").rpartition("|")[2] or "?"
    return {"responseData": {"translatedText": f"[{target}] {q['q']}" if q.get("q") else ""},
            "responseStatus": 200}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        url = urlsplit(self.path)
        status = 200
        try:
            if method == "POST":
                raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
                args = json.loads(raw or b"{}")
                if not isinstance(args, dict):
                    raise Fail("bad_request")
            else:
                args = {k: v[0] for k, v in parse_qs(url.query).items()}
            fn = ROUTES.get((method, url.path))
            if not fn:
                raise Fail("not_found", 404)
            with lock:
                out = fn(args)
        except Fail as f:
            status, out = f.status, f.body
        except (ValueError, TypeError):
            status, out = 400, {"ok": False, "error": "bad_request"}
        data = json.dumps(out, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    host = sys.argv[4] if len(sys.argv) > 4 else "127.0.0.1"
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    server = ThreadingHTTPServer((host, port), Handler)
    server.daemon_threads = True
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print(f"reuse stub listening on https://{host}:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
