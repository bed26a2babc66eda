#!/usr/bin/env python3
"""Stand-in for the ink-key server (the real one can't be had here): a small working HTTP server,
Python standard library only, serving every path of the app's InkKeyApi from memory.

Accounts (login, password, full name, token) start from personnel.json and live until the server
stops. Settings: --host, --port, --version-code, --version-name, --release-notes,
--registration on|off, --data.

    python3 stubs/inkkey_server.py --port 8765
"""
import argparse
import json
import secrets
import string
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

APK_PATH = "files/ink-key-update.apk"


class Store:
    def __init__(self, data):
        self.personnel = {p["id"]: p for p in data["personnel"]}
        self.accounts = {}  # login -> account
        self.tokens = {}  # token -> login
        for account in data.get("accounts", []):
            self.add_account(dict(account))

    def add_account(self, account):
        account["id"] = len(self.accounts) + 1
        self.accounts[account["login"]] = account
        return account

    def new_token(self, login):
        token = secrets.token_hex(16)
        self.tokens[token] = login
        return token

    def auth(self, account, password=None):
        body = {"access_token": self.new_token(account["login"]), "login": account["login"],
                "full_name": account["full_name"]}
        if password is not None:
            body["password"] = password
        return body

    def me(self, account):
        return {"id": account["id"], "login": account["login"], "full_name": account["full_name"],
                "personnel_number": account.get("personnel_number", ""), "has_site_account": True}


class ApiError(Exception):
    def __init__(self, code, detail):
        super().__init__(detail)
        self.code, self.detail = code, detail


def full_name(p):
    return " ".join(x for x in (p["last_name"], p["first_name"], p["patronymic"]) if x)


def digits(phone):
    return "".join(c for c in phone or "" if c.isdigit())[-10:]


def generate_password(length=10):
    alphabet = string.ascii_letters + string.digits
    return "".join(secrets.choice(alphabet) for _ in range(length))


def worker_checked(store, body):
    """The personnel record of worker_id, once its personnel number or phone matches."""
    worker = store.personnel.get(body.get("worker_id"))
    if worker is None:
        raise ApiError(404, "Сотрудник не найден")
    if any(a.get("worker_id") == worker["id"] for a in store.accounts.values()):
        raise ApiError(409, "Сотрудник уже зарегистрирован")
    number, phone = body.get("personnel_number"), body.get("phone")
    if number:
        if number.strip() != worker["personnel_number"]:
            raise ApiError(400, "Табельный номер не совпадает")
    elif phone:
        if not digits(phone) or digits(phone) != digits(worker["phone"]):
            raise ApiError(400, "Телефон не совпадает")
    else:
        raise ApiError(400, "Укажите табельный номер или телефон")
    return worker


def make_handler(store, settings):
    class Handler(BaseHTTPRequestHandler):
        def account(self):
            header = self.headers.get("Authorization", "")
            login = store.tokens.get(header.removeprefix("Bearer ").strip())
            if not header.startswith("Bearer ") or login is None:
                raise ApiError(401, "Требуется вход")
            return store.accounts[login]

        def body(self):
            length = int(self.headers.get("Content-Length") or 0)
            return json.loads(self.rfile.read(length) or b"{}")

        def send(self, code, payload, content_type="application/json; charset=utf-8"):
            data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def route(self, method):
            path = self.path.split("?")[0].lstrip("/")
            key = f"{method} {path}"
            if key == "GET api/public/ink-key-config":
                return {"registration_enabled": settings.registration == "on"}
            if key == "GET api/public/ink-key-app-update":
                host = f"{settings.host}:{self.server.server_address[1]}"
                return {"version_code": settings.version_code, "version_name": settings.version_name,
                        "apk_url": f"http://{host}/{APK_PATH}", "release_notes": settings.release_notes}
            if key == f"GET {APK_PATH}":
                return self.send(200, settings.apk, "application/vnd.android.package-archive")
            if key == "GET api/ink-key/me":
                return store.me(self.account())
            if key == "POST api/ink-key/login":
                body = self.body()
                account = store.accounts.get(body.get("login", ""))
                if account is None or account["password"] != body.get("password"):
                    raise ApiError(401, "Неверный логин или пароль")
                return store.auth(account)
            if key == "POST api/ink-key/password":
                account, body = self.account(), self.body()
                if body.get("current_password") != account["password"]:
                    raise ApiError(400, "Текущий пароль указан неверно")
                new = body.get("new_password") or ""
                if len(new) < 6 or new != body.get("new_password_confirm"):
                    raise ApiError(400, "Новый пароль короче 6 символов или не совпадает с подтверждением")
                account["password"] = new
                return store.me(account)
            if key == "POST api/ink-key/personnel/search":
                body = self.body()
                wanted = [body.get(k, "").strip().lower() for k in ("last_name", "first_name", "patronymic")]
                found = [p for p in store.personnel.values()
                         if p["last_name"].lower() == wanted[0] and p["first_name"].lower() == wanted[1]
                         and (not wanted[2] or p["patronymic"].lower() == wanted[2])]
                return {"candidates": [{"id": p["id"], "full_name": full_name(p), "department": p["department"],
                                        "position": p["position"]} for p in found]}
            if key == "POST api/ink-key/register/personnel/email-preview":
                worker = worker_checked(store, self.body())
                return {"worker_id": worker["id"], "email": worker["email"]}
            if key == "POST api/ink-key/register/from-personnel":
                body = self.body()
                worker = worker_checked(store, body)
                email = (body.get("email") or "").strip()
                if "@" not in email:
                    raise ApiError(400, "Укажите e-mail")
                password = generate_password()
                account = store.add_account({"login": f"worker{worker['id']}", "password": password,
                                             "full_name": full_name(worker), "email": email, "worker_id": worker["id"],
                                             "personnel_number": worker["personnel_number"]})
                return store.auth(account, password)
            if key == "POST api/ink-key/register":
                body = self.body()
                if not all(body.get(k) for k in ("login", "password", "full_name", "personnel_number")):
                    raise ApiError(400, "Заполните все поля")
                if body["password"] != body.get("password_confirm"):
                    raise ApiError(400, "Пароли не совпадают")
                if body["login"] in store.accounts:
                    raise ApiError(409, "Логин уже занят")
                account = store.add_account({k: body[k] for k in ("login", "password", "full_name", "personnel_number")})
                return store.auth(account)
            raise ApiError(404, "Not Found")

        def handle_method(self, method):
            try:
                result = self.route(method)
                if result is not None:
                    self.send(200, result)
            except ApiError as e:
                self.send(e.code, {"detail": e.detail})
            except (ValueError, AttributeError):
                self.send(400, {"detail": "Некорректный запрос"})

        def do_GET(self):
            self.handle_method("GET")

        def do_POST(self):
            self.handle_method("POST")

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--version-code", type=int, default=38, help="published version_code")
    parser.add_argument("--version-name", default="1.6.31")
    parser.add_argument("--release-notes", default="Исправления и улучшения")
    parser.add_argument("--registration", choices=["on", "off"], default="on")
    parser.add_argument("--apk-size", type=int, default=64 * 1024, help="bytes of the served APK file")
    parser.add_argument("--data", default=str(Path(__file__).with_name("personnel.json")))
    settings = parser.parse_args()
    settings.apk = b"PK\x03\x04" + bytes(i % 251 for i in range(max(settings.apk_size - 4, 0)))
    store = Store(json.loads(Path(settings.data).read_text(encoding="utf-8")))
    server = ThreadingHTTPServer((settings.host, settings.port), make_handler(store, settings))
    print(f"ink-key stand-in on http://{settings.host}:{server.server_address[1]}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
