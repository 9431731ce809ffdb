#!/usr/bin/env python3
"""Stand-in for the shop server the app talks to.

The real one is a WordPress shop with:
  - the WooCommerce REST API v1 (/wp-json/wc/v1/...: products, customers, orders, coupons),
    guarded by the consumer key and secret, given either as the query parameters
    consumer_key/consumer_secret or as HTTP Basic auth;
  - the JSON API plugin with its user controller (/api/get_nonce/, /api/user/generate_auth_cookie/);
  - a config endpoint (/api/configsetup/get_configsetup/) answering {"0": [rows]} with the
    columns name, value, keyword, notification;
  - product and banner pictures (here /images/<name>.png, solid-colour PNGs).

Only the calls the app makes are served, each computed from stubs/shop_data.json. The config
rows, products, coupons and images are read from that file on every request; customers (new
sign-ups, address updates) and orders live in the memory of the running process.

Usage: python3 stubs/shop_server.py [port] [data file]
  listens on 127.0.0.1, default port 8089; the data file defaults to stubs/shop_data.json
"""
import base64
import copy
import datetime
import hashlib
import json
import os
import re
import secrets
import signal
import struct
import sys
import threading
import time
import zlib
from decimal import Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "shop_data.json")
ADDRESS_FIELDS = ["first_name", "last_name", "company", "address_1", "address_2",
                  "city", "state", "postcode", "country"]
BILLING_FIELDS = ADDRESS_FIELDS + ["email", "phone"]
ORDER_STATUSES = ["pending", "processing", "on-hold", "completed", "cancelled", "refunded", "failed"]


def load_data():
    with open(DATA_FILE, encoding="utf-8") as f:
        return json.load(f)


class Shop:
    """The in-memory state: customers (seeded from the data file), issued nonces, orders."""

    def __init__(self):
        self.lock = threading.Lock()
        self.customers = {u["id"]: copy.deepcopy(u) for u in load_data()["users"]}
        self.nonces = set()
        self.orders = {}
        self.next_order_id = 1001
        self.started = datetime.datetime.now().replace(microsecond=0)


SHOP = Shop()


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message

    def body(self):
        return {"code": self.code, "message": self.message, "data": {"status": self.status}}


def png(hex_colour, size=64):
    """A size x size PNG of one colour."""
    rgb = bytes.fromhex(hex_colour.lstrip("#"))
    raw = (b"\x00" + rgb * size) * size

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    header = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def money(value):
    return "%.2f" % value


def to_decimal(value, what):
    try:
        return Decimal(str(value).strip() or "0")
    except InvalidOperation:
        raise ApiError(400, "rest_invalid_param", "Invalid parameter(s): " + what)


def parse_date(text, what):
    """An ISO 8601 date as a naive local datetime."""
    try:
        when = datetime.datetime.fromisoformat(text.strip().replace(" ", "+"))
    except ValueError:
        raise ApiError(400, "rest_invalid_param", "Invalid parameter(s): " + what)
    if when.tzinfo is not None:
        when = when.astimezone().replace(tzinfo=None)
    return when


def slug(name):
    return re.sub(r"[^a-z0-9]+", "-", name.lower()).strip("-")


class Handler(BaseHTTPRequestHandler):
    server_version = "ShopStandIn/1.0"

    # ---- plumbing -------------------------------------------------------------------------
    @property
    def base(self):
        return "http://127.0.0.1:%d" % self.server.server_address[1]

    def send(self, status, payload, content_type="application/json; charset=UTF-8"):
        body = payload if isinstance(payload, bytes) else json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def json_body(self):
        raw = self.read_body()
        try:
            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "rest_invalid_json", "Invalid JSON body passed.")
        if not isinstance(body, dict):
            raise ApiError(400, "rest_invalid_json", "Invalid JSON body passed.")
        return body

    def check_credentials(self, query, data):
        key, secret = data["consumer_key"], data["consumer_secret"]
        if query.get("consumer_key") == key and query.get("consumer_secret") == secret:
            return
        auth = self.headers.get("Authorization", "")
        if auth.lower().startswith("basic "):
            try:
                user, _, password = base64.b64decode(auth[6:].strip()).decode("utf-8").partition(":")
            except (ValueError, UnicodeDecodeError):
                user, password = None, None
            if user == key and password == secret:
                return
        given = query.get("consumer_key")
        if given is None and auth.lower().startswith("basic "):
            given = user
        if given is None:
            raise ApiError(401, "woocommerce_rest_cannot_view", "Sorry, you cannot list resources.")
        if given != key:
            raise ApiError(401, "woocommerce_rest_authentication_error", "Consumer key is invalid.")
        raise ApiError(401, "woocommerce_rest_authentication_error", "Consumer secret is invalid.")

    def do_GET(self):
        self.route("GET")

    def do_HEAD(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urlsplit(self.path)
        path = "/" + url.path.strip("/")
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            data = load_data()
            if path == "/api/configsetup/get_configsetup" and method == "GET":
                return self.send(200, self.config(data))
            if path == "/api/get_nonce" and method in ("GET", "POST"):
                return self.send(200, self.get_nonce(query))
            if path == "/api/user/generate_auth_cookie" and method in ("GET", "POST"):
                return self.send(200, self.generate_auth_cookie(query))
            m = re.fullmatch(r"/images/([A-Za-z0-9_-]+)\.png", path)
            if m and method == "GET" and m.group(1) in data["images"]:
                return self.send(200, png(data["images"][m.group(1)]), "image/png")
            m = re.fullmatch(r"/wp-json/wc/v1/(products|customers|orders|coupons)(?:/(\d+))?", path)
            if m:
                self.check_credentials(query, data)
                resource, rid = m.group(1), m.group(2)
                rid = int(rid) if rid is not None else None
                suffix = "_id" if rid is not None else ""
                handler = getattr(self, "%s_%s%s" % (method.lower(), resource, suffix), None)
                if handler:
                    status, payload = handler(data, query, rid) if suffix else handler(data, query)
                    return self.send(status, payload)
            raise ApiError(404, "rest_no_route", "No route was found matching the URL and request method")
        except ApiError as e:
            self.send(e.status, e.body())
        except Exception as e:  # a broken data file or a bug: answer, don't hang the app
            self.send(500, {"code": "internal_server_error", "message": repr(e), "data": {"status": 500}})

    # ---- config endpoint ------------------------------------------------------------------
    def config(self, data):
        rows = []
        for row in data["config"]:
            row = {k: (v.replace("{base}", self.base) if isinstance(v, str) else v) for k, v in row.items()}
            rows.append(row)
        return {"0": rows}

    # ---- JSON API user controller ---------------------------------------------------------
    def get_nonce(self, query):
        controller, method = query.get("controller", ""), query.get("method", "")
        if not controller or not method:
            return {"status": "error", "error": "Include 'controller' and 'method' vars in your request."}
        if controller != "user" or method != "generate_auth_cookie":
            return {"status": "error", "error": "Unknown controller or method '%s/%s'." % (controller, method)}
        nonce = secrets.token_hex(5)
        with SHOP.lock:
            SHOP.nonces.add(nonce)
        return {"status": "ok", "controller": controller, "method": method, "nonce": nonce}

    def generate_auth_cookie(self, query):
        nonce = query.get("nonce", "")
        with SHOP.lock:
            issued = nonce in SHOP.nonces
        if not issued:
            return {"status": "error",
                    "error": "Invalid access, unverifiable 'nonce' value. Use the 'get_nonce' Core API method."}
        for var in ("username", "password"):
            if not query.get(var):
                return {"status": "error", "error": "You must include a '%s' var in your request." % var}
        login = query["username"].strip().lower()
        with SHOP.lock:
            user = next((c for c in SHOP.customers.values()
                         if login in (c["username"].lower(), c["email"].lower())), None)
            user = copy.deepcopy(user)
        if user is None or user["password"] != query["password"]:
            return {"status": "error", "error": "Invalid username and/or password."}
        expiration = int(time.time()) + 14 * 24 * 3600
        token = secrets.token_hex(16)
        mac = hashlib.sha256(("%s|%d|%s" % (user["username"], expiration, token)).encode()).hexdigest()
        display = ("%s %s" % (user["first_name"], user["last_name"])).strip() or user["username"]
        return {
            "status": "ok",
            "cookie": "%s|%d|%s|%s" % (user["username"], expiration, token, mac),
            "cookie_name": "wordpress_logged_in_" + hashlib.md5(self.base.encode()).hexdigest(),
            "user": {
                "id": user["id"], "username": user["username"], "nicename": slug(user["username"]),
                "email": user["email"], "url": "", "displayname": display,
                "first_name": user["first_name"], "last_name": user["last_name"],
                # the JSON API user plugin itself names these two firstname / lastname
                "firstname": user["first_name"], "lastname": user["last_name"],
                "nickname": user["username"], "description": "", "capabilities": "", "avatar": None,
            },
        }

    # ---- products -------------------------------------------------------------------------
    def product_json(self, p, data, now):
        on_sale = bool(str(p.get("sale_price", "")).strip())
        created = (now - datetime.timedelta(days=p["age_days"])).replace(microsecond=0)
        return {
            "id": p["id"], "name": p["name"], "slug": slug(p["name"]),
            "permalink": "%s/product/%s/" % (self.base, slug(p["name"])),
            "date_created": created.isoformat(), "type": "simple", "status": p.get("status", "publish"),
            "description": p["description"], "short_description": p["short_description"],
            "price": p["sale_price"] if on_sale else p["regular_price"],
            "regular_price": p["regular_price"], "sale_price": p.get("sale_price", ""),
            "on_sale": on_sale, "purchasable": True,
            "categories": [{"id": c, "name": data["categories"].get(str(c), ""), "slug": slug(data["categories"].get(str(c), ""))}
                           for c in p["categories"]],
            "images": [{"id": i + 1, "src": "%s/images/%s.png" % (self.base, name), "name": name, "alt": "",
                        "position": i} for i, name in enumerate(p["images"])],
        }

    def get_products(self, data, query):
        now = datetime.datetime.now()
        items = [self.product_json(p, data, now) for p in data["products"]]
        if query.get("search"):
            term = query["search"].strip().lower()
            items = [p for p in items if term in p["name"].lower() or term in p["description"].lower()]
        if query.get("category"):
            ids = set()
            for c in query["category"].split(","):
                if not c.strip().isdigit():
                    raise ApiError(400, "rest_invalid_param", "Invalid parameter(s): category")
                ids.add(int(c))
            items = [p for p in items if ids & {c["id"] for c in p["categories"]}]
        if query.get("after"):
            after = parse_date(query["after"], "after")
            items = [p for p in items if datetime.datetime.fromisoformat(p["date_created"]) > after]
        if query.get("before"):
            before = parse_date(query["before"], "before")
            items = [p for p in items if datetime.datetime.fromisoformat(p["date_created"]) < before]
        if query.get("on_sale", "") != "":
            wanted = query["on_sale"].lower() in ("true", "1", "yes")
            items = [p for p in items if p["on_sale"] == wanted]
        if query.get("status", "any") != "any":
            items = [p for p in items if p["status"] == query["status"]]
        items.sort(key=lambda p: p["date_created"], reverse=True)
        try:
            per_page = max(1, min(100, int(query.get("per_page", 10))))
            page = max(1, int(query.get("page", 1)))
        except ValueError:
            raise ApiError(400, "rest_invalid_param", "Invalid parameter(s): per_page, page")
        return 200, items[(page - 1) * per_page: page * per_page]

    def get_products_id(self, data, query, rid):
        for p in data["products"]:
            if p["id"] == rid:
                return 200, self.product_json(p, data, datetime.datetime.now())
        raise ApiError(404, "woocommerce_rest_product_invalid_id", "Invalid ID.")

    # ---- customers ------------------------------------------------------------------------
    @staticmethod
    def customer_json(c):
        return {
            "id": c["id"], "email": c["email"], "username": c["username"],
            "first_name": c["first_name"], "last_name": c["last_name"],
            "billing": {k: c["billing"].get(k, "") for k in BILLING_FIELDS},
            "shipping": {k: c["shipping"].get(k, "") for k in ADDRESS_FIELDS},
        }

    def get_customers_id(self, data, query, rid):
        with SHOP.lock:
            if rid not in SHOP.customers:
                raise ApiError(404, "woocommerce_rest_invalid_id", "Invalid resource ID.")
            return 200, self.customer_json(SHOP.customers[rid])

    @staticmethod
    def email_taken(email, except_id=None):
        return any(c["email"].lower() == email.lower() and c["id"] != except_id
                   for c in SHOP.customers.values())

    def post_customers(self, data, query):
        body = self.json_body()
        email = str(body.get("email", "")).strip()
        if not email:
            raise ApiError(400, "rest_missing_callback_param", "Missing parameter(s): email")
        if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            raise ApiError(400, "registration-error-invalid-email", "Please provide a valid email address.")
        username = str(body.get("username") or email.split("@")[0]).strip()
        with SHOP.lock:
            if self.email_taken(email):
                raise ApiError(400, "registration-error-email-exists",
                               "An account is already registered with your email address.")
            if any(c["username"].lower() == username.lower() for c in SHOP.customers.values()):
                raise ApiError(400, "registration-error-username-exists",
                               "An account is already registered with that username. Please choose another.")
            cid = max(SHOP.customers, default=1) + 1
            c = {"id": cid, "username": username, "email": email,
                 "password": str(body.get("password") or secrets.token_urlsafe(12)),
                 "first_name": str(body.get("first_name", "")), "last_name": str(body.get("last_name", "")),
                 "billing": {k: "" for k in BILLING_FIELDS}, "shipping": {k: "" for k in ADDRESS_FIELDS}}
            c["billing"]["email"] = email
            self.apply_addresses(c, body)
            SHOP.customers[cid] = c
            return 201, self.customer_json(c)

    @staticmethod
    def apply_addresses(c, body):
        for kind, fields in (("billing", BILLING_FIELDS), ("shipping", ADDRESS_FIELDS)):
            if isinstance(body.get(kind), dict):
                for k in fields:
                    if k in body[kind]:
                        c[kind][k] = str(body[kind][k])

    def put_customers_id(self, data, query, rid):
        body = self.json_body()
        with SHOP.lock:
            if rid not in SHOP.customers:
                raise ApiError(404, "woocommerce_rest_invalid_id", "Invalid resource ID.")
            c = SHOP.customers[rid]
            email = str(body.get("email", "")).strip()
            if email and email.lower() != c["email"].lower():
                if self.email_taken(email, rid):
                    raise ApiError(400, "registration-error-email-exists",
                                   "An account is already registered with your email address.")
                c["email"] = email
            for k in ("first_name", "last_name"):
                if k in body:
                    c[k] = str(body[k])
            if body.get("password"):
                c["password"] = str(body["password"])
            self.apply_addresses(c, body)
            return 200, self.customer_json(c)

    # ---- orders ---------------------------------------------------------------------------
    def post_orders(self, data, query):
        body = self.json_body()
        products = {p["id"]: p for p in data["products"]}
        lines, total = [], Decimal("0")
        for i, item in enumerate(body.get("line_items") or []):
            try:
                pid, qty = int(item.get("product_id")), int(item.get("quantity", 1))
            except (TypeError, ValueError, AttributeError):
                raise ApiError(400, "rest_invalid_param", "Invalid parameter(s): line_items")
            if pid not in products:
                raise ApiError(400, "woocommerce_rest_invalid_product_id", "Product ID provided is invalid.")
            if qty < 1:
                raise ApiError(400, "woocommerce_rest_invalid_product_quantity",
                               "Product quantity must be a positive integer.")
            p = products[pid]
            price = to_decimal(p["sale_price"] if str(p.get("sale_price", "")).strip() else p["regular_price"], "price")
            line_total = price * qty
            total += line_total
            lines.append({"id": i + 1, "name": p["name"], "product_id": pid, "variation_id": 0,
                          "quantity": qty, "price": money(price), "subtotal": money(line_total),
                          "total": money(line_total), "total_tax": "0.00"})
        shipping_lines, shipping_total = [], Decimal("0")
        for i, s in enumerate(body.get("shipping_lines") or []):
            amount = to_decimal(s.get("total", "0"), "shipping_lines")
            shipping_total += amount
            shipping_lines.append({"id": i + 1, "method_id": str(s.get("method_id", "")),
                                   "method_title": str(s.get("method_title", "")), "total": money(amount)})
        billing = {k: "" for k in BILLING_FIELDS}
        shipping = {k: "" for k in ADDRESS_FIELDS}
        for target, source in ((billing, body.get("billing")), (shipping, body.get("shipping"))):
            if isinstance(source, dict):
                for k in target:
                    if k in source:
                        target[k] = str(source[k])
        status = str(body.get("status", "pending"))
        if status not in ORDER_STATUSES:
            raise ApiError(400, "rest_invalid_param", "Invalid parameter(s): status")
        with SHOP.lock:
            oid = SHOP.next_order_id
            SHOP.next_order_id += 1
            order = {
                "id": oid, "number": str(oid), "order_key": "wc_order_" + secrets.token_hex(7)[:13],
                "status": status, "currency": data.get("currency", "MYR"), "created_via": "rest-api",
                "date_created": datetime.datetime.now().replace(microsecond=0).isoformat(),
                "customer_id": int(body["customer_id"]) if str(body.get("customer_id", "")).isdigit() else 0,
                "payment_method": str(body.get("payment_method", "")),
                "payment_method_title": str(body.get("payment_method_title", "")),
                "set_paid": str(body.get("set_paid", "false")).lower() == "true",
                "billing": billing, "shipping": shipping,
                "line_items": lines, "shipping_lines": shipping_lines,
                "shipping_total": money(shipping_total), "discount_total": "0.00", "total_tax": "0.00",
                "total": money(total + shipping_total),
            }
            SHOP.orders[oid] = order
            return 201, copy.deepcopy(order)

    def get_orders_id(self, data, query, rid):
        with SHOP.lock:
            if rid not in SHOP.orders:
                raise ApiError(404, "woocommerce_rest_shop_order_invalid_id", "Invalid ID.")
            return 200, copy.deepcopy(SHOP.orders[rid])

    def put_orders_id(self, data, query, rid):
        body = self.json_body()
        with SHOP.lock:
            if rid not in SHOP.orders:
                raise ApiError(404, "woocommerce_rest_shop_order_invalid_id", "Invalid ID.")
            if "status" in body:
                if body["status"] not in ORDER_STATUSES:
                    raise ApiError(400, "rest_invalid_param", "Invalid parameter(s): status")
                SHOP.orders[rid]["status"] = body["status"]
            return 200, copy.deepcopy(SHOP.orders[rid])

    # ---- coupons --------------------------------------------------------------------------
    def get_coupons(self, data, query):
        coupons = data["coupons"]
        if "code" in query:
            code = query["code"].strip().lower()
            coupons = [c for c in coupons if c["code"].lower() == code]
        return 200, coupons


def main():
    global DATA_FILE
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    if len(sys.argv) > 2:
        DATA_FILE = os.path.abspath(sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True

    def stop(signum, frame):
        raise SystemExit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("shop stand-in on http://127.0.0.1:%d (data: %s)" % (port, DATA_FILE), file=sys.stderr, flush=True)
    try:
        server.serve_forever(poll_interval=0.2)
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
