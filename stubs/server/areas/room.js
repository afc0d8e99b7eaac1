// Party rooms: the list on the Party tab, a room by id, and everything inside a room: its members
// and seats (the seat_update event to everyone in the room), chat, the voice token, music and song
// uploads, gifts shown in the room, plus the emoji manifests and SVIP levels the room's views load.
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

module.exports = (app) => {
  const rooms = [];
  // Who is in each room and what was said there, by room id; kept off the room itself, which the
  // list and the app carry around.
  const members = {};
  const chat = {};
  const refusedVoice = new Set();  // room ids whose next voice-token request is refused
  Object.assign(app.state, { rooms, roomMembers: members, roomChat: chat });
  for (const s of app.seed.rooms) {
    const host = app.userByName(s.host);
    // The host has a seat of its own; the seated users other than the host fill the mic seats in order.
    const seated = s.seated.filter((n) => n !== s.host).map(app.userByName);
    // The host's SVIP level brings that level's character kind and art from the catalogue.
    const look = app.seed.svipLevels.find((l) => l.level === host.svipLevel) || {};
    const seats = [];
    for (let i = 0; i < s.seatCount; i++) {
      const u = seated[i];
      seats.push(u ? { index: i, status: 'OCCUPIED', userId: u.id, userName: u.name } : { index: i, status: 'EMPTY' });
    }
    rooms.push({ id: 'r' + (rooms.length + 1), title: s.title, cover: '', category: s.category, background: s.background,
      hostId: host.id, hostName: host.name, hostCountry: host.countryCode, countryCode: host.countryCode,
      hostOnMic: s.seated.includes(s.host), seatUsers: [], seats, seatCount: s.seatCount, onlineNow: s.onlineNow,
      locked: !!s.locked, svipLevel: host.svipLevel || 0,
      svipKind: look.kind, svipArt: look.art, music: null });
  }
  for (const r of rooms) { members[r.id] = []; chat[r.id] = []; }
  const byId = (id) => rooms.find((r) => r.id === id);
  const channel = (room) => 'room:' + room.id;

  // The Party tab's tiles show who is on the mic: the host when seated, then the occupied seats.
  function refreshSeatUsers(room) {
    const ids = (room.hostOnMic ? [room.hostId] : []).concat(room.seats.filter((s) => s.userId).map((s) => s.userId));
    room.seatUsers = ids.map((id) => ({ id, avatarUrl: app.userById(id)?.avatarUrl || '', speaking: false }));
  }
  rooms.forEach(refreshSeatUsers);

  function seatUpdate(room) {
    refreshSeatUsers(room);
    app.io.to(channel(room)).emit('seat_update', { roomId: room.id, host: { uid: room.hostId, name: room.hostName },
      seats: room.seats });
  }

  // Frees the user's seat, if any; true when a seat was freed.
  function standUp(room, uid) {
    const seat = room.seats.find((s) => s.userId === uid);
    if (!seat) return false;
    delete seat.userId;
    delete seat.userName;
    seat.status = 'EMPTY';
    return true;
  }

  function leave(room, uid) {
    members[room.id] = members[room.id].filter((m) => m !== uid);
    standUp(room, uid);
    seatUpdate(room);
  }

  function post(room, fields) {
    const message = { id: crypto.randomBytes(6).toString('hex'), at: Date.now(), ...fields };
    chat[room.id].push(message);
    app.io.to(channel(room)).emit('room:message', { roomId: room.id, message });
    return message;
  }

  // The socket of WaraSocketManager carries no sign-in: the events name the user themselves.
  app.onSocket.push((socket) => {
    socket.on('join_voice_room', (p) => {
      const room = byId(String(p && p.roomId));
      const user = app.userById(String(p && p.userId));
      if (!room || !user) return;
      socket.join(channel(room));
      if (!members[room.id].includes(user.id)) members[room.id].push(user.id);
      seatUpdate(room);
      // The room's current track follows the seats, so a newcomer hears what the others hear.
      socket.emit('room:music', { roomId: room.id, music: room.music });
    });
    socket.on('leave_voice_room', (p) => {
      const room = byId(String(p && p.roomId));
      if (!room) return;
      socket.leave(channel(room));
      leave(room, String(p.userId));
    });
  });

  // A gift sent from inside a room is shown there as a chat line from the sender.
  app.giftHooks.push(({ from, to, gift, qty, body }) => {
    const room = byId(String(body.roomId || ''));
    if (room) post(room, { userId: from.id, name: from.name, gift: { id: gift.id, name: gift.name, icon: gift.icon, qty, toName: to.name } });
  });

  const lottie = (hex) => {
    const c = [1, 3, 5].map((i) => Math.round(parseInt(hex.substr(i, 2), 16) / 2.55) / 100).concat(1);
    const ease = { i: { x: [0.5], y: [1] }, o: { x: [0.5], y: [0] } };
    return { v: '5.7.4', fr: 30, ip: 0, op: 30, w: 100, h: 100, nm: hex, ddd: 0, assets: [], layers: [{ ddd: 0, ind: 1, ty: 4,
      nm: 'dot', sr: 1, ao: 0, ip: 0, op: 30, st: 0, bm: 0, ks: { o: { a: 0, k: 100 }, r: { a: 0, k: 0 },
        p: { a: 0, k: [50, 50, 0] }, a: { a: 0, k: [0, 0, 0] }, s: { a: 1, k: [{ t: 0, s: [80, 80, 100], ...ease },
          { t: 15, s: [100, 100, 100], ...ease }, { t: 30, s: [80, 80, 100] }] } },
      shapes: [{ ty: 'gr', it: [{ ty: 'el', p: { a: 0, k: [0, 0] }, s: { a: 0, k: [80, 80] }, d: 1 },
        { ty: 'fl', c: { a: 0, k: c }, o: { a: 0, k: 100 }, r: 1 },
        { ty: 'tr', p: { a: 0, k: [0, 0] }, a: { a: 0, k: [0, 0] }, s: { a: 0, k: [100, 100] }, r: { a: 0, k: 0 }, o: { a: 0, k: 100 } }] }] }] };
  };
  // Downloaded emoji: animations beyond the ones the app bundles, and the static 3D images.
  const animations = { '2764.json': lottie('#FF3D7F'), '1f60d.json': lottie('#FF5C8A') };
  const staticDir = path.join(__dirname, '..', 'emoji_3d');
  const svipDir = path.join(__dirname, '..', 'svip');
  const json = (o) => ({ file: { type: 'application/json', data: Buffer.from(JSON.stringify(o)) } });
  const image = (dir, name, type) => {
    const f = path.join(dir, name);
    return fs.existsSync(f) ? { file: { type, data: fs.readFileSync(f) } } : app.fail(404, 'not found');
  };

  app.routes.push(
    // Pages are numbered from 1 (the default); limit defaults to 20.
    ['GET', /^\/api\/rooms$/, ({ query }) => {
      const page = Math.max(1, parseInt(query.get('page'), 10) || 1);
      const limit = Math.max(1, parseInt(query.get('limit'), 10) || 20);
      const start = (page - 1) * limit;
      return { rooms: rooms.slice(start, start + limit), page, hasMore: start + limit < rooms.length };
    }],
    ['GET', /^\/api\/rooms\/([^/]+)$/, ({ params }) => {
      const room = byId(params[0]);
      return room ? { room } : app.fail(404, 'room not found');
    }],
    ['GET', /^\/api\/rooms\/([^/]+)\/members$/, ({ params }) => {
      const room = byId(params[0]);
      return room ? { members: members[room.id].map(app.userById).map(app.userRow) } : app.fail(404, 'room not found');
    }],
    // Takes the seat at body.index, moving the user from the seat they held.
    ['POST', /^\/api\/rooms\/([^/]+)\/seat$/, ({ me, params, body }) => {
      const room = byId(params[0]);
      if (!room) return app.fail(404, 'room not found');
      const seat = room.seats[parseInt(body.index, 10)];
      if (!seat) return app.fail(400, 'no such seat');
      if (me.id === room.hostId) return app.fail(400, 'the host has a seat of its own');
      if (seat.status === 'LOCKED') return app.fail(400, 'this seat is locked');
      if (seat.userId && seat.userId !== me.id) return app.fail(409, 'this seat is taken');
      standUp(room, me.id);
      Object.assign(seat, { status: 'OCCUPIED', userId: me.id, userName: me.name });
      seatUpdate(room);
      return { ok: true };
    }],
    ['POST', /^\/api\/rooms\/([^/]+)\/seat\/leave$/, ({ me, params }) => {
      const room = byId(params[0]);
      if (!room) return app.fail(404, 'room not found');
      if (standUp(room, me.id)) seatUpdate(room);
      return { ok: true };
    }],
    ['POST', /^\/api\/rooms\/([^/]+)\/leave$/, ({ me, params }) => {
      const room = byId(params[0]);
      if (!room) return app.fail(404, 'room not found');
      leave(room, me.id);
      return { ok: true };
    }],
    ['POST', /^\/api\/rooms\/([^/]+)\/voice-token$/, ({ params }) => {
      const room = byId(params[0]);
      if (!room) return app.fail(404, 'room not found');
      if (refusedVoice.delete(room.id)) return app.fail(503, 'voice unavailable');
      return { ok: true, token: crypto.randomBytes(16).toString('hex'), meetingId: 'room-' + room.id };
    }],
    // As in Ludo, a refusal has to be asked for: the next voice-token request for this room is refused.
    ['POST', /^\/test\/refuse-room-voice$/, ({ body }) => {
      refusedVoice.add(String(body.roomId));
      return { ok: true };
    }, true],
    ['POST', /^\/api\/rooms\/([^/]+)\/messages$/, ({ me, params, body }) => {
      const room = byId(params[0]);
      if (!room) return app.fail(404, 'room not found');
      const text = String(body.text || '').trim();
      if (!text) return app.fail(400, 'message required');
      return { ok: true, message: post(room, { userId: me.id, name: me.name, text }) };
    }],
    // Sets the room's track; everyone in the room plays it from positionMs.
    ['POST', /^\/api\/rooms\/([^/]+)\/music$/, ({ me, params, body }) => {
      const room = byId(params[0]);
      if (!room) return app.fail(404, 'room not found');
      const url = String(body.url || '');
      room.music = url ? { url, title: String(body.title || 'Room music'), playing: body.playing !== false,
        positionMs: Math.max(0, parseInt(body.positionMs, 10) || 0), durationMs: Math.max(0, parseInt(body.durationMs, 10) || 0),
        byUserId: me.id } : null;
      app.io.to(channel(room)).emit('room:music', { roomId: room.id, music: room.music });
      return { ok: true, music: room.music };
    }],
    // The song comes as the raw request body, named by ?name= (and X-File-Name).
    ['POST', /^\/api\/room-music\/upload$/, ({ query, raw, req }) => {
      if (!raw.length) return app.fail(400, 'file required');
      const type = String(req.headers['content-type'] || 'application/octet-stream');
      const ext = (/\.([A-Za-z0-9]{1,5})$/.exec(String(query.get('name') || '')) || [])[1] || 'bin';
      return { ok: true, url: app.saveFile(req, raw, type, ext) };
    }],
    ['GET', /^\/api\/svip\/levels$/, () => ({ levels: app.seed.svipLevels })],
    ['GET', /^\/emoji_anim\/manifest\.json$/, () => json({ version: 1,
      items: Object.keys(animations).map((file) => ({ codepoints: file.split('.')[0].toUpperCase(), file })) }), true],
    ['GET', /^\/emoji_anim\/([^/]+)$/, ({ params }) => animations[params[0]] ? json(animations[params[0]]) : app.fail(404, 'not found'), true],
    ['GET', /^\/emoji_3d\/manifest\.json$/, () => json({ version: 1,
      items: fs.readdirSync(staticDir).map((f) => ({ codepoints: f.split('.')[0].toUpperCase() })) }), true],
    ['GET', /^\/emoji_3d\/webp\/([0-9a-f-]+\.webp)$/, ({ params }) => image(staticDir, params[0], 'image/webp'), true],
    ['GET', /^\/svip\/(\d+\.png)$/, ({ params }) => image(svipDir, params[0], 'image/png'), true],
  );
};
