// Couples (Royal CP): the wedding ring that makes a couple once its receiver accepts, the couple's
// XP and level, missions and their claims, monthly rankings and the hall of fame of past months,
// the paid breakup and the free restore within the recovery days, gender reviews, the couple's
// room and its wardrobe. The ring's price, the breakup's price, missions and cosmetics come from
// seed.json ("cp"); everything else is built from what the app sends.
module.exports = (app) => {
  const cfg = app.seed.cp;
  // A couple: {id, userA (who sent the ring), userB, status "active"|"broken", xp, points by month
  // "yyyy-MM", startedAt, recoveryUntil while broken, roomId once its room was opened}.
  const couples = [];
  // Rings wait in escrow: the sender's coins are taken when it is sent and go to the receiver,
  // as diamonds, when the receiver accepts.
  const rings = [];
  const progress = {};   // coupleId -> period bucket ("daily:2024-05-17") -> metric -> amount
  const claims = [];     // {coupleId, missionId, bucket, userId}
  const genderRequests = [];
  const equipped = {};   // userId -> category -> cosmetic code
  Object.assign(app.state, { cpCouples: couples, cpRings: rings, cpClaims: claims, cpGenderRequests: genderRequests,
    cpEquipped: equipped });

  const DAY = 86400000;
  const monthOf = (ms) => new Date(ms).toISOString().slice(0, 7);
  const prevMonth = (m) => monthOf(Date.UTC(+m.slice(0, 4), +m.slice(5, 7) - 2, 1));
  // Level n spans XP from (n-1)^2*1000 up to n^2*1000, as the profile card draws it.
  const levelOf = (xp) => Math.floor(Math.sqrt(xp / 1000)) + 1;
  const inCouple = (c, uid) => c.userA === uid || c.userB === uid;
  const active = (uid) => couples.find((c) => c.status === 'active' && inCouple(c, uid));
  const partnerOf = (c, uid) => app.userById(c.userA === uid ? c.userB : c.userA);
  const recoverable = (c) => c.status === 'broken' && Date.parse(c.recoveryUntil) > Date.now()
    && !active(c.userA) && !active(c.userB);

  // Daily periods start at midnight UTC and weekly ones on Monday.
  function periodStart(period, now = Date.now()) {
    const day = Math.floor(now / DAY) * DAY;
    return period === 'weekly' ? day - ((new Date(day).getUTCDay() + 6) % 7) * DAY : day;
  }
  const bucket = (period) => period + ':' + new Date(periodStart(period)).toISOString().slice(0, 10);

  function count(c, metric, amount) {
    const mine = (progress[c.id] = progress[c.id] || {});
    for (const period of ['daily', 'weekly']) {
      const b = (mine[bucket(period)] = mine[bucket(period)] || {});
      b[metric] = (b[metric] || 0) + amount;
    }
  }

  // XP counts for the couple's level and, in the month it was earned, for the ranking.
  function addXp(c, amount) {
    c.xp += amount;
    const m = monthOf(Date.now());
    c.points[m] = (c.points[m] || 0) + amount;
  }

  // The couples with points in the month, best first; a country ranking keeps the couples with a
  // partner from that country.
  function ranking(month, country) {
    return couples.filter((c) => c.points[month] > 0)
      .filter((c) => !country || [c.userA, c.userB].some((id) => app.userById(id).countryCode === country))
      .sort((x, y) => y.points[month] - x.points[month])
      .map((c, i) => ({ c, rank: i + 1, score: c.points[month] }));
  }
  const names = (c) => ({ userA: app.userRow(app.userById(c.userA)), userB: app.userRow(app.userById(c.userB)) });

  function coupleView(c) {
    const level = levelOf(c.xp);
    const mine = ranking(monthOf(Date.now()), '').find((e) => e.c === c);
    return { id: c.id, level, xp: c.xp, levelXp: (level - 1) * (level - 1) * 1000, nextLevelXp: level * level * 1000,
      startedAt: c.startedAt, durationDays: Math.floor((Date.now() - Date.parse(c.startedAt)) / DAY),
      monthlyPoints: c.points[monthOf(Date.now())] || 0, monthlyRank: mine ? mine.rank : 0 };
  }

  function missionView(c, m) {
    const b = bucket(m.period);
    const done = ((progress[c.id] || {})[b] || {})[m.metric] || 0;
    const claimed = claims.some((x) => x.coupleId === c.id && x.missionId === m.id && x.bucket === b);
    const next = periodStart(m.period) + (m.period === 'weekly' ? 7 : 1) * DAY;
    return { id: m.id, period: m.period, title: m.title, description: m.description, target: m.target,
      progress: done, reward: m.reward, expiresAt: new Date(next).toISOString(), claimed,
      status: claimed ? 'claimed' : done >= m.target ? 'completed' : 'in_progress' };
  }

  // Another user's profile shows their couple, if any (areas/profile.js).
  app.cpCard = (user, me) => {
    const c = active(user.id);
    if (!c) return null;
    const p = partnerOf(c, user.id);
    return { partner: { id: p.id, name: p.name, avatarUrl: p.avatarUrl }, isMine: !!me && inCouple(c, me.id),
      level: levelOf(c.xp), private: false };
  };

  // Gifts between the partners of a couple are its XP, one point a coin.
  app.giftHooks.push(({ from, to, value }) => {
    const c = active(from.id);
    if (c && inCouple(c, to.id)) {
      addXp(c, value);
      count(c, 'gift_coins', value);
    }
  });

  app.routes.push(
    // visit=1 is a visit of the couple profile, which a daily mission counts.
    ['GET', /^\/api\/cp\/status$/, ({ me, query }) => {
      const c = active(me.id);
      if (c && query.get('visit') === '1') count(c, 'visit', 1);
      const broken = c ? null : couples.filter((x) => inCouple(x, me.id) && recoverable(x)).pop();
      const p = c ? partnerOf(c, me.id) : null;
      return { ok: true, couple: c ? coupleView(c) : null, partner: p ? app.userRow(p) : null,
        me: { name: me.name, avatarUrl: me.avatarUrl },
        recovery: broken ? { coupleId: broken.id, level: levelOf(broken.xp), xp: broken.xp, roomId: broken.roomId || '',
          recoveryUntil: broken.recoveryUntil, partner: app.userRow(partnerOf(broken, me.id)) } : null,
        config: cfg.config,
        equipped: { me: equipped[me.id] || {}, partner: { frame: p ? (equipped[p.id] || {}).frame || '' : '' } } };
    }],
    ['GET', /^\/api\/cp\/history$/, ({ me }) => ({ ok: true, history: couples.filter((c) => inCouple(c, me.id)).reverse()
      .map((c) => ({ id: c.id, status: c.status, ...names(c), level: levelOf(c.xp), xp: c.xp, startedAt: c.startedAt,
        recoverable: recoverable(c), recoveryUntil: c.recoveryUntil || '' })) })],
    ['GET', /^\/api\/cp\/discover$/, ({ me, query }) => {
      const q = String(query.get('q') || '').trim().toLowerCase();
      const friends = app.friendsOf(me.id);
      const free = app.users.filter((u) => u.id !== me.id && !active(u.id)
        && (!q || u.name.toLowerCase().includes(q) || u.userIdNum === q));
      // Friends come first, as the couple profile suggests choosing a real friend.
      free.sort((a, b) => friends.includes(b.id) - friends.includes(a.id));
      return { ok: true, users: free.slice(0, 50).map((u) => ({ ...app.userRow(u), friend: friends.includes(u.id) })) };
    }],
    ['GET', /^\/api\/cp\/ring\/quote$/, ({ me, query }) => {
      const to = app.userByIdent(query.get('receiverId'));
      if (!to) return app.fail(404, 'user not found');
      return { ok: true, price: cfg.ringPrice,
        pending: rings.some((r) => r.status === 'pending' && r.fromId === me.id && r.toId === to.id) };
    }],
    // The app sends back the price it was quoted, so a changed price is never charged unseen.
    ['POST', /^\/api\/cp\/ring\/send$/, ({ me, body }) => {
      const to = app.userByIdent(body.receiverId);
      if (!to) return app.fail(404, 'user not found');
      if (to.id === me.id) return app.fail(400, 'you cannot send a ring to yourself');
      if (active(me.id) || active(to.id)) return app.fail(400, 'already in a royal cp');
      if (rings.some((r) => r.status === 'pending' && r.fromId === me.id && r.toId === to.id)) {
        return app.fail(400, 'your ring is already waiting');
      }
      if (Number(body.price) !== cfg.ringPrice) return app.fail(409, 'the ring price changed');
      if (me.coins < cfg.ringPrice) return app.fail(400, 'insufficient coins');
      me.coins -= cfg.ringPrice;
      app.wallet(me);
      const ring = { id: 'ring' + (rings.length + 1), fromId: me.id, toId: to.id, price: cfg.ringPrice, status: 'pending',
        createdAt: new Date().toISOString() };
      rings.push(ring);
      app.notify(to.id, { title: 'Royal Wedding Ring', body: me.name + ' sent you a Royal Wedding Ring', type: 'cp_ring',
        refId: ring.id, data: { ringId: ring.id, userId: me.id } });
      return { ok: true, ring };
    }],
    // The receiver's acceptance, offered by the inbox (NotificationActivity), makes the couple.
    ['POST', /^\/api\/cp\/ring\/([^/]+)\/accept$/, ({ me, params }) => {
      const ring = rings.find((r) => r.id === params[0] && r.status === 'pending' && r.toId === me.id);
      if (!ring) return app.fail(404, 'ring not found');
      if (active(ring.fromId) || active(me.id)) return app.fail(400, 'already in a royal cp');
      ring.status = 'accepted';
      // The ring's inbox item is handled now, so the inbox no longer offers its Accept.
      for (const n of app.inbox(me.id)) if (n.type === 'cp_ring' && n.refId === ring.id) n.handled = true;
      me.diamonds += ring.price;
      app.wallet(me);
      const c = { id: 'cp' + (couples.length + 1), userA: ring.fromId, userB: me.id, status: 'active', xp: 0, points: {},
        startedAt: new Date().toISOString() };
      couples.push(c);
      app.notify(ring.fromId, { title: 'Royal CP', body: me.name + ' accepted your Royal Wedding Ring', type: 'cp_accepted',
        refId: c.id });
      return { ok: true, couple: coupleView(c) };
    }],
    // The couple's room is made on first use, in the party rooms' list (areas/room.js); the partner
    // is invited to it.
    ['GET', /^\/api\/cp\/room\/access$/, ({ me }) => {
      const c = active(me.id);
      if (!c) return app.fail(403, 'no active cp');
      const rooms = app.state.rooms;
      if (!c.roomId) {
        const a = app.userById(c.userA), b = app.userById(c.userB);
        const room = { id: 'r' + (rooms.length + 1), title: a.name + ' \u2665 ' + b.name, cover: '', category: 'Chat',
          background: 'Constellation', hostId: a.id, hostName: a.name, hostCountry: a.countryCode, countryCode: a.countryCode,
          hostOnMic: true, seatUsers: [], seatCount: 8, onlineNow: 0, locked: true, svipLevel: 0, music: null, coupleId: c.id,
          seats: Array.from({ length: 8 }, (_, index) => ({ index, status: 'EMPTY' })) };
        rooms.push(room);
        app.state.roomMembers[room.id] = [];
        app.state.roomChat[room.id] = [];
        c.roomId = room.id;
      }
      const room = rooms.find((r) => r.id === c.roomId);
      app.emitTo(partnerOf(c, me.id).id, 'room:invite', { roomId: room.id, title: room.title, inviterName: me.name, type: 'couple' });
      return { ok: true, roomId: room.id };
    }],
    // The breakup's price goes to the partner as a breakup gift; a recovery window opens.
    ['POST', /^\/api\/cp\/breakup$/, ({ me }) => {
      const c = active(me.id);
      if (!c) return app.fail(400, 'no active cp');
      const price = cfg.config.breakup_price;
      if (me.coins < price) return app.fail(400, 'insufficient coins');
      const p = partnerOf(c, me.id);
      me.coins -= price;
      p.diamonds += price;
      app.wallet(me);
      app.wallet(p);
      c.status = 'broken';
      c.recoveryUntil = new Date(Date.now() + cfg.config.recovery_days * DAY).toISOString();
      return { ok: true, recoveryUntil: c.recoveryUntil };
    }],
    ['POST', /^\/api\/cp\/recovery\/restore$/, ({ me, body }) => {
      const c = couples.find((x) => x.id === String(body.coupleId || ''));
      if (!c || !inCouple(c, me.id)) return app.fail(404, 'not your cp');
      if (c.status !== 'broken') return app.fail(400, 'this cp is still active');
      if (!recoverable(c)) return app.fail(400, 'this cp can no longer be restored');
      c.status = 'active';
      delete c.recoveryUntil;
      return { ok: true, couple: coupleView(c) };
    }],
    ['GET', /^\/api\/cp\/missions$/, ({ me }) => {
      const c = active(me.id);
      if (!c) return app.fail(400, 'no active cp');
      return { ok: true, missions: cfg.missions.map((m) => missionView(c, m)) };
    }],
    // A period's reward is claimed once a couple; the claimer gets the coins and the couple the XP.
    ['POST', /^\/api\/cp\/missions\/([^/]+)\/claim$/, ({ me, params }) => {
      const c = active(me.id);
      if (!c) return app.fail(400, 'no active cp');
      const m = cfg.missions.find((x) => x.id === params[0]);
      if (!m) return app.fail(404, 'mission not found');
      const view = missionView(c, m);
      if (view.claimed) return { ok: true, already: true, coins: 0 };
      if (view.status !== 'completed') return app.fail(400, 'mission not completed');
      claims.push({ coupleId: c.id, missionId: m.id, bucket: bucket(m.period), userId: me.id });
      me.coins += m.reward.coins;
      app.wallet(me);
      addXp(c, m.reward.xp);
      return { ok: true, coins: m.reward.coins, xp: m.reward.xp };
    }],
    ['GET', /^\/api\/cp\/rankings$/, ({ me, query }) => {
      const month = /^\d{4}-\d{2}$/.test(query.get('month') || '') ? query.get('month') : monthOf(Date.now());
      const country = query.get('scope') === 'country' ? me.countryCode || '' : '';
      const all = query.get('scope') === 'country' && !country ? [] : ranking(month, country);
      const before = ranking(prevMonth(month), country);
      const offset = Math.max(0, parseInt(query.get('offset'), 10) || 0);
      const limit = Math.max(1, parseInt(query.get('limit'), 10) || 100);
      const mine = all.find((e) => inCouple(e.c, me.id));
      return { ok: true, month, timezone: 'UTC', countryCode: me.countryCode || '', countryDisabled: false, total: all.length,
        me: mine ? { rank: mine.rank, score: mine.score, level: levelOf(mine.c.xp) } : null,
        entries: all.slice(offset, offset + limit).map((e) => ({ rank: e.rank,
          previousRank: (before.find((x) => x.c === e.c) || {}).rank || 0, score: e.score, level: levelOf(e.c.xp),
          coupleId: e.c.id, ...names(e.c) })) };
    }],
    // The winners are the global top three of each month before this one.
    ['GET', /^\/api\/cp\/hall-of-fame$/, () => {
      const now = monthOf(Date.now());
      const months = [...new Set(couples.flatMap((c) => Object.keys(c.points)))].filter((m) => m < now).sort().reverse();
      const winners = months.flatMap((month) => ranking(month, '').slice(0, 3).map((e) => ({ month, rank: e.rank,
        score: e.score, scope: 'global', countryCode: '', rewardCoins: cfg.hallOfFameRewards[e.rank - 1], status: 'pending',
        coupleId: e.c.id, ...names(e.c) })));
      return { ok: true, months, winners };
    }],
    ['GET', /^\/api\/cp\/gender-exception$/, ({ me }) => ({ ok: true,
      requests: genderRequests.filter((r) => r.userId === me.id).reverse() })],
    // An admin reviews each request; nothing here changes the profile's gender.
    ['POST', /^\/api\/cp\/gender-exception$/, ({ me, body }) => {
      const gender = String(body.requestedGender || '');
      const reason = String(body.reason || '').trim();
      if (gender !== 'female' && gender !== 'male') return app.fail(400, 'choose female or male');
      if (reason.length < 8) return app.fail(400, 'write a clear reason');
      const request = { id: 'g' + (genderRequests.length + 1), userId: me.id, requestedGender: gender, reason,
        status: 'pending', createdAt: new Date().toISOString() };
      genderRequests.push(request);
      return { ok: true, request };
    }],
    // Cosmetics unlock with the couple's level; each category has one equipped slot a partner.
    ['GET', /^\/api\/cp\/cosmetics$/, ({ me }) => {
      const c = active(me.id);
      if (!c) return app.fail(400, 'no active cp');
      const mine = equipped[me.id] || {};
      return { ok: true, level: levelOf(c.xp), equipped: mine, items: cfg.cosmetics.map((i) => ({ ...i,
        unlocked: levelOf(c.xp) >= i.level, equipped: mine[i.category] === i.code })) };
    }],
    ['POST', /^\/api\/cp\/cosmetics\/equip$/, ({ me, body }) => {
      const c = active(me.id);
      if (!c) return app.fail(400, 'no active cp');
      const item = cfg.cosmetics.find((i) => i.code === String(body.code || ''));
      if (!item) return app.fail(404, 'cosmetic not found');
      if (levelOf(c.xp) < item.level) return app.fail(400, 'unlocks at level ' + item.level);
      (equipped[me.id] = equipped[me.id] || {})[item.category] = item.code;
      return { ok: true, equipped: equipped[me.id] };
    }],
  );
};
