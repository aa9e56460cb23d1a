#!/usr/bin/env python3
"""Stand-in for the app's PHP/JSON server, for local testing only. It is NOT the real server.

Python 3 standard library only. Serves /api/<name>.php with the request and answer shapes that
net/Api.java uses, keeps data in sqlite (DATA/stub.db) and uploads under DATA/up (served at
/api/up/...). No mail is sent: codes and mails are logged to stderr.

Env: STUB_PORT (8765), STUB_DATA (stubs/data next to this file), STUB_ADMIN_PASSWORD (unset = admin
login refused), STUB_VERSION_CODE (1), STUB_VERSION_NAME ("1.0"), STUB_UPDATE_URL, STUB_UPDATE_NOTES.
"""
import hashlib, hmac, json, mimetypes, os, random, re, secrets, sqlite3, sys, threading, time
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.abspath(os.environ.get("STUB_DATA") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
PER_PAGE = 20
CHAP = re.compile(r"(^|\n)([ \t]*第[0-9一二三四五六七八九十百千零〇两]+[章节卷回][^\n]{0,40})")
SCHEMA = """
CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY, username TEXT UNIQUE, email TEXT UNIQUE, pw TEXT,
  avatar TEXT DEFAULT '', is_creator INT DEFAULT 0, created TEXT);
CREATE TABLE IF NOT EXISTS novels(id INTEGER PRIMARY KEY, title TEXT, author TEXT, studio TEXT, intro TEXT,
  cover TEXT DEFAULT '', ads TEXT DEFAULT '[]', txt TEXT, chapters INT, status TEXT, review_note TEXT DEFAULT '',
  owner_id INT, created TEXT, updated TEXT);
CREATE TABLE IF NOT EXISTS favs(user_id INT, novel_id INT, created TEXT, PRIMARY KEY(user_id, novel_id));
CREATE TABLE IF NOT EXISTS comments(id INTEGER PRIMARY KEY, novel_id INT, user_id INT, rating INT, content TEXT, created TEXT);
CREATE TABLE IF NOT EXISTS site_msgs(id INTEGER PRIMARY KEY, user_id INT, type TEXT, title TEXT, content TEXT,
  content_type TEXT DEFAULT 'text', is_read INT DEFAULT 0, bc_id INT DEFAULT 0, created TEXT);
CREATE TABLE IF NOT EXISTS creator_apps(id INTEGER PRIMARY KEY, user_id INT, reason TEXT, status TEXT,
  note TEXT DEFAULT '', created TEXT, reviewed TEXT DEFAULT '');
CREATE TABLE IF NOT EXISTS chat(id INTEGER PRIMARY KEY, user_id INT, content TEXT, edited INT DEFAULT 0, created TEXT);
CREATE TABLE IF NOT EXISTS bans(user_id INTEGER PRIMARY KEY, ban_type TEXT, reason TEXT, expires_at TEXT,
  active INT, created TEXT);
CREATE TABLE IF NOT EXISTS titles(id INTEGER PRIMARY KEY, user_id INT, title TEXT, color TEXT, created TEXT);
CREATE TABLE IF NOT EXISTS mails(id INTEGER PRIMARY KEY, subject TEXT, html TEXT, text TEXT, sent_count INT,
  fail_count INT, sent TEXT);
CREATE TABLE IF NOT EXISTS broadcasts(id INTEGER PRIMARY KEY, title TEXT, content TEXT, content_type TEXT,
  target_type TEXT, target_name TEXT, sent_count INT, sent TEXT);
CREATE TABLE IF NOT EXISTS codes(email TEXT PRIMARY KEY, code TEXT, expires REAL);
CREATE TABLE IF NOT EXISTS settings(k TEXT PRIMARY KEY, v TEXT);
"""

os.makedirs(os.path.join(DATA, "up"), exist_ok=True)
os.makedirs(os.path.join(DATA, "txt"), exist_ok=True)
DB = sqlite3.connect(os.path.join(DATA, "stub.db"), check_same_thread=False)
DB.row_factory = sqlite3.Row
DB.executescript(SCHEMA)
LOCK = threading.Lock()          # one request at a time touches the database
SESSIONS = {}                    # token -> {"uid", "admin", "bot", "bot_ok"}
ROUTES = {}


class E(Exception):
    def __init__(self, status, msg):
        super().__init__(msg); self.status = status; self.msg = msg


def log(*a): print(time.strftime("[%H:%M:%S]"), *a, file=sys.stderr, flush=True)
def now(): return time.strftime("%Y-%m-%d %H:%M:%S")
def q(sql, *a): return DB.execute(sql, a).fetchall()
def q1(sql, *a): return DB.execute(sql, a).fetchone()
def ex(sql, *a):
    c = DB.execute(sql, a); DB.commit(); return c
def ucode(uid): return "U%d" % (10000 + uid)
def ncode(nid): return "N%04d" % nid
def api(name):
    def reg(fn): ROUTES[name] = fn; return fn
    return reg


def hash_pw(pw, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + "$" + hashlib.pbkdf2_hmac("sha256", pw.encode(), salt.encode(), 50000).hex()

def check_pw(pw, stored):
    salt, _, _h = (stored or "").partition("$")
    return bool(salt) and hmac.compare_digest(hash_pw(pw, salt), stored)

def check_admin_pw(pw):
    row = q1("SELECT v FROM settings WHERE k='admin_pw'")   # set by super_admin changepass
    if row: return check_pw(pw, row["v"])
    env = os.environ.get("STUB_ADMIN_PASSWORD", "")
    return bool(env) and bool(pw) and hmac.compare_digest(pw.encode(), env.encode())

def valid_pw(pw, pw2):
    if pw != pw2: raise E(400, "两次密码不一致")
    if len(pw) < 6 or not re.search(r"[a-z]", pw): raise E(400, "密码需 6 位以上且含小写字母")

def valid_username(name):
    if not 2 <= len(name) <= 20 or re.search(r"[\s<>\"'&]", name): raise E(400, "用户名需 2-20 位，不含空格和特殊符号")


# ---------- JSON shapes ----------
def titles_of(uid):
    return [{"id": t["id"], "title": t["title"], "color": t["color"]}
            for t in q("SELECT * FROM titles WHERE user_id=? ORDER BY id", uid)]

def user_basic(u):
    return {"id": u["id"], "code": ucode(u["id"]), "username": u["username"], "email": u["email"],
            "avatar": u["avatar"] or "", "is_creator": bool(u["is_creator"]), "titles": titles_of(u["id"])}

def novel_json(n, extra=False):
    o = {"id": n["id"], "code": ncode(n["id"]), "title": n["title"], "author": n["author"],
         "studio": n["studio"] or "", "intro": n["intro"] or "", "cover": n["cover"] or "",
         "chapters": n["chapters"], "updated": n["updated"]}
    if extra:
        owner = q1("SELECT username FROM users WHERE id=?", n["owner_id"]) if n["owner_id"] else None
        o.update(status=n["status"], review_note=n["review_note"] or "", created=n["created"],
                 user_id=n["owner_id"] or 0, username=owner["username"] if owner else "")
    return o

def chat_json(m):
    u = q1("SELECT * FROM users WHERE id=?", m["user_id"])
    return {"id": m["id"], "user_id": m["user_id"], "code": ucode(m["user_id"]),
            "username": u["username"] if u else "已注销", "avatar": (u["avatar"] if u else "") or "",
            "content": m["content"], "edited": m["edited"], "created": m["created"],
            "titles": titles_of(m["user_id"])}

def preview(s, n=60):
    s = re.sub(r"\s+", " ", re.sub(r"<[^>]*>", "", s or "")).strip()
    return s if len(s) <= n else s[:n] + "…"

def paged(p, count_sql, list_sql, *args):
    total = q1(count_sql, *args)[0]
    pages = max(1, -(-total // PER_PAGE))
    p = min(max(1, p), pages)
    return total, pages, q(list_sql + " LIMIT ? OFFSET ?", *args, PER_PAGE, (p - 1) * PER_PAGE)

def site_msg(uid, typ, title, content, content_type="text", bc_id=0):
    ex("INSERT INTO site_msgs(user_id,type,title,content,content_type,bc_id,created) VALUES(?,?,?,?,?,?,?)",
       uid, typ, title, content, content_type, bc_id, now())


# ---------- files ----------
def image_ext(data):
    if data.startswith(b"\xff\xd8\xff"): return ".jpg"
    if data.startswith(b"\x89PNG\r\n\x1a\n"): return ".png"
    if data[:6] in (b"GIF87a", b"GIF89a"): return ".gif"
    if data[:4] == b"RIFF" and data[8:12] == b"WEBP": return ".webp"
    return None

def save_image(kind, data):
    ext = image_ext(data)
    if not ext: raise E(400, "图片格式不支持（jpg/png/gif/webp）")
    rel = "up/%s/%s%s" % (kind, secrets.token_hex(8), ext)
    os.makedirs(os.path.join(DATA, "up", kind), exist_ok=True)
    with open(os.path.join(DATA, rel), "wb") as f: f.write(data)
    return rel

def remove_file(rel):
    """Deletes a stored file by its relative path; False when it was already gone."""
    path = os.path.join(DATA, rel)
    if rel and os.path.isfile(path):
        os.remove(path); return True
    return False

def decode_txt(data):
    for enc in ("utf-8-sig", "gb18030"):
        try: return data.decode(enc)
        except UnicodeDecodeError: pass
    return data.decode("utf-8", "replace")

def save_txt(data):
    text = decode_txt(data).replace("\r\n", "\n").replace("\r", "\n")
    if not text.strip(): raise E(400, "TXT 内容为空")
    rel = "txt/%s.txt" % secrets.token_hex(8)
    with open(os.path.join(DATA, rel), "w", encoding="utf-8") as f: f.write(text)
    intro = preview("\n".join(l for l in text.split("\n")[:40] if l.strip() and not CHAP.match("\n" + l)), 120)
    return rel, max(1, len(CHAP.findall(text))), intro


# ---------- request ----------
class Req:
    def __init__(self, method, query, form, files, sess):
        self.method, self.q, self.f, self.files, self.s = method, query, form, files, sess
    def arg(self, k, d=""): return self.f.get(k, self.q.get(k, d))
    def int(self, k, d=0):
        try: return int(self.arg(k, str(d)).strip())
        except ValueError: return d
    def file(self, k):
        got = self.files.get(k)
        return got[0][1] if got and got[0][1] else None

def parse_multipart(body, ctype):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m: raise E(400, "multipart 缺少 boundary")
    fields, files = {}, {}
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"): break
        head, sep, data = part.partition(b"\r\n\r\n")
        if not sep: continue
        if data.endswith(b"\r\n"): data = data[:-2]
        head = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', head)
        if not name: continue
        fn = re.search(r'filename="([^"]*)"', head)
        if fn: files.setdefault(name.group(1), []).append((fn.group(1), data))
        else: fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files

def need_user(r):
    u = q1("SELECT * FROM users WHERE id=?", r.s.get("uid") or 0)
    if not u:
        r.s.pop("uid", None); raise E(401, "请先登录")
    if active_ban(u["id"], ("ban",)): r.s.pop("uid", None); raise E(403, "账号已被封禁")
    return u

def need_admin(r):
    if not r.s.get("admin"): raise E(401, "请先登录管理后台")

def need_post(r):
    if r.method != "POST": raise E(405, "请使用 POST")

def active_ban(uid, types=("mute", "ban")):
    b = q1("SELECT * FROM bans WHERE user_id=? AND active=1", uid)
    if b and b["ban_type"] in types and (not b["expires_at"] or b["expires_at"] > now()): return b
    return None

def login_as(r, uid):
    r.s.clear(); r.s["uid"] = uid      # fresh state on login; admin flag needs its own login


# ---------- reading ----------
@api("novels")
def novels(r):
    return [novel_json(n) for n in q("SELECT * FROM novels WHERE status='approved' ORDER BY updated DESC, id DESC")]

@api("read")
def read(r):
    n = q1("SELECT * FROM novels WHERE id=?", r.int("id"))
    if not n or (n["status"] != "approved" and not r.s.get("admin") and n["owner_id"] != r.s.get("uid")):
        raise E(404, "作品不存在")
    with open(os.path.join(DATA, n["txt"]), encoding="utf-8") as f: content = f.read()
    ads = json.loads(n["ads"] or "[]")
    return {"id": n["id"], "title": n["title"], "author": n["author"], "studio": n["studio"] or "",
            "ad_cover": ads[0] if ads else "", "ads": ads, "chapters": n["chapters"], "content": content}

@api("fav")
def fav(r):
    u, nid = need_user(r), r.int("novel_id")
    if not q1("SELECT id FROM novels WHERE id=?", nid): raise E(404, "作品不存在")
    faved = q1("SELECT 1 FROM favs WHERE user_id=? AND novel_id=?", u["id"], nid) is not None
    if r.method == "POST" and r.arg("act") == "toggle":
        if faved: ex("DELETE FROM favs WHERE user_id=? AND novel_id=?", u["id"], nid)
        else: ex("INSERT INTO favs VALUES(?,?,?)", u["id"], nid, now())
        faved = not faved
    return {"faved": faved}

@api("comments")
def comments(r):
    nid = r.int("novel_id")
    if not q1("SELECT id FROM novels WHERE id=? AND status='approved'", nid): raise E(404, "作品不存在")
    if r.method == "POST":
        u, rating, content = need_user(r), r.int("rating"), r.arg("content").strip()
        if not 1 <= rating <= 5: raise E(400, "评分需为 1-5 星")
        if not content: raise E(400, "评论内容不能为空")
        if len(content) > 1000: raise E(400, "评论太长")
        if q1("SELECT id FROM comments WHERE novel_id=? AND user_id=?", nid, u["id"]):
            ex("UPDATE comments SET rating=?, content=?, created=? WHERE novel_id=? AND user_id=?",
               rating, content, now(), nid, u["id"])
        else: ex("INSERT INTO comments(novel_id,user_id,rating,content,created) VALUES(?,?,?,?,?)",
                 nid, u["id"], rating, content, now())
        return {"ok": True}
    rows = q("SELECT c.*, u.username, u.avatar, u.is_creator FROM comments c LEFT JOIN users u ON u.id=c.user_id "
             "WHERE c.novel_id=? ORDER BY c.id DESC", nid)
    avg = sum(c["rating"] for c in rows) / len(rows) if rows else 0
    return {"avg": round(avg, 1), "count": len(rows), "list": [
        {"id": c["id"], "username": c["username"] or "已注销", "avatar": c["avatar"] or "",
         "code": ucode(c["user_id"]), "rating": c["rating"], "content": c["content"], "created": c["created"],
         "mine": c["user_id"] == r.s.get("uid"), "is_creator": bool(c["is_creator"]),
         "titles": titles_of(c["user_id"])} for c in rows]}


# ---------- registration / user ----------
@api("bot")
def bot(r):
    if r.method == "POST":
        want, r.s["bot"] = r.s.get("bot"), None
        if want is None or r.arg("answer").strip() != str(want): raise E(400, "答案错误，请重新作答")
        r.s["bot_ok"] = True
        return {"ok": True}
    a, b, op = random.randint(1, 20), random.randint(1, 20), random.choice("+-×")
    if op == "-" and b > a: a, b = b, a
    r.s["bot"], r.s["bot_ok"] = {"+": a + b, "-": a - b, "×": a * b}[op], False
    return {"q": "%d %s %d = ?" % (a, op, b)}

@api("sendcode")
def sendcode(r):
    need_post(r)
    email = r.arg("email").strip().lower()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email): raise E(400, "邮箱格式不正确")
    if not r.s.pop("bot_ok", False): raise E(400, "请先完成人机验证")
    if q1("SELECT id FROM users WHERE email=?", email): raise E(400, "该邮箱已注册")
    code = "%06d" % secrets.randbelow(1000000)
    ex("INSERT OR REPLACE INTO codes VALUES(?,?,?)", email, code, time.time() + 180)
    log("code for %s: %s" % (email, code))
    return {"ok": True}

@api("register")
def register(r):
    need_post(r)
    email, username = r.arg("email").strip().lower(), r.arg("username").strip()
    c = q1("SELECT * FROM codes WHERE email=?", email)
    if not c or c["expires"] < time.time() or c["code"] != r.arg("code").strip(): raise E(400, "验证码错误或已过期")
    valid_username(username); valid_pw(r.arg("password"), r.arg("password2"))
    if q1("SELECT id FROM users WHERE email=?", email): raise E(400, "该邮箱已注册")
    if q1("SELECT id FROM users WHERE username=?", username): raise E(400, "用户名已被占用")
    uid = ex("INSERT INTO users(username,email,pw,created) VALUES(?,?,?,?)",
             username, email, hash_pw(r.arg("password")), now()).lastrowid
    ex("DELETE FROM codes WHERE email=?", email)
    login_as(r, uid)
    return user_basic(q1("SELECT * FROM users WHERE id=?", uid))

@api("ulogin")
def ulogin(r):
    need_post(r)
    acc = r.arg("account").strip()
    m = re.fullmatch(r"[Uu](\d+)", acc)
    u = q1("SELECT * FROM users WHERE lower(email)=lower(?) OR username=? OR id=?",
           acc, acc, int(m.group(1)) - 10000 if m else -1)
    if not u or not check_pw(r.arg("password"), u["pw"]): raise E(400, "账号或密码错误")
    b = active_ban(u["id"], ("ban",))
    if b: raise E(403, "账号已被封禁" + ("至 " + b["expires_at"] if b["expires_at"] else "") + (("：" + b["reason"]) if b["reason"] else ""))
    login_as(r, u["id"])
    return user_basic(u)

@api("ulogout")
def ulogout(r):
    r.s.clear()
    return {"ok": True}

@api("ume")
def ume(r):
    u = q1("SELECT * FROM users WHERE id=?", r.s.get("uid") or 0)
    return {"logged_in": bool(u), "user": user_basic(u) if u else None}

@api("ucenter")
def ucenter(r):
    u = need_user(r)
    if r.method != "POST":
        o = user_basic(u)
        o["unread"] = q1("SELECT COUNT(*) FROM site_msgs WHERE user_id=? AND is_read=0", u["id"])[0]
        o["favs"] = [novel_json(n) for n in q("SELECT n.* FROM favs f JOIN novels n ON n.id=f.novel_id "
                                             "WHERE f.user_id=? AND n.status='approved' ORDER BY f.created DESC", u["id"])]
        return o
    act = r.arg("act")
    if act == "username":
        name = r.arg("username").strip(); valid_username(name)
        if q1("SELECT id FROM users WHERE username=? AND id<>?", name, u["id"]): raise E(400, "用户名已被占用")
        ex("UPDATE users SET username=? WHERE id=?", name, u["id"])
        return {"ok": True, "username": name}
    if act == "password":
        if not check_pw(r.arg("old_password"), u["pw"]): raise E(400, "原密码错误")
        valid_pw(r.arg("password"), r.arg("password2"))
        ex("UPDATE users SET pw=? WHERE id=?", hash_pw(r.arg("password")), u["id"])
        return {"ok": True}
    if act == "avatar":
        return {"ok": True, "avatar": set_avatar(u, r.file("avatar"))}
    raise E(400, "未知操作")

def set_avatar(u, data):
    if not data: raise E(400, "请选择图片")
    rel = save_image("avatars", data)
    remove_file(u["avatar"])
    ex("UPDATE users SET avatar=? WHERE id=?", rel, u["id"])
    return rel

@api("messages")
def messages(r):
    u = need_user(r)
    if r.method != "POST":
        return {"list": [{"id": m["id"], "type": m["type"], "title": m["title"], "content": m["content"],
                          "content_type": m["content_type"], "is_read": m["is_read"], "created": m["created"]}
                         for m in q("SELECT * FROM site_msgs WHERE user_id=? ORDER BY id DESC", u["id"])]}
    act, mid = r.arg("act"), r.int("id")
    if act == "read_all": ex("UPDATE site_msgs SET is_read=1 WHERE user_id=?", u["id"])
    elif act == "delete": ex("DELETE FROM site_msgs WHERE id=? AND user_id=?", mid, u["id"])
    elif act == "delete_read":
        return {"deleted": ex("DELETE FROM site_msgs WHERE user_id=? AND is_read=1", u["id"]).rowcount}
    elif not act and mid: ex("UPDATE site_msgs SET is_read=1 WHERE id=? AND user_id=?", mid, u["id"])
    else: raise E(400, "未知操作")
    return {"ok": True}


# ---------- creators and works ----------
def app_json(a):
    return {"id": a["id"], "reason": a["reason"], "status": a["status"], "note": a["note"],
            "created": a["created"], "reviewed": a["reviewed"] or ""}

@api("creator_apply")
def creator_apply(r):
    if r.method != "POST":
        if r.arg("list"):
            need_admin(r)
            st = r.arg("status").strip()
            rows = q("SELECT a.*, u.username, u.email FROM creator_apps a LEFT JOIN users u ON u.id=a.user_id "
                     "WHERE ?='' OR a.status=? ORDER BY a.id DESC", st, st)
            return {"list": [dict(app_json(a), user_id=a["user_id"], code=ucode(a["user_id"]),
                                  username=a["username"] or "已注销", email=a["email"] or "") for a in rows]}
        u = need_user(r)
        a = q1("SELECT * FROM creator_apps WHERE user_id=? ORDER BY id DESC", u["id"])
        return {"is_creator": bool(u["is_creator"]), "app": app_json(a) if a else None}
    act = r.arg("act")
    if act in ("approve", "reject"):
        need_admin(r)
        a = q1("SELECT * FROM creator_apps WHERE id=?", r.int("app_id"))
        if not a: raise E(404, "申请不存在")
        if a["status"] != "pending": raise E(400, "该申请已处理")
        note, status = r.arg("note").strip(), "approved" if act == "approve" else "rejected"
        ex("UPDATE creator_apps SET status=?, note=?, reviewed=? WHERE id=?", status, note, now(), a["id"])
        if act == "approve": ex("UPDATE users SET is_creator=1 WHERE id=?", a["user_id"])
        site_msg(a["user_id"], "creator", "创作者申请已通过" if act == "approve" else "创作者申请未通过",
                 note or ("你现在可以上传作品了。" if act == "approve" else "请完善申请理由后重新提交。"))
        return {"ok": True}
    if act == "revoke_creator":
        need_admin(r)
        if not ex("UPDATE users SET is_creator=0 WHERE id=?", r.int("uid")).rowcount: raise E(404, "用户不存在")
        site_msg(r.int("uid"), "creator", "创作者资格已撤销", "如有疑问请联系管理员。")
        return {"ok": True}
    u, reason = need_user(r), r.arg("reason").strip()
    if u["is_creator"]: raise E(400, "你已经是创作者")
    if not reason: raise E(400, "请填写申请理由")
    if q1("SELECT id FROM creator_apps WHERE user_id=? AND status='pending'", u["id"]): raise E(400, "申请正在审核中")
    ex("INSERT INTO creator_apps(user_id,reason,status,created) VALUES(?,?,?,?)", u["id"], reason, "pending", now())
    return {"ok": True}

def create_novel(r, owner_id, status):
    title, author, studio = r.arg("title").strip(), r.arg("author").strip(), r.arg("studio").strip()
    if not title or not author: raise E(400, "标题和作者必填")
    txt = r.file("txt")
    if not txt: raise E(400, "请选择 TXT 文件")
    cover = save_image("covers", r.file("cover")) if r.file("cover") else ""
    ads = [save_image("ads", d) for _, d in r.files.get("ad_cover[]", []) if d]
    rel, chapters, intro = save_txt(txt)
    t = now()
    return ex("INSERT INTO novels(title,author,studio,intro,cover,ads,txt,chapters,status,owner_id,created,updated) "
              "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", title, author, studio, intro, cover, json.dumps(ads), rel,
              chapters, status, owner_id, t, t).lastrowid

def delete_novel(n):
    files = [n["cover"], n["txt"]] + json.loads(n["ads"] or "[]")
    done = [f for f in files if f and remove_file(f)]
    for sql in ("DELETE FROM favs WHERE novel_id=?", "DELETE FROM comments WHERE novel_id=?", "DELETE FROM novels WHERE id=?"):
        ex(sql, n["id"])
    return {"ok": True, "deleted_files": done, "missing_files": [f for f in files if f and f not in done]}

@api("my_works")
def my_works(r):
    if r.method != "POST":
        if r.arg("review_list"):
            need_admin(r)
            return {"list": [novel_json(n, True) for n in q("SELECT * FROM novels WHERE status='pending' ORDER BY id")]}
        u = need_user(r)
        return {"list": [novel_json(n, True) for n in q("SELECT * FROM novels WHERE owner_id=? ORDER BY id DESC", u["id"])]}
    act = r.arg("act")
    if act == "review":
        need_admin(r)
        n = q1("SELECT * FROM novels WHERE id=?", r.int("novel_id"))
        if not n: raise E(404, "作品不存在")
        if r.arg("decision") not in ("approve", "reject"): raise E(400, "decision 需为 approve 或 reject")
        ok, note = r.arg("decision") == "approve", r.arg("note").strip()
        ex("UPDATE novels SET status=?, review_note=?, updated=? WHERE id=?",
           "approved" if ok else "rejected", note, now(), n["id"])
        if n["owner_id"]:
            site_msg(n["owner_id"], "review", "《%s》%s" % (n["title"], "审核通过" if ok else "未通过审核"),
                     note or ("作品已上架。" if ok else "请修改后重新上传。"))
        return {"ok": True}
    u = need_user(r)
    if act == "delete_my":
        n = q1("SELECT * FROM novels WHERE id=? AND owner_id=?", r.int("novel_id"), u["id"])
        if not n: raise E(404, "作品不存在")
        if n["status"] == "approved": raise E(400, "已通过的作品不能删除")
        return delete_novel(n)
    if act: raise E(400, "未知操作")
    if not u["is_creator"]: raise E(403, "仅创作者可以上传作品")
    nid = create_novel(r, u["id"], "pending")
    return {"ok": True, "id": nid, "status": "pending"}


# ---------- chat ----------
@api("talk")
def talk(r):
    if r.method != "POST":
        if r.arg("admin"):
            need_admin(r)
            kw = "%" + r.arg("q").strip() + "%"
            where = " FROM chat c LEFT JOIN users u ON u.id=c.user_id WHERE c.content LIKE ? OR u.username LIKE ?"
            total, pages, rows = paged(r.int("p", 1), "SELECT COUNT(*)" + where, "SELECT c.*" + where + " ORDER BY c.id DESC", kw, kw)
            return {"list": [chat_json(m) for m in rows], "total": total, "pages": pages}
        need_user(r)
        last = r.int("last_id")
        rows = (q("SELECT * FROM chat WHERE id>? ORDER BY id LIMIT 100", last) if last > 0 else
                q("SELECT * FROM (SELECT * FROM chat ORDER BY id DESC LIMIT 50) ORDER BY id"))
        return {"messages": [chat_json(m) for m in rows]}
    act = r.arg("act")
    if act in ("delete", "edit"):
        need_admin(r)
        if act == "delete": cur = ex("DELETE FROM chat WHERE id=?", r.int("id"))
        else:
            content = r.arg("content").strip()
            if not content: raise E(400, "内容不能为空")
            cur = ex("UPDATE chat SET content=?, edited=1 WHERE id=?", content, r.int("id"))
        if not cur.rowcount: raise E(404, "消息不存在")
        return {"ok": True}
    u, content = need_user(r), r.arg("content").strip()
    b = active_ban(u["id"])
    if b: raise E(403, "你已被禁言" + ("至 " + b["expires_at"] if b["expires_at"] else ""))
    if not content: raise E(400, "消息不能为空")
    if len(content) > 500: raise E(400, "消息太长（最多 500 字）")
    mid = ex("INSERT INTO chat(user_id,content,created) VALUES(?,?,?)", u["id"], content, now()).lastrowid
    return {"message": chat_json(q1("SELECT * FROM chat WHERE id=?", mid))}


# ---------- admin ----------
@api("admin_check")
def admin_check(r):
    u = q1("SELECT * FROM users WHERE id=?", r.s.get("uid") or 0)
    return {"admin": bool(r.s.get("admin")), "user": user_basic(u) if u else None}

@api("login")
def login(r):
    need_post(r)
    if not check_admin_pw(r.arg("password")): raise E(401, "管理密码错误")
    r.s["admin"] = True
    return {"ok": True}

@api("me")
def me(r): return {"logged_in": bool(r.s.get("admin"))}

@api("logout")
def logout(r):
    r.s.pop("admin", None)
    return {"ok": True}

@api("upload")
def upload(r):
    need_admin(r); need_post(r)
    return {"ok": True, "id": create_novel(r, None, "approved")}

@api("update")
def update(r):
    if r.method != "POST":      # app version check (C.API + "update.php")
        return {"version_code": int(os.environ.get("STUB_VERSION_CODE", "1")),
                "version_name": os.environ.get("STUB_VERSION_NAME", "1.0"),
                "url": os.environ.get("STUB_UPDATE_URL", ""), "notes": os.environ.get("STUB_UPDATE_NOTES", "")}
    need_admin(r)               # Api.update(): edit a novel
    n = q1("SELECT * FROM novels WHERE id=?", r.int("id"))
    if not n: raise E(404, "作品不存在")
    title, author = r.arg("title").strip() or n["title"], r.arg("author").strip() or n["author"]
    cover, ads, txt, chapters, intro = n["cover"], json.loads(n["ads"] or "[]"), n["txt"], n["chapters"], n["intro"]
    if r.file("cover"):
        cover = save_image("covers", r.file("cover")); remove_file(n["cover"])
    new_ads = [save_image("ads", d) for _, d in r.files.get("ad_cover[]", []) if d]
    if new_ads or r.arg("remove_ad") == "1":
        for a in ads: remove_file(a)
        ads = new_ads
    if r.file("txt"):
        txt, chapters, intro = save_txt(r.file("txt")); remove_file(n["txt"])
    ex("UPDATE novels SET title=?,author=?,studio=?,intro=?,cover=?,ads=?,txt=?,chapters=?,updated=? WHERE id=?",
       title, author, r.arg("studio").strip(), intro, cover, json.dumps(ads), txt, chapters, now(), n["id"])
    return {"ok": True}

@api("delete")
def delete(r):
    need_admin(r); need_post(r)
    n = q1("SELECT * FROM novels WHERE id=?", r.int("id"))
    if not n: raise E(404, "作品不存在")
    return delete_novel(n)

def target_user(r, key="uid"):
    u = q1("SELECT * FROM users WHERE id=?", r.int(key))
    if not u: raise E(404, "用户不存在")
    return u

def kick(uid):
    for s in SESSIONS.values():
        if s.get("uid") == uid: s.pop("uid", None)

@api("admin_users")
def admin_users(r):
    need_admin(r)
    if r.method != "POST":
        kw = r.arg("q").strip()
        m = re.fullmatch(r"[Uu]?(\d+)", kw)
        uid = (int(m.group(1)) - (10000 if kw[:1] in "Uu" or int(m.group(1)) >= 10000 else 0)) if m else -1
        like = "%" + kw + "%"
        where = " FROM users WHERE ?='' OR username LIKE ? OR email LIKE ? OR id=?"
        total, pages, rows = paged(r.int("p", 1), "SELECT COUNT(*)" + where, "SELECT *" + where + " ORDER BY id DESC",
                                   kw, like, like, uid)
        return {"total": total, "pages": pages, "list": [dict(user_basic(u), created=u["created"],
                fav_count=q1("SELECT COUNT(*) FROM favs WHERE user_id=?", u["id"])[0]) for u in rows]}
    act, u = r.arg("act"), target_user(r)
    if act == "pass":
        valid_pw(r.arg("password"), r.arg("password2"))
        ex("UPDATE users SET pw=? WHERE id=?", hash_pw(r.arg("password")), u["id"])
        return {"ok": True}
    if act == "avatar": return {"ok": True, "avatar": set_avatar(u, r.file("avatar"))}
    if act == "delete":
        if not check_admin_pw(r.arg("confirm_password")): raise E(400, "管理密码错误")
        remove_file(u["avatar"])
        for t in ("favs", "comments", "site_msgs", "creator_apps", "chat", "bans", "titles"):
            ex("DELETE FROM %s WHERE user_id=?" % t, u["id"])
        ex("UPDATE novels SET owner_id=NULL WHERE owner_id=?", u["id"])
        ex("DELETE FROM users WHERE id=?", u["id"])
        kick(u["id"])
        return {"ok": True}
    raise E(400, "未知操作")

@api("ban")
def ban(r):
    need_admin(r)
    if r.method != "POST":
        rows = q("SELECT b.*, u.username, u.email FROM bans b JOIN users u ON u.id=b.user_id ORDER BY b.created DESC")
        return {"list": [{"user_id": b["user_id"], "code": ucode(b["user_id"]), "username": b["username"],
                          "email": b["email"], "ban_type": b["ban_type"], "reason": b["reason"],
                          "expires_at": b["expires_at"], "created": b["created"],
                          "active": active_ban(b["user_id"]) is not None} for b in rows]}
    u = target_user(r)
    if r.arg("act") == "unban":
        ex("UPDATE bans SET active=0 WHERE user_id=?", u["id"])
        return {"ok": True}
    if r.arg("act") != "ban": raise E(400, "未知操作")
    kind, m = r.arg("ban_type"), re.fullmatch(r"(\d+)([mhd]?)", r.arg("duration").strip())
    if kind not in ("mute", "ban"): raise E(400, "ban_type 需为 mute 或 ban")
    if not m: raise E(400, "时长格式错误")
    n, unit = int(m.group(1)), m.group(2) or "d"      # a bare number means days; 0 means permanent
    expires = "" if n == 0 else (datetime.now() + timedelta(**{{"m": "minutes", "h": "hours", "d": "days"}[unit]: n})).strftime("%Y-%m-%d %H:%M:%S")
    ex("INSERT OR REPLACE INTO bans VALUES(?,?,?,?,1,?)", u["id"], kind, r.arg("reason").strip(), expires, now())
    if kind == "ban": kick(u["id"])
    return {"ok": True, "expires_at": expires}

@api("super_admin")
def super_admin(r):
    need_admin(r)
    if r.method != "POST":
        rows = q("SELECT t.*, u.username FROM titles t JOIN users u ON u.id=t.user_id ORDER BY t.user_id, t.id")
        return {"list": [{"title_id": t["id"], "user_id": t["user_id"], "code": ucode(t["user_id"]), "username": t["username"],
                          "title": t["title"], "color": t["color"], "created": t["created"]} for t in rows]}
    act = r.arg("act")
    if act == "changepass":
        pw = r.arg("password")
        valid_pw(pw, r.arg("password2"))
        ex("INSERT OR REPLACE INTO settings VALUES('admin_pw', ?)", hash_pw(pw))
        return {"ok": True}
    if act == "add_title":
        u, title, color = target_user(r), r.arg("title").strip(), r.arg("color").strip() or "#B58BFF"
        if not 1 <= len(title) <= 50: raise E(400, "头衔 1-50 字")
        if not re.fullmatch(r"#[0-9A-Fa-f]{6}", color): raise E(400, "颜色格式需为 #RRGGBB")
        return {"ok": True, "title_id": ex("INSERT INTO titles(user_id,title,color,created) VALUES(?,?,?,?)",
                                           u["id"], title, color, now()).lastrowid}
    if act == "remove_title":
        if not ex("DELETE FROM titles WHERE id=?", r.int("title_id")).rowcount: raise E(404, "头衔不存在")
        return {"ok": True}
    if act == "remove_all_titles":
        return {"ok": True, "deleted": ex("DELETE FROM titles WHERE user_id=?", r.int("uid")).rowcount}
    raise E(400, "未知操作")

@api("admin_mail")
def admin_mail(r):
    need_admin(r)
    if r.method != "POST":
        total, pages, rows = paged(r.int("p", 1), "SELECT COUNT(*) FROM mails", "SELECT * FROM mails ORDER BY id DESC")
        return {"total": total, "pages": pages, "list": [
            {"id": m["id"], "subject": m["subject"], "preview": preview(m["text"] or m["html"]),
             "sent_count": m["sent_count"], "fail_count": m["fail_count"], "sent": m["sent"]} for m in rows]}
    if r.arg("act") == "delete":
        if not ex("DELETE FROM mails WHERE id=?", r.int("id")).rowcount: raise E(404, "记录不存在")
        return {"ok": True}
    if r.arg("act") != "send": raise E(400, "未知操作")
    subject, html = r.arg("subject").strip(), r.arg("html_body").strip()
    if not subject or not html: raise E(400, "主题和内容必填")
    emails = [u["email"] for u in q("SELECT email FROM users WHERE email<>''")]
    for e in emails: log("mail to %s: %s" % (e, subject))
    ex("INSERT INTO mails(subject,html,text,sent_count,fail_count,sent) VALUES(?,?,?,?,0,?)",
       subject, html, r.arg("text_body"), len(emails), now())
    return {"ok": True, "sent_count": len(emails), "fail_count": 0}

@api("admin_msg")
def admin_msg(r):
    need_admin(r)
    if r.method != "POST":
        total, pages, rows = paged(r.int("p", 1), "SELECT COUNT(*) FROM broadcasts", "SELECT * FROM broadcasts ORDER BY id DESC")
        return {"total": total, "pages": pages, "list": [
            {"id": b["id"], "title": b["title"], "preview": preview(b["content"]), "content_type": b["content_type"],
             "target_type": b["target_type"], "target_name": b["target_name"], "sent_count": b["sent_count"],
             "sent": b["sent"]} for b in rows]}
    if r.arg("act") == "delete":      # also withdraws the site messages it created
        ex("DELETE FROM site_msgs WHERE bc_id=?", r.int("id"))
        if not ex("DELETE FROM broadcasts WHERE id=?", r.int("id")).rowcount: raise E(404, "记录不存在")
        return {"ok": True}
    if r.arg("act") != "send": raise E(400, "未知操作")
    title, content = r.arg("title").strip(), r.arg("content").strip()
    ctype, target = r.arg("content_type") or "text", r.arg("target_type") or "all"
    if not title or not content: raise E(400, "标题和内容必填")
    if ctype not in ("text", "html") or target not in ("all", "single"): raise E(400, "参数错误")
    users = q("SELECT id, username FROM users") if target == "all" else [target_user(r, "target_uid")]
    bid = ex("INSERT INTO broadcasts(title,content,content_type,target_type,target_name,sent_count,sent) VALUES(?,?,?,?,?,?,?)",
             title, content, ctype, target, "所有人" if target == "all" else users[0]["username"], len(users), now()).lastrowid
    for u in users: site_msg(u["id"], "announcement" if target == "all" else "notice", title, content, ctype, bid)
    return {"ok": True, "sent_count": len(users)}


# ---------- HTTP ----------
class Handler(BaseHTTPRequestHandler):
    server_version = "StubServer/1"

    def do_GET(self): self.handle_any("GET")
    def do_POST(self): self.handle_any("POST")

    def handle_any(self, method):
        url = urlsplit(self.path)
        m = re.search(r"(?:^|;)\s*PHPSESSID=([0-9a-f]{32})", self.headers.get("Cookie", ""))
        token, new_cookie = (m.group(1), False) if m and m.group(1) in SESSIONS else (secrets.token_hex(16), True)
        sess = SESSIONS.setdefault(token, {})
        cookie = "PHPSESSID=%s; Path=/; HttpOnly" % token if new_cookie else None
        try:
            if url.path.startswith("/api/up/") and method == "GET": return self.send_file(url.path[5:], cookie)
            if url.path == "/api/avatar.php":
                u = q1("SELECT avatar FROM users WHERE id=?", int(re.sub(r"\D", "", parse_qs(url.query).get("u", ["0"])[0]) or 0) - 10000)
                return self.send_file(u["avatar"] if u and u["avatar"] else "", cookie)
            route = re.fullmatch(r"/api/([a-z_]+)\.php", url.path)
            if not route or route.group(1) not in ROUTES: raise E(404, "接口不存在")
            query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            form, files = {}, {}
            if method == "POST":
                size = int(self.headers.get("Content-Length") or 0)
                if size > 64 * 1024 * 1024: raise E(413, "上传内容过大")
                body, ctype = self.rfile.read(size), self.headers.get("Content-Type", "")
                if ctype.startswith("multipart/form-data"): form, files = parse_multipart(body, ctype)
                else: form = {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}
            with LOCK: result = ROUTES[route.group(1)](Req(method, query, form, files, sess))
            self.send_json(200, result, cookie)
        except E as e:
            self.send_json(e.status, {"error": e.msg}, cookie)
        except Exception as e:       # keep the stub alive and say what broke
            log("error:", repr(e))
            self.send_json(500, {"error": "服务器错误：%s" % e}, cookie)

    def send_json(self, status, obj, cookie):
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_bytes(status, body, "application/json; charset=utf-8", cookie)

    def send_file(self, rel, cookie):
        path = os.path.realpath(os.path.join(DATA, rel))
        if not rel.startswith("up/") or not path.startswith(os.path.join(DATA, "up") + os.sep) or not os.path.isfile(path):
            raise E(404, "文件不存在")
        with open(path, "rb") as f: data = f.read()
        self.send_bytes(200, data, mimetypes.guess_type(path)[0] or "application/octet-stream", cookie)

    def send_bytes(self, status, body, ctype, cookie):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if cookie: self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args): log(self.command, self.path, "->", args[1] if len(args) > 1 else "")


if __name__ == "__main__":
    port = int(os.environ.get("STUB_PORT", "8765"))
    if not os.environ.get("STUB_ADMIN_PASSWORD") and not q1("SELECT 1 FROM settings WHERE k='admin_pw'"):
        log("STUB_ADMIN_PASSWORD is not set: admin login is refused")
    log("stand-in server on http://127.0.0.1:%d/api/  data: %s" % (port, DATA))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
