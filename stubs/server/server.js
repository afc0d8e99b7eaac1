// Stand-in for the app's backend: the HTTP API (/api/..., /pay/..., /uploads/...) and the socket.io
// realtime channel on one port. Everything lives in memory and every answer is built from what the
// app sent; only the catalogues (a few users, rooms and gifts) come from seed.json. The routes
// under /test/ are not part of the backend: Robolectric tests use them to make "the other side"
// act and to read what the app stored.
//
// This file holds what every area shares (users and sign-in, follows, the wallet and gifts,
// notifications, uploads, the socket's sign-in); each file in areas/ adds the routes, state and
// socket events of one area of the app through the `app` object below.
const fs = require('fs');
const path = require('path');
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const seed = require('./seed.json');

const users = [];
const tokens = new Map();        // token -> userId
const follows = new Map();       // userId -> Set of the user ids that this user follows
const followedAt = new Map();    // "follower>followed" -> when that follow began (ms)
const notifications = {};        // userId -> [notification], oldest first
const blocks = {};               // userId -> [blocked userId]
const presence = new Map();      // userId -> Set of socket ids that said presence:on
const files = new Map();         // /uploads/... path -> {type, data}
let nextNotifId = 1;

// The sign-in provider gives each account a profile picture; standing in for it, every user gets
// a plain square of one colour of their own (a 24-bit BMP, which Android decodes).
function avatarImage(n) {
  const w = 32, row = w * 3, size = 54 + row * w, b = Buffer.alloc(size);
  const rgb = [[0x3b, 0x82, 0xf6], [0xe9, 0x1e, 0x63], [0x22, 0xc5, 0x5e], [0xf5, 0x9e, 0x0b], [0xa8, 0x55, 0xf7], [0x06, 0xb6, 0xd4]][n % 6];
  b.write('BM', 0);
  b.writeUInt32LE(size, 2);
  b.writeUInt32LE(54, 10);
  b.writeUInt32LE(40, 14);
  b.writeInt32LE(w, 18);
  b.writeInt32LE(w, 22);
  b.writeUInt16LE(1, 26);
  b.writeUInt16LE(24, 28);
  b.writeUInt32LE(row * w, 34);
  for (let i = 54; i < size; i += 3) { b[i] = rgb[2]; b[i + 1] = rgb[1]; b[i + 2] = rgb[0]; }
  return b;
}

function newUser(name, countryCode) {
  const n = users.length + 1;
  const avatarUrl = '/uploads/avatar-u' + n + '.bmp';
  files.set(avatarUrl, { type: 'image/bmp', data: avatarImage(n) });
  const u = { id: 'u' + n, userIdNum: String(100000 + n), name, avatarUrl, countryCode: countryCode || '',
    coins: 0, diamonds: 0, isCoinSeller: false, isAdmin: false };
  users.push(u);
  return u;
}
const userById = (id) => users.find((u) => u.id === id);
const userByName = (name) => users.find((u) => u.name === name);
// A user may be named by the internal id or by the public numeric ID that the app shows, or by an
// ID that a special ID replaced (areas/store.js).
const userByIdent = (ident) => users.find((u) => u.id === String(ident) || u.userIdNum === String(ident)
  || (u.idAliases || []).includes(String(ident)));

// Seeded users may carry a role and balances (a coin seller, an admin) besides their name.
for (const s of seed.users) Object.assign(newUser(s.name, s.countryCode), s.extra || {});

const fail = (status, error) => ({ status, body: { ok: false, error } });
const inbox = (uid) => (notifications[uid] = notifications[uid] || []);
const following = (uid) => { if (!follows.has(uid)) follows.set(uid, new Set()); return follows.get(uid); };
const followers = (uid) => users.filter((u) => following(u.id).has(uid)).map((u) => u.id);
// Friends are users who follow each other.
const friendsOf = (uid) => [...following(uid)].filter((other) => following(other).has(uid));

// A user as lists show one; the app reads name, username or displayName depending on the screen.
const userRow = (u) => ({ id: u.id, name: u.name, username: u.name, displayName: u.name, avatarUrl: u.avatarUrl,
  userIdNum: u.userIdNum, countryCode: u.countryCode, online: presence.has(u.id) });

function notify(uid, fields) {
  const n = { id: nextNotifId++, title: fields.title || '', body: fields.body || '', type: fields.type || '',
    refId: fields.refId || '', data: fields.data || {}, read: false, createdAt: new Date().toISOString() };
  inbox(uid).push(n);
  return n;
}

// Stores an upload and returns its absolute URL, on the host that the request came to.
function saveFile(req, data, type, ext) {
  const p = '/uploads/' + crypto.randomBytes(8).toString('hex') + (ext ? '.' + ext : '');
  files.set(p, { type: type || 'application/octet-stream', data });
  return 'http://' + req.headers.host + p;
}

const app = {
  seed, users, tokens, follows, followedAt, notifications, blocks, presence, files,
  newUser, userById, userByName, userByIdent, userRow, fail, inbox, notify, following, followers, friendsOf, saveFile,
  // Each route is [method, path pattern, handler, public]. A handler gets {me, params, query, body,
  // raw, req} and returns a JSON body, {status: number, body} for a non-200 answer, or {file: {type, data}}.
  routes: [],
  onSocket: [],     // functions called with each new socket, to add that area's events
  giftHooks: [],    // functions called with {from, to, gift, qty, value, body} after a gift is sent
  state: {},        // what GET /test/state shows besides the users, filled in by the areas
  io: null,
  emitTo: (uid, event, payload) => app.io.to(String(uid)).emit(event, payload),
  // Tells the user's app their balance after it changed.
  wallet: (u) => app.emitTo(u.id, 'wallet:update', { coins: u.coins, diamonds: u.diamonds }),
};

app.routes.push(
  ['POST', /^\/api\/auth\/login$/, ({ body }) => {
    // Any non-empty name signs in, because the sign-in SDK is a plain stand-in too; the same name
    // is always the same user.
    const name = String(body.name || '').trim();
    if (!name) return fail(400, 'name required');
    const user = userByName(name) || newUser(name);
    const token = crypto.randomBytes(16).toString('hex');
    tokens.set(token, user.id);
    return { ok: true, token, user };
  }, true],
  ['GET', /^\/api\/auth\/me$/, ({ me }) => ({ user: me })],
  ['POST', /^\/api\/users\/me\/auto-country$/, ({ me, body }) => {
    me.countryCode = String(body.countryCode || '');
    return { ok: true };
  }],
  ['POST', /^\/api\/blocks\/sync$/, ({ me, body }) => {
    blocks[me.id] = [...new Set([...(blocks[me.id] || []), ...(body.userIds || []).map(String)])];
    return { ok: true };
  }],
  // An image comes as a data URL in JSON: {data: "data:image/jpeg;base64,..."} -> {ok, url}.
  ['POST', /^\/api\/upload$/, ({ body, req }) => {
    const m = /^data:([^;,]+)?(;base64)?,(.*)$/s.exec(String(body.data || ''));
    if (!m) return fail(400, 'data required');
    const type = m[1] || 'application/octet-stream';
    const data = m[2] ? Buffer.from(m[3], 'base64') : Buffer.from(decodeURIComponent(m[3]));
    return { ok: true, url: saveFile(req, data, type, type.split('/')[1]) };
  }],
  ['GET', /^(\/uploads\/.+)$/, ({ params }) => {
    const f = files.get(params[0]);
    return f ? { file: f } : fail(404, 'not found');
  }, true],
  ['GET', /^\/api\/friends$/, ({ me }) => ({ friends: friendsOf(me.id).map(userById).map(userRow) })],
  ['GET', /^\/api\/friends\/following$/, ({ me }) => ({ users: [...following(me.id)].map(userById).map(userRow) })],
  ['GET', /^\/api\/friends\/fans$/, ({ me }) => ({ users: followers(me.id).map(userById).map(userRow) })],
  ['POST', /^\/api\/friends\/(follow|unfollow)$/, ({ me, params, body }) => {
    const other = userByIdent(body.userId);
    if (!other) return fail(404, 'user not found');
    if (other.id === me.id) return fail(400, 'you cannot follow yourself');
    if (params[0] === 'unfollow') following(me.id).delete(other.id);
    else if (!following(me.id).has(other.id)) {
      following(me.id).add(other.id);
      followedAt.set(me.id + '>' + other.id, Date.now());
    }
    return { ok: true, following: following(me.id).has(other.id) };
  }],
  ['GET', /^\/api\/gifts$/, () => ({ gifts: seed.gifts })],
  ['GET', /^\/api\/wallet$/, ({ me }) => ({ wallet: { coins: me.coins, diamonds: me.diamonds } })],
  // A gift costs its price in coins per piece; the receiver gets as many diamonds. The areas react
  // to it through giftHooks (the room shows it, a PK battle scores it, a Ludo match counts it).
  ['POST', /^\/api\/gifts\/send$/, ({ me, body }) => {
    const gift = seed.gifts.find((g) => g.id === String(body.giftId || ''));
    if (!gift) return fail(400, 'unknown gift');
    const to = userByIdent(body.receiverId);
    if (!to) return fail(404, 'user not found');
    if (to.id === me.id) return fail(400, 'you cannot send a gift to yourself');
    const qty = Math.max(1, parseInt(body.qty, 10) || 1);
    const value = gift.price * qty;
    if (me.coins < value) return fail(400, 'insufficient coins');
    me.coins -= value;
    to.diamonds += value;
    for (const u of [me, to]) app.wallet(u);
    for (const hook of app.giftHooks) hook({ from: me, to, gift, qty, value, body });
    return { ok: true, coins: me.coins };
  }],
  ['GET', /^\/api\/notifications$/, ({ me }) => ({ notifications: inbox(me.id).slice().reverse() })],
  ['GET', /^\/api\/notifications\/unread-count$/, ({ me }) => ({ count: inbox(me.id).filter((n) => !n.read).length })],
  // Marks the given ids read, or all of them when no ids are sent.
  ['POST', /^\/api\/notifications\/read$/, ({ me, body }) => {
    const ids = Array.isArray(body.ids) ? body.ids.map(Number) : null;
    for (const n of inbox(me.id)) if (!ids || ids.includes(n.id)) n.read = true;
    return { ok: true };
  }],
  ['POST', /^\/test\/notify$/, ({ body }) => {
    if (!userById(body.userId)) return fail(404, 'user not found');
    // The app has no socket event for the inbox: NotifService polls GET /api/notifications (every
    // 25 s and on each socket connect), so storing the item is all there is to do.
    return { ok: true, notification: notify(body.userId, body) };
  }, true],
  // Makes one user follow another, as that user's own app would.
  ['POST', /^\/test\/follow$/, ({ body }) => {
    if (!userById(body.userId) || !userById(body.targetId)) return fail(404, 'user not found');
    following(body.userId).add(body.targetId);
    return { ok: true };
  }, true],
  // Signs a user in without the app, to act as "the other side" over HTTP.
  ['POST', /^\/test\/token$/, ({ body }) => {
    const user = userById(body.userId) || userByName(body.name);
    if (!user) return fail(404, 'user not found');
    const token = crypto.randomBytes(16).toString('hex');
    tokens.set(token, user.id);
    return { ok: true, token, user };
  }, true],
  ['POST', /^\/test\/emit$/, ({ body }) => {
    app.emitTo(body.userId, body.event, body.payload || {});
    return { ok: true, sockets: app.io.sockets.adapter.rooms.get(String(body.userId))?.size || 0 };
  }, true],
  ['GET', /^\/test\/state$/, () => {
    const connected = {};
    for (const u of users) connected[u.id] = app.io.sockets.adapter.rooms.get(u.id)?.size || 0;
    const follow = {};
    for (const [uid, set] of follows) follow[uid] = [...set];
    return { ...app.state, users, notifications, blocks, follows: follow, online: [...presence.keys()], connected };
  }, true],
);

for (const f of fs.readdirSync(path.join(__dirname, 'areas')).filter((n) => n.endsWith('.js')).sort()) {
  require(path.join(__dirname, 'areas', f))(app);
}

function send(res, status, body) {
  const data = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(data) });
  res.end(data);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://stub');
  // ApiClient sends PATCH (which HttpURLConnection lacks) as POST with this header.
  const method = String(req.headers['x-http-method-override'] || req.method).toUpperCase();
  let params = null;
  const route = app.routes.find(([m, re]) => m === method && (params = url.pathname.match(re)));
  if (!route) return send(res, 404, { ok: false, error: 'not found' });
  const token = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
  const me = userById(tokens.get(token)) || null;
  if (!me && !route[3]) return send(res, 401, { ok: false, error: 'unauthorized' });
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', async () => {
    const raw = Buffer.concat(chunks);
    let body = {};
    // Files may come as raw bytes or multipart (handlers read `raw`); everything else is JSON.
    if (!/multipart|octet-stream|^(video|image|audio)\//i.test(req.headers['content-type'] || '')) {
      try {
        const text = raw.toString('utf8');
        if (text.trim()) body = JSON.parse(text);
      } catch (e) {
        return send(res, 400, { ok: false, error: 'bad json' });
      }
    }
    let out;
    try {
      out = await route[2]({ me, params: params.slice(1), query: url.searchParams, body: body || {}, raw, req });
    } catch (e) {
      console.error(e);
      return send(res, 500, { ok: false, error: 'server error' });
    }
    if (out && out.file) {
      res.writeHead(200, { 'Content-Type': out.file.type, 'Content-Length': out.file.data.length });
      res.end(out.file.data);
    } else if (out && typeof out.status === 'number' && 'body' in out) send(res, out.status, out.body);
    else send(res, 200, out);
  });
});

// The app's client is socket.io-client 2.1 for Java, which speaks Engine.IO v3.
const io = new Server(server, { allowEIO3: true, maxHttpBufferSize: 1e8 });
app.io = io;

function setPresence(socket, on) {
  const uid = socket.data.userId;
  if (!uid) return;
  const set = presence.get(uid) || new Set();
  const was = set.size > 0;
  if (on) set.add(socket.id); else set.delete(socket.id);
  if (set.size) presence.set(uid, set); else presence.delete(uid);
  if (was !== set.size > 0) io.emit('presence:update', { userId: uid, online: set.size > 0 });
}

io.on('connection', (socket) => {
  // The app emits auth {token} on every connect; a socket joins the room named by its user id, so
  // events for a user reach all of that user's sockets.
  socket.on('auth', (p) => {
    const uid = tokens.get(p && p.token);
    if (!uid) return;
    socket.data.userId = uid;
    socket.join(uid);
  });
  socket.on('presence:on', () => setPresence(socket, true));
  socket.on('presence:off', () => setPresence(socket, false));
  socket.on('disconnect', () => setPresence(socket, false));
  for (const add of app.onSocket) add(socket);
});

server.listen(Number(process.env.PORT || 0), '127.0.0.1', () => {
  console.log('WARA_SERVER_PORT=' + server.address().port);
});
