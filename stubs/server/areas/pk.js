// PK battles: invites between two users (accepted or rejected), the auto-match queue that pairs two
// players of one country, and the battle itself: a short countdown, then a timed battle in which
// every gift that a player receives adds its value to that player's side, ending with the player
// who holds more points as the winner (none on a draw), or with the other player's win when one
// abandons. Battle screens follow a match in the socket.io channel "pk:<id>", joined with pk:sync.
const COUNTDOWN_SEC = 3;
const DEFAULT_DURATION_SEC = 300;
const INVITE_TTL = 60 * 1000;

module.exports = (app) => {
  const invites = [];
  const matches = [];
  const queue = [];              // user ids waiting for an auto match, oldest first
  const timers = new Map();      // match id -> the interval that counts down and times the battle
  app.state.pk = { invites, matches, queue };

  // The inviter picks the battle's length; the app asks for five minutes, the tests for seconds.
  const duration = (n) => Math.min(3600, Math.max(1, parseInt(n, 10) || DEFAULT_DURATION_SEC));
  const channel = (m) => 'pk:' + m.id;
  const byId = (id) => matches.find((m) => m.id === String(id || ''));
  const isPlayer = (m, uid) => uid === m.aId || uid === m.bId;
  const runningOf = (uid) => matches.find((m) => m.status !== 'completed' && isPlayer(m, uid));
  const leaveQueue = (uid) => { const i = queue.indexOf(uid); if (i >= 0) queue.splice(i, 1); };

  function player(uid) {
    const u = app.userById(uid);
    return { id: u.id, name: u.name, avatarUrl: u.avatarUrl, level: u.level || 1, userIdNum: u.userIdNum };
  }

  function remaining(m) {
    if (m.status === 'countdown') return m.durationSec;
    if (m.status === 'active') return Math.max(0, Math.ceil((m.endsAt - Date.now()) / 1000));
    return 0;
  }

  // The match as one viewer sees it: myRole names the viewer's side, "" for someone watching.
  function view(m, uid) {
    const top = Object.entries(m.gifters).sort((x, y) => y[1] - x[1])[0];
    return { matchId: m.id, playerA: player(m.aId), playerB: player(m.bId), scoreA: m.scoreA, scoreB: m.scoreB,
      durationSec: m.durationSec, remainingSec: remaining(m), status: m.status, gifts: m.gifts.slice(0, 20),
      topGifter: top ? { id: top[0], name: app.userById(top[0]).name, points: top[1] } : null,
      myRole: uid === m.aId ? 'A' : uid === m.bId ? 'B' : '', winnerId: m.winnerId, endReason: m.endReason, roomId: m.roomId };
  }

  const emit = (m, event, payload) => app.io.to(channel(m)).emit(event, { matchId: m.id, ...payload });
  // The state differs by viewer (myRole), so each socket in the channel gets its own.
  function emitState(m, event) {
    for (const sid of app.io.sockets.adapter.rooms.get(channel(m)) || []) {
      const s = app.io.sockets.sockets.get(sid);
      if (s) s.emit(event, view(m, s.data.userId));
    }
  }

  function finish(m, winnerId, reason) {
    clearInterval(timers.get(m.id));
    timers.delete(m.id);
    Object.assign(m, { status: 'completed', winnerId, endReason: reason, endedAt: Date.now() });
    emit(m, 'pk:completed', { winnerId, endReason: reason });
    emitState(m, 'pk:result');
  }

  // Player A is the one who invited (or waited longer for an auto match).
  function startMatch(aId, bId, roomId, durationSec) {
    const m = { id: 'pk' + (matches.length + 1), aId, bId, roomId, durationSec, status: 'countdown', scoreA: 0, scoreB: 0,
      gifts: [], gifters: {}, winnerId: '', endReason: '', endsAt: 0, createdAt: Date.now() };
    matches.push(m);
    leaveQueue(aId);
    leaveQueue(bId);
    let count = COUNTDOWN_SEC;
    timers.set(m.id, setInterval(() => {
      if (m.status === 'countdown') {
        emit(m, 'pk:countdown', { seconds: --count });
        if (count > 0) return;
        m.status = 'active';
        m.endsAt = Date.now() + m.durationSec * 1000;
        emit(m, 'pk:started', { durationSec: m.durationSec });
        return;
      }
      const left = remaining(m);
      if (left <= 0) return finish(m, m.scoreA > m.scoreB ? m.aId : m.scoreB > m.scoreA ? m.bId : '', 'time_up');
      emit(m, 'pk:timer_update', { remainingSec: left });
      if (left === 60 || left === 30 || left === 10) emit(m, 'pk:timer_effect', { seconds: left });
    }, 1000));
    return m;
  }

  const invitePayload = (inv) => ({ id: inv.id, from: app.userRow(app.userById(inv.fromId)), roomId: inv.roomId,
    durationSec: inv.durationSec, expiresAt: new Date(inv.expiresAt).toISOString() });

  // A gift that a player receives while the battle runs scores for that player's side.
  app.giftHooks.push(({ from, to, gift, value }) => {
    const m = matches.find((x) => x.status === 'active' && isPlayer(x, to.id));
    if (!m) return;
    if (to.id === m.aId) m.scoreA += value; else m.scoreB += value;
    m.gifts.unshift({ senderId: from.id, senderName: from.name, receiverId: to.id, giftId: gift.id, giftName: gift.name, points: value });
    m.gifters[from.id] = (m.gifters[from.id] || 0) + value;
    emit(m, 'pk:score_update', { scoreA: m.scoreA, scoreB: m.scoreB });
    emit(m, 'pk:gift_received', { receiverId: to.id, senderName: from.name, points: value });
  });

  // A player whose screen goes away is reported to the others; the battle goes on without them.
  function away(socket, m) {
    const uid = socket.data.userId;
    if (m && m.status !== 'completed' && isPlayer(m, uid)) socket.to(channel(m)).emit('pk:player_disconnected', { matchId: m.id, userId: uid });
  }

  app.onSocket.push((socket) => {
    socket.on('pk:sync', (p) => {
      const m = byId(p && p.matchId);
      if (!m) return;
      socket.join(channel(m));
      socket.emit('pk:state_sync', view(m, socket.data.userId));
    });
    socket.on('pk:leave', (p) => {
      const m = byId(p && p.matchId);
      if (!m) return;
      socket.leave(channel(m));
      away(socket, m);
    });
    socket.on('disconnecting', () => {
      for (const r of socket.rooms) if (r.startsWith('pk:')) away(socket, byId(r.slice(3)));
    });
  });

  app.routes.push(
    ['POST', /^\/api\/pk\/invite$/, ({ me, body }) => {
      const to = app.userByIdent(body.toUserId);
      if (!to) return app.fail(404, 'user not found');
      if (to.id === me.id) return app.fail(400, 'you cannot invite yourself');
      if (runningOf(me.id) || runningOf(to.id)) return app.fail(409, 'already in a PK battle');
      const inv = { id: 'pki' + (invites.length + 1), fromId: me.id, toId: to.id, roomId: String(body.roomId || ''),
        durationSec: duration(body.durationSec), status: 'pending', expiresAt: Date.now() + INVITE_TTL };
      invites.push(inv);
      setTimeout(() => {
        if (inv.status !== 'pending') return;
        inv.status = 'expired';
        app.emitTo(to.id, 'pk:invite_cancelled', { id: inv.id });
      }, INVITE_TTL);
      app.emitTo(to.id, 'pk:invite_received', invitePayload(inv));
      return { ok: true, invite: invitePayload(inv) };
    }],
    ['GET', /^\/api\/pk\/invites$/, ({ me }) => ({
      incoming: invites.filter((i) => i.toId === me.id && i.status === 'pending').map(invitePayload) })],
    ['POST', /^\/api\/pk\/invites\/([^/]+)\/(accept|reject)$/, ({ me, params }) => {
      const inv = invites.find((i) => i.id === params[0] && i.toId === me.id);
      if (!inv || inv.status !== 'pending') return app.fail(404, 'this invite is no longer open');
      if (params[1] === 'reject') {
        inv.status = 'rejected';
        return { ok: true };
      }
      if (runningOf(me.id) || runningOf(inv.fromId)) return app.fail(409, 'already in a PK battle');
      inv.status = 'accepted';
      const m = startMatch(inv.fromId, me.id, inv.roomId, inv.durationSec);
      app.emitTo(inv.fromId, 'pk:invite_accepted', { id: inv.id, matchId: m.id, state: view(m, inv.fromId) });
      return { ok: true, matchId: m.id, state: view(m, me.id) };
    }],
    // Pairs the caller with the player of the same country who has waited longest, or queues them.
    ['POST', /^\/api\/pk\/auto$/, ({ me }) => {
      if (runningOf(me.id)) return app.fail(409, 'already in a PK battle');
      const other = queue.find((uid) => uid !== me.id && (app.userById(uid).countryCode || '') === (me.countryCode || ''));
      if (!other) {
        if (!queue.includes(me.id)) queue.push(me.id);
        return { waiting: true };
      }
      const m = startMatch(other, me.id, '', DEFAULT_DURATION_SEC);
      return { matched: true, matchId: m.id, state: view(m, me.id) };
    }],
    ['DELETE', /^\/api\/pk\/auto$/, ({ me }) => {
      leaveQueue(me.id);
      return { ok: true };
    }],
    ['GET', /^\/api\/pk\/active$/, ({ me }) => {
      const m = runningOf(me.id);
      return m ? { matchId: m.id, state: view(m, me.id) } : {};
    }],
    ['GET', /^\/api\/pk\/state\/([^/]+)$/, ({ me, params }) => {
      const m = byId(decodeURIComponent(params[0]));
      return m ? { state: view(m, me.id) } : app.fail(404, 'match not found');
    }],
    // Leaving a running battle gives it to the other player.
    ['POST', /^\/api\/pk\/([^/]+)\/abandon$/, ({ me, params }) => {
      const m = byId(params[0]);
      if (!m) return app.fail(404, 'match not found');
      if (!isPlayer(m, me.id)) return app.fail(403, 'you are not in this battle');
      if (m.status === 'completed') return app.fail(400, 'this battle is over');
      finish(m, me.id === m.aId ? m.bId : m.aId, 'abandoned');
      return { ok: true, state: view(m, me.id) };
    }],
    // A returning player's screens follow the match again (pk:leave took them out of its channel)
    // and catch up on what they missed meanwhile.
    ['POST', /^\/api\/pk\/([^/]+)\/reconnect$/, ({ me, params }) => {
      const m = byId(params[0]);
      if (!m) return app.fail(404, 'match not found');
      if (isPlayer(m, me.id) && m.status !== 'completed') {
        app.io.in(me.id).socketsJoin(channel(m));
        emit(m, 'pk:player_reconnected', { userId: me.id });
        app.emitTo(me.id, 'pk:state_sync', view(m, me.id));
      }
      return { ok: true, state: view(m, me.id) };
    }],
  );
};
