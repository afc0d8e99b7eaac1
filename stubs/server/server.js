// Stand-in for the app's backend: the HTTP API (/api/..., /pay/..., /uploads/...) and the socket.io
// realtime channel on one port. Everything lives in memory and every answer is built from what the
// app sent; only the catalogues (a few users, rooms and gifts) come from seed.json. The routes
// under /test/ are not part of the backend: Robolectric tests use them to make "the other side"
// act and to read what the app stored.
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const seed = require('./seed.json');

const users = [];
const tokens = new Map();        // token -> userId
const families = [];
const rooms = [];
const notifications = {};        // userId -> [notification], oldest first
const blocks = {};               // userId -> [blocked userId]
const presence = new Map();      // userId -> Set of socket ids that said presence:on
const refusedVoice = new Set();  // match ids whose next voice-token request is refused
let nextNotifId = 1;

function newUser(name, countryCode) {
  const n = users.length + 1;
  const u = { id: 'u' + n, userIdNum: String(100000 + n), name, avatarUrl: '', countryCode: countryCode || '',
    coins: 0, diamonds: 0, isCoinSeller: false, isAdmin: false };
  users.push(u);
  return u;
}
const userById = (id) => users.find((u) => u.id === id);
const userByName = (name) => users.find((u) => u.name === name);

for (const s of seed.users) newUser(s.name, s.countryCode);
for (const s of seed.rooms) {
  const host = userByName(s.host);
  rooms.push({ id: 'r' + (rooms.length + 1), title: s.title, cover: '', category: s.category, background: s.background,
    hostId: host.id, hostName: host.name, hostCountry: host.countryCode, countryCode: host.countryCode,
    seatUsers: s.seated.map((n) => ({ id: userByName(n).id, avatarUrl: '', speaking: false })),
    seatCount: s.seatCount, onlineNow: s.onlineNow, locked: !!s.locked });
}

// A family is stored with its member ids; the owner's fields and the viewer's "joined" flag are
// filled in when it is listed, so a renamed owner shows up everywhere.
function familyView(f, me) {
  const owner = userById(f.ownerId) || {};
  return { id: f.id, name: f.name, description: f.description, privacy: f.privacy, ownerId: f.ownerId,
    ownerName: owner.name || '', ownerUserIdNum: owner.userIdNum || '', ownerAvatarUrl: owner.avatarUrl || '',
    members: f.memberIds.length, joined: !!me && f.memberIds.includes(me.id), pending: false, createdAt: f.createdAt };
}

const fail = (status, error) => ({ status, body: { ok: false, error } });
const inbox = (uid) => (notifications[uid] = notifications[uid] || []);

// Each route is [method, path pattern, handler, public]. A handler gets {me, params, query, body}
// and returns a JSON body, or {status, body} for a non-200 answer.
const routes = [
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
  ['GET', /^\/api\/profile\/([^/]+)$/, ({ params }) => {
    const user = userById(params[0]);
    return user ? { user } : fail(404, 'user not found');
  }, true],
  ['GET', /^\/api\/families$/, ({ me }) => ({ families: families.map((f) => familyView(f, me)) }), true],
  ['GET', /^\/api\/families\/search$/, ({ me, query }) => {
    const q = (query.get('q') || '').toLowerCase();
    return { families: families.filter((f) => f.name.toLowerCase().includes(q)).map((f) => familyView(f, me)) };
  }],
  ['POST', /^\/api\/families$/, ({ me, body }) => {
    const name = String(body.name || '').trim();
    if (!name) return fail(400, 'name required');
    const f = { id: 'f' + (families.length + 1), name, description: String(body.description || ''),
      privacy: body.privacy === 'private' ? 'private' : 'public', ownerId: me.id, memberIds: [me.id],
      createdAt: new Date().toISOString() };
    families.push(f);
    return { ok: true, family: familyView(f, me) };
  }],
  // Pages are numbered from 1 (the default); limit defaults to 20.
  ['GET', /^\/api\/rooms$/, ({ query }) => {
    const page = Math.max(1, parseInt(query.get('page'), 10) || 1);
    const limit = Math.max(1, parseInt(query.get('limit'), 10) || 20);
    const start = (page - 1) * limit;
    return { rooms: rooms.slice(start, start + limit), page, hasMore: start + limit < rooms.length };
  }],
  ['GET', /^\/api\/rooms\/([^/]+)$/, ({ params }) => {
    const room = rooms.find((r) => r.id === params[0]);
    return room ? { room } : fail(404, 'room not found');
  }],
  // Chat itself comes with the messages area; until then nobody has sent a message, so there is no
  // conversation to list and nothing unread.
  ['GET', /^\/api\/messages\/conversations$/, () => ({ conversations: [] })],
  ['GET', /^\/api\/gifts$/, () => ({ gifts: seed.gifts })],
  ['GET', /^\/api\/notifications$/, ({ me }) => ({ notifications: inbox(me.id).slice().reverse() })],
  ['GET', /^\/api\/notifications\/unread-count$/, ({ me }) => ({ count: inbox(me.id).filter((n) => !n.read).length })],
  // Marks the given ids read, or all of them when no ids are sent.
  ['POST', /^\/api\/notifications\/read$/, ({ me, body }) => {
    const ids = Array.isArray(body.ids) ? body.ids.map(Number) : null;
    for (const n of inbox(me.id)) if (!ids || ids.includes(n.id)) n.read = true;
    return { ok: true };
  }],
  ['POST', /^\/api\/ludo\/voice-token$/, ({ body }) => {
    if (!body.matchId) return fail(400, 'matchId required');
    if (refusedVoice.delete(String(body.matchId))) return fail(503, 'voice unavailable');
    return { ok: true, token: crypto.randomBytes(16).toString('hex'), meetingId: 'ludo-' + body.matchId };
  }],
  // The app always sends a match id, so a refusal has to be asked for: the next voice-token request
  // for this match is refused, as a real backend does when its voice service cannot issue one.
  ['POST', /^\/test\/refuse-voice$/, ({ body }) => {
    refusedVoice.add(String(body.matchId));
    return { ok: true };
  }, true],
  ['POST', /^\/test\/notify$/, ({ body }) => {
    if (!userById(body.userId)) return fail(404, 'user not found');
    // The app has no socket event for the inbox: NotifService polls GET /api/notifications (every
    // 25 s and on each socket connect), so storing the item is all there is to do.
    const n = { id: nextNotifId++, title: body.title || '', body: body.body || '', type: body.type || '',
      refId: body.refId || '', data: body.data || {}, read: false, createdAt: new Date().toISOString() };
    inbox(body.userId).push(n);
    return { ok: true, notification: n };
  }, true],
  ['POST', /^\/test\/emit$/, ({ body }) => {
    io.to(String(body.userId)).emit(body.event, body.payload || {});
    return { ok: true, sockets: io.sockets.adapter.rooms.get(String(body.userId))?.size || 0 };
  }, true],
  ['GET', /^\/test\/state$/, () => {
    const connected = {};
    for (const u of users) connected[u.id] = io.sockets.adapter.rooms.get(u.id)?.size || 0;
    return { users, families, rooms, notifications, blocks, online: [...presence.keys()], connected };
  }, true],
];

function send(res, status, body) {
  const data = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(data) });
  res.end(data);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://stub');
  let params = null;
  const route = routes.find(([method, re]) => method === req.method && (params = url.pathname.match(re)));
  if (!route) return send(res, 404, { ok: false, error: 'not found' });
  const token = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
  const me = userById(tokens.get(token)) || null;
  if (!me && !route[3]) return send(res, 401, { ok: false, error: 'unauthorized' });
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    let body = {};
    try {
      const raw = Buffer.concat(chunks).toString('utf8');
      if (raw.trim()) body = JSON.parse(raw);
    } catch (e) {
      return send(res, 400, { ok: false, error: 'bad json' });
    }
    const out = route[2]({ me, params: params.slice(1), query: url.searchParams, body: body || {} });
    if (out && out.status) send(res, out.status, out.body);
    else send(res, 200, out);
  });
});

// The app's client is socket.io-client 2.1 for Java, which speaks Engine.IO v3.
const io = new Server(server, { allowEIO3: true });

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
});

server.listen(Number(process.env.PORT || 0), '127.0.0.1', () => {
  console.log('WARA_SERVER_PORT=' + server.address().port);
});
