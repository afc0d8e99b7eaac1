// Ludo before the match: private and public rooms, the matchmaking queue with its ready check,
// bot matches, invites, the tournament bracket and the player's Ludo hub (level, history, rewards),
// over the Ludo socket protocol that LudoSocket speaks; plus the match itself: the board rules, the
// turn timer, bots, chat, gifts and the match's voice token.
//
// A match is kept in one shape from its lobby to its end (id, code, mode, players with their
// colours and bot flags, status), and the board rules run on the same object: finishMatch() is the
// one way a match ends, and it moves the tournament on.
const crypto = require('crypto');

const MODES = ['classic', 'duel', 'team', 'royal'];
const FIXED_SEATS = { duel: 2, team: 4, royal: 4 };
// Seats go round the board in this order, so in a team match partners sit opposite each other
// (blue and yellow against red and green).
const COLORS = ['blue', 'red', 'yellow', 'green'];
const BOT_NAMES = ['Bot Ruby', 'Bot Jade', 'Bot Onyx'];
// Codes leave out 0, O, 1 and I, which are easily mistaken for each other when read aloud.
const CODE_CHARS = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
const ROOM_TTL = 10 * 60 * 1000;   // a room or tournament lobby closes when nobody starts it
const READY_TTL = 30 * 1000;       // how long a ready check waits for everyone
const START_DELAY = 2000;          // countdown between "all ready" and the start
// The board: a pawn's progress is -1 in the yard, 0-50 on the 52-square track from its colour's
// start, 51-55 in its home column and 56 home (by an exact roll). The colours start 13 squares
// apart in seat order; the starts and the stars eight squares on from them are safe.
const TRACK = 52;
const LAST_TRACK = 50;
const HOME = 56;
const SAFE = [0, 8, 13, 21, 26, 34, 39, 47];
const TURN_MS = { duel: 5000 };   // the duel's short turn timer; other modes give a player 10 s
const BOT_MS = 600;               // how long a bot (or a player on auto) waits before each step
// A royal match deals each player one power card of each kind, played on their turn before the
// roll: "release" takes one of their own pawns out of the yard without a six, "bump" sends a
// rival's pawn on the track back to its yard, and "freeze" makes a rival's next turn pass them by.
// These three, because ludo:power names an own pawn, a target player and a target pawn, and the
// player panels show a frozen count of turns to skip: one card for each, and nothing more.
const CARDS = ['release', 'bump', 'freeze'];
const MISSIONS = [
  { id: 'play3', title: 'Play 3 matches', stat: 'played', goal: 3, xp: 60 },
  { id: 'win1', title: 'Win a match', stat: 'wins', goal: 1, xp: 40 },
  { id: 'win5', title: 'Win 5 matches', stat: 'wins', goal: 5, xp: 150 },
];

module.exports = (app) => {
  const refusedVoice = new Set();  // match ids whose next voice-token request is refused
  const refusedInvites = new Set(); // user ids whose next invite is refused
  const matches = [];
  const tournaments = [];
  const queues = new Map();        // "mode:players" -> [{uid, socket}], oldest first
  const profiles = {};             // user id -> Ludo stats, history and claimed rewards
  const timers = new Map();        // match id or "t:" + tournament code -> pending timeout
  app.state.ludo = { matches, tournaments, profiles };

  const clamp = (n, lo, hi) => Math.max(lo, Math.min(hi, parseInt(n, 10) || lo));
  const cleanMode = (m) => (MODES.includes(String(m || '').trim().toLowerCase()) ? String(m).trim().toLowerCase() : 'classic');
  const now = () => Date.now();
  const today = (offsetDays = 0) => new Date(now() - offsetDays * 86400000).toISOString().slice(0, 10);

  function later(key, ms, fn) {
    clearTimeout(timers.get(key));
    timers.set(key, setTimeout(() => { timers.delete(key); fn(); }, ms));
  }
  function stopTimer(key) { clearTimeout(timers.get(key)); timers.delete(key); }

  function newCode() {
    let code;
    do code = Array.from(crypto.randomBytes(6), (b) => CODE_CHARS[b % CODE_CHARS.length]).join('');
    while (matches.some((m) => m.code === code) || tournaments.some((t) => t.code === code));
    return code;
  }

  function profile(uid) {
    const p = profiles[uid] = profiles[uid] || { xp: 0, season: '', seasonXp: 0, played: 0, wins: 0, titles: 0,
      history: [], streak: 0, lastDaily: '', claimed: [] };
    // The season pass is monthly: its XP starts again when the month changes.
    if (p.season !== today().slice(0, 7)) { p.season = today().slice(0, 7); p.seasonXp = 0; }
    return p;
  }
  const level = (uid) => 1 + Math.floor(profile(uid).xp / 100);
  function addXp(uid, xp) { const p = profile(uid); p.xp += xp; p.seasonXp += xp; }

  const byId = (id) => matches.find((m) => m.id === String(id || ''));
  const byCode = (code) => matches.find((m) => m.code === String(code || '').trim().toUpperCase());
  const seatOf = (m, uid) => m.players.find((p) => p.uid === uid);
  const roomOf = (m) => 'ludo:' + m.id;
  const humans = (m) => m.players.filter((p) => !p.bot);

  function newMatch(fields) {
    const m = { id: 'lm' + (matches.length + 1), code: newCode(), mode: 'classic', visibility: 'private', hostUid: '',
      targetPlayers: 2, status: 'lobby', botMatch: false, tournamentCode: '', players: [], createdAt: now(),
      expiresAt: 0, startAt: 0, winnerUid: '', rankings: [], turnUid: '', phase: '', dice: 0, movable: [], turnMs: 0,
      turnEndsAt: 0, seq: 0, lastEvent: null, chat: [], chatSeq: 0, gifts: {}, forcedDice: [], undo: null, ...fields };
    matches.push(m);
    return m;
  }

  function seat(m, user, name, avatar) {
    const p = { uid: user.id, name: String(name || user.name), avatar: String(avatar || user.avatarUrl || ''),
      color: COLORS.find((c) => !m.players.some((x) => x.color === c)), bot: false, level: level(user.id),
      ready: false, online: true, left: false };
    m.players.push(p);
    return p;
  }

  function fillBots(m) {
    for (let n = 0; m.players.length < m.targetPlayers; n++) {
      m.players.push({ uid: 'bot:' + m.id + ':' + n, name: BOT_NAMES[n % BOT_NAMES.length], avatar: '',
        color: COLORS.find((c) => !m.players.some((x) => x.color === c)), bot: true, level: 1, ready: true,
        online: true, left: false });
    }
  }

  // The lobby and game state that ludo:state carries.
  const view = (m) => ({ id: m.id, matchId: m.id, code: m.code, hostUid: m.hostUid, mode: m.mode, visibility: m.visibility,
    targetPlayers: m.targetPlayers, status: m.status, botMatch: m.botMatch, serverTime: now(),
    remainingMs: m.status === 'lobby' && m.expiresAt ? Math.max(0, m.expiresAt - now()) : 0,
    players: m.players, winnerUid: m.winnerUid, turnUid: m.turnUid, phase: m.phase, dice: m.dice, movable: m.movable,
    turnMs: m.turnMs, turnRemainingMs: m.status === 'playing' ? Math.max(0, m.turnEndsAt - now()) : 0, seq: m.seq,
    lastEvent: m.lastEvent, chat: m.chat, gifts: m.gifts });
  // The ready check's payload (ludo:match_found and ludo:ready_state).
  const readyView = (m) => ({ matchId: m.id, id: m.id, code: m.code, mode: m.mode, serverTime: now(), startAt: m.startAt,
    botMatch: m.botMatch, allReady: humans(m).every((p) => p.ready),
    players: m.players.map((p) => ({ uid: p.uid, name: p.name, avatar: p.avatar, level: p.level, bot: p.bot, ready: p.ready })) });
  const resultView = (m) => ({ matchId: m.id, id: m.id, code: m.code, status: 'finished', winnerUid: m.winnerUid, rankings: m.rankings });
  const broadcast = (m) => app.io.to(roomOf(m)).emit('ludo:state', view(m));

  function begin(m) {
    stopTimer(m.id);
    m.status = 'playing';
    m.startedAt = now();
    for (const p of m.players) {
      Object.assign(p, { ready: true, pawns: [-1, -1, -1, -1], homeCount: 0, finishedRank: 0, auto: false },
        m.mode === 'royal' ? { cards: [...CARDS], frozen: 0 } : {});
    }
    m.turnMs = TURN_MS[m.mode] || 10000;
    startTurn(m, m.players[0].uid);
    broadcast(m);
    // A room's lobby hands off on the "playing" state; the queue and bot screens wait for ludo:start.
    app.io.to(roomOf(m)).emit('ludo:start', { id: m.id, matchId: m.id, code: m.code });
  }

  function cancel(m, reason) {
    stopTimer(m.id);
    m.status = 'cancelled';
    app.io.to(roomOf(m)).emit('ludo:match_cancelled', { matchId: m.id, reason });
  }

  // Ends a match: the winner (in a team match, the winning pair) first, then those who brought all
  // four pawns home in the order they did, then the rest by how far their pawns came, and those who
  // left last. Every human's stats count it.
  function finishMatch(m, winnerUid) {
    if (m.status === 'finished') return;
    stopTimer(turnKey(m));
    m.status = 'finished';
    m.winnerUid = winnerUid || '';
    const winner = seatOf(m, m.winnerUid);
    const won = (p) => (winner && side(m, p) === side(m, winner) ? 1 : 0);
    const progress = (p) => (p.left ? -1000 : 0) + (p.finishedRank ? 1000 - p.finishedRank : 0)
      + (p.pawns || []).reduce((sum, x) => sum + x + 1, 0);
    const order = [...m.players].sort((a, b) => (b.uid === m.winnerUid) - (a.uid === m.winnerUid) || won(b) - won(a)
      || progress(b) - progress(a));
    m.rankings = order.map((p, i) => ({ uid: p.uid, name: p.name, rank: i + 1, bot: p.bot }));
    for (const r of m.rankings) {
      if (r.bot) continue;
      const prof = profile(r.uid);
      const won = r.uid === m.winnerUid;
      prof.played++;
      if (won) prof.wins++;
      addXp(r.uid, won ? 50 : 20);
      prof.history.unshift({ matchId: m.id, code: m.code, mode: m.mode, players: m.players.length, rank: r.rank, won, at: now() });
      prof.history.length = Math.min(prof.history.length, 20);
    }
    broadcast(m);
    app.io.to(roomOf(m)).emit('ludo:result', resultView(m));
    if (m.tournamentCode) advanceTournament(m);
  }

  // The board rules. Partners in a team match are one side: they share squares and never capture
  // each other.
  const turnKey = (m) => 'turn:' + m.id;
  const side = (m, p) => (m.mode === 'team' ? COLORS.indexOf(p.color) % 2 : p.uid);
  const square = (p, progress) => (COLORS.indexOf(p.color) * 13 + progress) % TRACK;
  const canMove = (pos, dice) => (pos < 0 ? dice === 6 : pos + dice <= HOME);
  // Opponent pawns on the track square that this pawn would land on, unless that square is safe.
  function victims(m, p, to) {
    if (to > LAST_TRACK || SAFE.includes(square(p, to))) return [];
    const hit = [];
    for (const o of m.players) {
      if (side(m, o) === side(m, p)) continue;
      o.pawns.forEach((q, j) => { if (q >= 0 && q <= LAST_TRACK && square(o, q) === square(p, to)) hit.push([o, j]); });
    }
    return hit;
  }

  function event(m, e) {
    m.seq++;
    m.lastEvent = { ...e, at: now() };
  }

  function startTurn(m, uid) {
    m.turnUid = uid;
    m.phase = 'roll';
    m.movable = [];
    schedule(m);
  }

  // Every step gives the player on turn a fresh timer. A bot, or a player who turned auto on, plays
  // after a short pause; a player whose time runs out has the step made for them.
  function schedule(m) {
    if (m.status !== 'playing') return;
    const p = seatOf(m, m.turnUid);
    const auto = p.bot || p.auto;
    m.turnEndsAt = now() + m.turnMs;
    later(turnKey(m), auto ? BOT_MS : m.turnMs, () => autoStep(m, !auto));
  }

  function autoStep(m, timedOut) {
    if (m.status !== 'playing') return;
    const uid = m.turnUid;
    if (m.phase === 'roll') roll(m, uid);
    else move(m, uid, choose(m, uid));
    // Time ran out: the roll's move is made at once too, rather than after a second wait.
    if (timedOut && m.status === 'playing' && m.turnUid === uid && m.phase === 'move') move(m, uid, choose(m, uid));
  }

  // The next player round the table who is still playing. A frozen player is passed over, which
  // uses up one of their frozen turns, so going round up to four times always finds someone.
  function nextTurn(m, uid) {
    const i = m.players.findIndex((p) => p.uid === uid);
    for (let k = 1; k <= m.players.length * 4; k++) {
      const q = m.players[(i + k) % m.players.length];
      if (q.frozen && !q.left && !q.finishedRank) { q.frozen--; continue; }
      if (!q.left && !q.finishedRank) return startTurn(m, q.uid);
    }
  }

  function roll(m, uid) {
    const p = seatOf(m, uid);
    m.dice = m.forcedDice.length ? m.forcedDice.shift() : crypto.randomInt(1, 7);
    m.movable = [0, 1, 2, 3].filter((i) => canMove(p.pawns[i], m.dice));
    event(m, { type: 'roll', uid, steps: m.dice });
    // With no pawn that can use the roll, the turn passes.
    if (m.movable.length) { m.phase = 'move'; schedule(m); } else nextTurn(m, uid);
    broadcast(m);
  }

  function move(m, uid, i) {
    const p = seatOf(m, uid);
    // What a royal player's undo brings back (see ludo:undo).
    const before = m.mode === 'royal' && { uid, dice: m.dice, movable: m.movable,
      players: m.players.map((x) => ({ pawns: [...x.pawns], homeCount: x.homeCount, finishedRank: x.finishedRank, frozen: x.frozen })) };
    const from = p.pawns[i];
    const to = from < 0 ? 0 : from + m.dice;
    const hit = victims(m, p, to);
    for (const [o, j] of hit) o.pawns[j] = -1;
    p.pawns[i] = to;
    p.homeCount = p.pawns.filter((x) => x === HOME).length;
    const type = hit.length ? 'capture' : to === HOME ? 'home' : to <= LAST_TRACK && SAFE.includes(square(p, to)) ? 'safe' : 'move';
    event(m, { type, uid, pawn: i, from, to, steps: from < 0 ? 1 : m.dice, captured: hit.map(([o, j]) => ({ uid: o.uid, pawn: j })) });
    if (p.homeCount === 4) {
      p.finishedRank = 1 + m.players.filter((x) => x.finishedRank).length;
      event(m, { type: 'finish', uid, pawn: i, from, to, steps: m.lastEvent.steps, rank: p.finishedRank });
    }
    m.undo = before && { ...before, seq: m.seq };
    const winner = winnerOf(m);
    if (winner !== null) return finishMatch(m, winner);
    m.movable = [];
    // A six, a capture or a pawn reaching home gives another roll.
    if (!p.finishedRank && (m.dice === 6 || hit.length || to === HOME)) { m.phase = 'roll'; schedule(m); } else nextTurn(m, uid);
    broadcast(m);
  }

  // The match is over once one side has all its players home (in a team match both partners), or
  // when at most one player is still playing; null while it goes on.
  function winnerOf(m) {
    const first = (list) => list.filter((p) => p.finishedRank).sort((a, b) => a.finishedRank - b.finishedRank)[0];
    if (m.mode === 'team') {
      const done = m.players.find((p) => p.finishedRank && m.players.every((q) => side(m, q) !== side(m, p) || q.finishedRank));
      return done ? first(m.players.filter((q) => side(m, q) === side(m, done))).uid : null;
    }
    if (m.players.filter((p) => !p.left && !p.finishedRank).length > 1) return null;
    return (first(m.players) || m.players.find((p) => !p.left) || {}).uid || '';
  }

  // Bots, auto play and timed-out turns take a capture first, then a pawn reaching home, then a new
  // pawn out of the yard, else move the pawn furthest on.
  function choose(m, uid) {
    const p = seatOf(m, uid);
    const score = (i) => {
      const from = p.pawns[i];
      const to = from < 0 ? 0 : from + m.dice;
      return victims(m, p, to).length ? 1000 : to === HOME ? 900 : from < 0 ? 800 : from;
    };
    return m.movable.reduce((best, i) => (score(i) > score(best) ? i : best));
  }

  // What a (re)connecting player gets for a match, by its status.
  function replyTo(socket, m) {
    if (m.status === 'lobby') return broadcast(m);
    if (m.status === 'ready') return socket.emit('ludo:ready_state', readyView(m));
    if (m.status === 'cancelled') return socket.emit('ludo:match_cancelled', { matchId: m.id, reason: 'expired' });
    socket.emit('ludo:state', view(m));
    if (m.status === 'playing') socket.emit('ludo:start', { id: m.id, matchId: m.id, code: m.code });
    else socket.emit('ludo:result', resultView(m));
  }

  // A user's match that still needs them: a ready check or a game they have not left.
  const runningMatchOf = (uid) => matches.find((m) => (m.status === 'ready' || m.status === 'playing')
    && m.players.some((p) => p.uid === uid && !p.left));

  function dequeue(uid) {
    for (const q of queues.values()) for (let i = q.length - 1; i >= 0; i--) if (q[i].uid === uid) q.splice(i, 1);
  }

  // Sockets of these users that are in a socket.io room, to move them into a match room.
  function socketsIn(room, uids) {
    const ids = app.io.sockets.adapter.rooms.get(room) || new Set();
    return [...ids].map((id) => app.io.sockets.sockets.get(id)).filter((s) => s && uids.includes(s.data.userId));
  }

  const tOf = (uid) => tournaments.find((t) => ['lobby', 'semis', 'final'].includes(t.status) && t.players.some((p) => p.uid === uid));
  const tRoom = (t) => 't:' + t.code;
  const tView = (t) => ({ code: t.code, status: t.status, size: t.size, hostUid: t.hostUid, players: t.players,
    matches: t.matches, championName: t.championName, championUid: t.championUid, reason: t.reason });
  const tBroadcast = (t) => app.io.to(tRoom(t)).emit('ludo:tournament_state', tView(t));

  function tCancel(t, reason) {
    stopTimer(tRoom(t));
    t.status = 'cancelled';
    t.reason = reason;
    for (const slot of Object.values(t.matches)) {
      const m = byId(slot.matchId);
      if (m && m.status === 'playing') { m.status = 'cancelled'; slot.status = 'finished'; }
    }
    tBroadcast(t);
  }

  // Starts one bracket match: a 1v1 duel between two of the tournament's players.
  function tMatch(t, slot, uids) {
    const m = newMatch({ mode: 'duel', targetPlayers: 2, hostUid: uids[0], tournamentCode: t.code });
    for (const uid of uids) seat(m, app.userById(uid), t.players.find((p) => p.uid === uid).name);
    for (const s of socketsIn(tRoom(t), uids)) s.join(roomOf(m));
    t.matches[slot] = { matchId: m.id, status: 'playing', players: uids, winnerUid: '' };
    begin(m);
    return m;
  }

  // Semi-final winners meet in the final; the final's winner is the champion. The bracket only
  // needs each match's winner, which finishMatch reports, whether the duel was played to its end or
  // one of its two players left it (a forfeit).
  function advanceTournament(m) {
    const t = tournaments.find((x) => x.code === m.tournamentCode);
    if (!t || t.status === 'cancelled' || t.status === 'finished') return;
    const slot = Object.values(t.matches).find((s) => s.matchId === m.id);
    slot.status = 'finished';
    slot.winnerUid = m.winnerUid;
    const { semi1, semi2, final } = t.matches;
    const opened = [];
    if (final === slot) {
      t.status = 'finished';
      t.championUid = m.winnerUid;
      t.championName = (t.players.find((p) => p.uid === m.winnerUid) || {}).name || 'Player';
      profile(m.winnerUid).titles++;
    } else if (semi1.status === 'finished' && semi2.status === 'finished') {
      t.status = 'final';
      opened.push(tMatch(t, 'final', [semi1.winnerUid, semi2.winnerUid]));
    }
    tBroadcast(t);
    for (const x of opened) app.io.to(roomOf(x)).emit('ludo:tournament_match', { matchId: x.id, id: x.id, code: x.code });
  }

  app.onSocket.push((socket) => {
    const me = () => app.userById(socket.data.userId);
    const fail = (message) => socket.emit('ludo:error', { message });
    // Every event needs a signed-in socket; the payload may come as an object or a JSON string.
    const on = (event, fn) => socket.on(event, (raw) => {
      const user = me();
      if (!user) return fail('not signed in');
      let body = raw;
      if (typeof raw === 'string') { try { body = JSON.parse(raw); } catch (e) { body = {}; } }
      fn(user, body || {});
    });

    on('ludo:create', (u, p) => {
      const mode = cleanMode(p.mode);
      const m = newMatch({ mode, visibility: p.visibility === 'public' ? 'public' : 'private', hostUid: u.id,
        targetPlayers: FIXED_SEATS[mode] || clamp(p.players, 2, 4), expiresAt: now() + ROOM_TTL });
      seat(m, u, p.name, p.avatar);
      socket.join(roomOf(m));
      later(m.id, ROOM_TTL, () => { if (m.status === 'lobby') cancel(m, 'expired'); });
      broadcast(m);
    });

    on('ludo:join', (u, p) => {
      const m = p.matchId ? byId(p.matchId) : byCode(p.code);
      if (!m || m.status === 'cancelled') return fail('room not found');
      if (seatOf(m, u.id)) { socket.join(roomOf(m)); seatOf(m, u.id).online = true; return replyTo(socket, m); }
      if (m.status !== 'lobby') return fail('this match has already started');
      if (m.players.length >= m.targetPlayers) return fail('this room is full');
      seat(m, u, p.name, p.avatar);
      socket.join(roomOf(m));
      broadcast(m);
    });

    on('ludo:sync', (u, p) => {
      const m = (p.matchId && byId(p.matchId)) || (p.code && byCode(p.code));
      if (!m) return fail('room not found');
      const player = seatOf(m, u.id);
      if (!player) return fail('not a player');
      socket.join(roomOf(m));
      player.online = true;
      if (p.name) player.name = String(p.name);
      replyTo(socket, m);
    });

    on('ludo:settings', (u, p) => {
      const m = byId(p.matchId);
      if (!m) return fail('room not found');
      if (m.hostUid !== u.id) return fail('only the host can change the table');
      if (m.status !== 'lobby' || m.mode !== 'classic') return broadcast(m);
      // The table never shrinks below the players already seated.
      m.targetPlayers = Math.max(m.players.length, clamp(p.players, 2, 4));
      broadcast(m);
    });

    on('ludo:start', (u, p) => {
      const m = byId(p.matchId);
      if (!m) return fail('room not found');
      if (m.hostUid !== u.id) return fail('only the host can start the match');
      if (m.status !== 'lobby') return fail('this match has already started');
      if (p.withBots) fillBots(m);
      if (m.players.length < (FIXED_SEATS[m.mode] || 2)) { broadcast(m); return fail('not enough players to start'); }
      m.targetPlayers = m.players.length;
      m.botMatch = m.players.some((x) => x.bot);
      begin(m);
    });

    on('ludo:leave', (u, p) => {
      if (!p.matchId) return;  // a cancelled search sends an empty id
      const m = byId(p.matchId);
      const player = m && seatOf(m, u.id);
      if (!player) return;
      socket.leave(roomOf(m));
      socket.emit('ludo:left', { matchId: m.id });
      if (m.status === 'lobby') {
        m.players.splice(m.players.indexOf(player), 1);
        if (!humans(m).length) { stopTimer(m.id); m.status = 'cancelled'; return; }
        if (m.hostUid === u.id) m.hostUid = humans(m)[0].uid;
        broadcast(m);
      } else if (m.status === 'ready') {
        cancel(m, 'left');
      } else if (m.status === 'playing') {
        player.left = true;
        player.online = false;
        const rest = m.players.filter((x) => !x.left);
        // Alone at the table, or only bots left: the match is over.
        if (rest.length <= 1 || !rest.some((x) => !x.bot)) finishMatch(m, rest.length ? rest[0].uid : '');
        else {
          if (m.turnUid === u.id) nextTurn(m, u.id);
          broadcast(m);
        }
      }
    });

    // The match's own events. A move or roll the rules refuse is answered with the reason.
    function turnOf(u, p, phase) {
      const m = byId(p.matchId);
      const refusal = !m ? 'room not found' : !seatOf(m, u.id) ? 'not a player' : m.status !== 'playing' ? 'the match is not running'
        : m.turnUid !== u.id ? 'not your turn' : m.phase !== phase ? (phase === 'roll' ? 'move a pawn first' : 'roll the dice first') : '';
      if (refusal) fail(refusal);
      return refusal ? null : m;
    }

    on('ludo:roll', (u, p) => {
      const m = turnOf(u, p, 'roll');
      if (m) roll(m, u.id);
    });

    on('ludo:move', (u, p) => {
      const m = turnOf(u, p, 'move');
      if (!m) return;
      const i = parseInt(p.pawn, 10);
      if (!(i >= 0 && i < 4)) return fail('no such pawn');
      const pos = seatOf(m, u.id).pawns[i];
      if (!m.movable.includes(i)) {
        return fail(pos < 0 ? 'a six is needed to leave the yard' : pos >= HOME ? 'that pawn is already home' : 'that pawn cannot move that far');
      }
      move(m, u.id, i);
    });

    on('ludo:power', (u, p) => {
      const m = turnOf(u, p, 'roll');
      if (!m) return;
      const me = seatOf(m, u.id);
      const target = seatOf(m, String(p.targetUid || ''));
      const card = String(p.card || '');
      const pawn = parseInt(p.pawn, 10);
      const targetPawn = parseInt(p.targetPawn, 10);
      const refusal = !me.cards ? 'no power cards in this match' : !CARDS.includes(card) ? 'no such card'
        : !me.cards.includes(card) ? 'that card is already used'
        : card === 'release' ? (me.pawns[pawn] === -1 ? '' : 'pick a pawn in your yard')
        : !target || target === me || target.left || target.finishedRank ? 'pick a rival who is still playing'
        : card === 'bump' && !(target.pawns[targetPawn] >= 0 && target.pawns[targetPawn] <= LAST_TRACK) ? 'pick a rival pawn on the track' : '';
      if (refusal) return fail(refusal);
      me.cards.splice(me.cards.indexOf(card), 1);
      if (card === 'release') me.pawns[pawn] = 0;
      else if (card === 'bump') target.pawns[targetPawn] = -1;
      else target.frozen++;
      event(m, card === 'release' ? { type: 'power', card, uid: u.id, pawn, from: -1, to: 0, steps: 1 }
        : { type: 'power', card, uid: u.id, targetUid: target.uid, targetPawn });
      broadcast(m);
    });

    // Undo, in a royal match: a player takes back their own last move while no one has acted since
    // (no roll, move, card or undo after it); the pawns, the dice and the turn go back to just
    // before that move, and the player moves again.
    on('ludo:undo', (u, p) => {
      const m = byId(p.matchId);
      const refusal = !m ? 'room not found' : !seatOf(m, u.id) ? 'not a player' : m.status !== 'playing' ? 'the match is not running'
        : !m.undo || m.undo.uid !== u.id || m.undo.seq !== m.seq ? 'only your own last move can be taken back' : '';
      if (refusal) return fail(refusal);
      m.players.forEach((x, j) => Object.assign(x, m.undo.players[j]));
      Object.assign(m, { turnUid: u.id, phase: 'move', dice: m.undo.dice, movable: m.undo.movable, undo: null });
      event(m, { type: 'undo', uid: u.id });
      schedule(m);
      broadcast(m);
    });

    on('ludo:auto', (u, p) => {
      const m = byId(p.matchId);
      const player = m && seatOf(m, u.id);
      if (!player) return fail('not a player');
      player.auto = !!p.enabled;
      if (m.status === 'playing' && m.turnUid === u.id) schedule(m);
      broadcast(m);
    });

    on('ludo:chat', (u, p) => {
      const m = byId(p.matchId);
      const player = m && seatOf(m, u.id);
      if (!player) return fail('not a player');
      const text = String(p.text || '').trim().slice(0, 300);
      if (!text) return;
      const item = { id: m.id + ':' + ++m.chatSeq, matchId: m.id, uid: u.id, name: player.name, text, at: now() };
      m.chat.push(item);
      if (m.chat.length > 50) m.chat.shift();
      app.io.to(roomOf(m)).emit('ludo:chat', item);
    });

    on('ludo:friends', (u) => {
      socket.emit('ludo:friends', { friends: app.friendsOf(u.id).map(app.userById).map(app.userRow) });
    });

    on('ludo:invite', (u, p) => {
      const m = byId(p.matchId);
      if (!m || m.status !== 'lobby' || !seatOf(m, u.id)) return fail('room not found');
      const friend = app.userByIdent(p.friendId);
      if (!friend) return fail('user not found');
      if (refusedInvites.delete(friend.id)) return fail('your friend cannot be invited right now');
      app.emitTo(friend.id, 'ludo:invite', { code: m.code, matchId: m.id, fromName: seatOf(m, u.id).name,
        players: m.players.length, targetPlayers: m.targetPlayers, visibility: m.visibility, mode: m.mode });
      socket.emit('ludo:invite_sent', { toName: friend.name, toUid: friend.id });
    });

    on('ludo:rooms', () => {
      socket.emit('ludo:rooms', { rooms: matches
        .filter((m) => m.status === 'lobby' && m.visibility === 'public' && m.players.length < m.targetPlayers)
        .map((m) => ({ id: m.id, code: m.code, mode: m.mode, hostName: (seatOf(m, m.hostUid) || {}).name || '',
          players: m.players.length, targetPlayers: m.targetPlayers, remainingMs: Math.max(0, m.expiresAt - now()) })) });
    });

    on('ludo:queue:join', (u, p) => {
      const running = runningMatchOf(u.id);
      // A join from a player whose match was found but not started (the screen joins again on each
      // connect while it searches) gets that match again rather than a second one.
      if (running && running.status === 'ready' && !running.botMatch) {
        socket.join(roomOf(running));
        return socket.emit('ludo:match_found', readyView(running));
      }
      if (running) return socket.emit('ludo:rejoin', { matchId: running.id, id: running.id, code: running.code });
      const mode = cleanMode(p.mode);
      const size = FIXED_SEATS[mode] || clamp(p.players, 2, 4);
      const key = mode + ':' + size;
      dequeue(u.id);
      if (!queues.has(key)) queues.set(key, []);
      const q = queues.get(key);
      q.push({ uid: u.id, socket });
      socket.emit('ludo:queue:searching', { mode, players: size });
      if (q.length < size) return;
      const group = q.splice(0, size);
      const m = newMatch({ mode, targetPlayers: size, status: 'ready', hostUid: group[0].uid });
      for (const e of group) { seat(m, app.userById(e.uid)); e.socket.join(roomOf(m)); }
      later(m.id, READY_TTL, () => { if (m.status === 'ready') cancel(m, 'expired'); });
      app.io.to(roomOf(m)).emit('ludo:match_found', readyView(m));
    });

    on('ludo:queue:leave', (u) => {
      dequeue(u.id);
      socket.emit('ludo:queue:left', {});
    });

    // A practice match: the bots are ready at once and the server starts it after the countdown,
    // whether or not the player taps ready.
    on('ludo:bot_match', (u, p) => {
      const running = runningMatchOf(u.id);
      if (running) return socket.emit('ludo:rejoin', { matchId: running.id, id: running.id, code: running.code });
      const mode = cleanMode(p.mode);
      const m = newMatch({ mode, targetPlayers: FIXED_SEATS[mode] || clamp(p.players, 2, 4), status: 'ready',
        botMatch: true, hostUid: u.id, startAt: now() + START_DELAY });
      seat(m, u);
      fillBots(m);
      socket.join(roomOf(m));
      later(m.id, START_DELAY, () => begin(m));
      socket.emit('ludo:match_found', readyView(m));
    });

    on('ludo:ready', (u, p) => {
      const m = byId(p.matchId);
      const player = m && seatOf(m, u.id);
      if (!player) return fail('room not found');
      if (m.status !== 'ready') return replyTo(socket, m);
      player.ready = true;
      if (!m.startAt && humans(m).every((x) => x.ready)) {
        m.startAt = now() + START_DELAY;
        later(m.id, START_DELAY, () => begin(m));
      }
      app.io.to(roomOf(m)).emit('ludo:ready_state', readyView(m));
    });

    on('ludo:tournament_create', (u) => {
      let t = tOf(u.id);
      if (!t) {
        t = { code: newCode(), status: 'lobby', size: 4, hostUid: u.id, players: [], matches: {},
          championName: '', championUid: '', reason: '' };
        t.players.push({ uid: u.id, name: u.name, ready: false, connected: true });
        tournaments.push(t);
        later(tRoom(t), ROOM_TTL, () => { if (t.status === 'lobby') tCancel(t, 'expired'); });
      }
      socket.join(tRoom(t));
      tBroadcast(t);
    });

    on('ludo:tournament_join', (u, p) => {
      const t = tournaments.find((x) => x.code === String(p.code || '').trim().toUpperCase());
      if (!t || t.status === 'cancelled') return fail('tournament not found');
      if (!t.players.some((x) => x.uid === u.id)) {
        if (t.status !== 'lobby') return fail('this tournament has already started');
        if (t.players.length >= t.size) return fail('this tournament is full');
        if (tOf(u.id)) return fail('you are already in another tournament');
        t.players.push({ uid: u.id, name: u.name, ready: false, connected: true });
      }
      socket.join(tRoom(t));
      tBroadcast(t);
    });

    on('ludo:tournament_ready', (u, p) => {
      const t = tOf(u.id);
      if (!t) return fail('tournament not found');
      if (t.status !== 'lobby') return tBroadcast(t);
      t.players.find((x) => x.uid === u.id).ready = !!p.ready;
      if (t.players.length < t.size || !t.players.every((x) => x.ready)) return tBroadcast(t);
      // The bracket pairs the players in the order they joined: first and second, third and fourth.
      stopTimer(tRoom(t));
      t.status = 'semis';
      const semis = [tMatch(t, 'semi1', [t.players[0].uid, t.players[1].uid]), tMatch(t, 'semi2', [t.players[2].uid, t.players[3].uid])];
      tBroadcast(t);
      for (const m of semis) app.io.to(roomOf(m)).emit('ludo:tournament_match', { matchId: m.id, id: m.id, code: m.code });
    });

    // A tournament still under way is sent, or else the player's last finished one: the final can
    // end while its match screen holds the app's socket, and the tournament screen that comes back
    // then shows the bracket and its champion.
    on('ludo:tournament_sync', (u) => {
      const t = tOf(u.id) || tournaments.findLast((x) => x.status === 'finished' && x.players.some((p) => p.uid === u.id));
      if (!t) return;
      socket.join(tRoom(t));
      t.players.find((x) => x.uid === u.id).connected = true;
      tBroadcast(t);
    });

    on('ludo:tournament_leave', (u) => {
      const t = tOf(u.id);
      socket.emit('ludo:tournament_left', {});
      if (!t) return;
      socket.leave(tRoom(t));
      if (t.status !== 'lobby') return tCancel(t, 'left');
      t.players = t.players.filter((x) => x.uid !== u.id);
      if (!t.players.length) { stopTimer(tRoom(t)); t.status = 'cancelled'; t.reason = 'left'; return; }
      if (t.hostUid === u.id) t.hostUid = t.players[0].uid;
      tBroadcast(t);
    });

    // A dropped connection leaves the player seated but offline until a sync brings them back.
    socket.on('disconnecting', () => {
      dequeue(socket.data.userId);
      for (const room of socket.rooms) {
        const m = room.startsWith('ludo:') && byId(room.slice(5));
        const t = room.startsWith('t:') && tournaments.find((x) => x.code === room.slice(2));
        const p = (m && seatOf(m, socket.data.userId)) || (t && t.players.find((x) => x.uid === socket.data.userId));
        if (!p) continue;
        if (m) { p.online = false; if (m.status === 'lobby' || m.status === 'playing') broadcast(m); }
        else { p.connected = false; tBroadcast(t); }
      }
    });
  });

  // A gift sent in a match (roomId = the match id) to one of its players adds to that player's
  // diamonds on the table, which every player of the match sees.
  app.giftHooks.push(({ from, to, gift, qty, value, body }) => {
    const m = byId(body.roomId);
    if (!m || !seatOf(m, to.id) || !seatOf(m, from.id)) return;
    m.gifts[to.id] = (m.gifts[to.id] || 0) + value;
    app.io.to(roomOf(m)).emit('room:gift', { matchId: m.id, toUid: to.id, fromUid: from.id, fromName: from.name,
      giftId: gift.id, icon: gift.icon, qty, totalDiamonds: m.gifts[to.id] });
  });

  app.routes.push(
    ['GET', /^\/api\/ludo\/hub$/, ({ me }) => {
      const p = profile(me.id);
      const lv = level(me.id);
      const claimedToday = p.lastDaily === today();
      // A day missed breaks the streak; after day 7 it starts again at day 1.
      const nextDay = p.lastDaily === today(1) || claimedToday ? (p.streak % 7) + 1 : 1;
      return {
        stats: { level: lv, xp: p.xp, levelXp: p.xp % 100, nextLevelXp: 100, played: p.played, wins: p.wins,
          winRate: p.played ? Math.round((p.wins * 100) / p.played) : 0, titles: p.titles },
        history: p.history,
        achievements: [
          { title: 'FIRST WIN', detail: 'Win a match', done: p.wins >= 1 },
          { title: 'REGULAR', detail: 'Play 10 matches', done: p.played >= 10 },
          { title: 'CHAMPION', detail: 'Win a tournament', done: p.titles >= 1 },
          { title: 'RISING STAR', detail: 'Reach level 5', done: lv >= 5 },
        ],
        daily: { streak: claimedToday ? p.streak : nextDay - 1, claimedToday, nextDay, nextXp: 20 * nextDay, days: 7 },
        missions: MISSIONS.map((x) => ({ id: x.id, title: x.title, goal: x.goal, xp: x.xp,
          progress: Math.min(x.goal, p[x.stat]), claimed: p.claimed.includes(x.id) })),
        season: { name: 'SEASON ' + p.season, xp: p.seasonXp, tier: 1 + Math.floor(p.seasonXp / 200), tierXp: p.seasonXp % 200,
          nextTierXp: 200, tiers: 10 },
      };
    }],
    ['GET', /^\/api\/ludo\/active$/, ({ me }) => {
      const m = matches.find((x) => x.status === 'playing' && x.players.some((p) => p.uid === me.id && !p.left));
      return { match: m ? { matchId: m.id, code: m.code, mode: m.mode, targetPlayers: m.targetPlayers,
        players: m.players, botMatch: m.botMatch } : null };
    }],
    // Rewards give Ludo XP only: the daily claim once a day, a mission once its goal is reached.
    ['POST', /^\/api\/ludo\/rewards\/claim$/, ({ me, body }) => {
      const p = profile(me.id);
      let xp;
      if (body.type === 'daily') {
        if (p.lastDaily === today()) return app.fail(400, 'already claimed today');
        p.streak = p.lastDaily === today(1) ? (p.streak % 7) + 1 : 1;
        p.lastDaily = today();
        xp = 20 * p.streak;
      } else {
        const mission = MISSIONS.find((x) => x.id === body.id);
        if (!mission) return app.fail(404, 'mission not found');
        if (p.claimed.includes(mission.id)) return app.fail(400, 'already claimed');
        if (p[mission.stat] < mission.goal) return app.fail(400, 'mission not complete');
        p.claimed.push(mission.id);
        xp = mission.xp;
      }
      addXp(me.id, xp);
      return { ok: true, xp, level: level(me.id) };
    }],
    ['POST', /^\/api\/ludo\/voice-token$/, ({ body }) => {
      if (!body.matchId) return app.fail(400, 'matchId required');
      if (refusedVoice.delete(String(body.matchId))) return app.fail(503, 'voice unavailable');
      return { ok: true, token: crypto.randomBytes(16).toString('hex'), meetingId: 'ludo-' + body.matchId };
    }],
    // The app always sends a match id, so a refusal has to be asked for: the next voice-token request
    // for this match is refused, as a real backend does when its voice service cannot issue one.
    ['POST', /^\/test\/refuse-voice$/, ({ body }) => {
      refusedVoice.add(String(body.matchId));
      return { ok: true };
    }, true],
    // Likewise the next invite to this user is refused, as a real backend does when it cannot reach them.
    ['POST', /^\/test\/refuse-invite$/, ({ body }) => {
      refusedInvites.add(String(body.userId));
      return { ok: true };
    }, true],
    // Fixes the next dice of a match, in order, so that a test knows what each roll gives.
    ['POST', /^\/test\/ludo-dice$/, ({ body }) => {
      const m = byId(body.matchId);
      if (!m) return app.fail(404, 'room not found');
      m.forcedDice = (body.dice || []).map(Number).filter((n) => n >= 1 && n <= 6);
      return { ok: true };
    }, true],
  );
};
