// Officials and agencies: each official tag invites the tag below it (an agency invites hosts),
// by a web link whose token the app redeems through its deep link, or by a direct ID invite that
// waits for the target's approval. A user's tag and the official above them are kept on the user
// (officialTag, officialParentId), so a team is the users whose parent one is.
const crypto = require('crypto');

module.exports = (app) => {
  const links = [];    // {token, ownerId, childRole, createdAt, openedAt, revoked}
  const invites = [];  // ID invites: {id, fromId, toId, childRole, status, createdAt}
  app.state.official = { links, invites };

  const LABELS = { super_admin: 'Manager', manager: 'Manager', all_country_official: 'Global Official',
    country_official: 'Country Official', bd: 'BD', agency: 'Agency', host: 'Host' };
  // Which tags each tag may add under itself.
  const PLAN = { super_admin: ['manager'], manager: ['all_country_official', 'country_official'],
    all_country_official: ['country_official'], country_official: ['bd'], bd: ['agency'], agency: ['host'] };
  const planOf = (u) => (PLAN[u.officialTag] || []).map((childRole) => ({ childRole, label: LABELS[childRole] }));
  const children = (u) => app.users.filter((c) => c.officialParentId === u.id);
  const agencyId = (owner) => 'ag' + owner.userIdNum;
  const agencyName = (owner) => owner.agencyName || owner.name + ' Agency';
  const row = (u) => ({ ...app.userRow(u), officialTag: u.officialTag || '' });

  // A link lasts 24 hours, or 5 minutes once its page has been opened, unless revoked.
  const live = (l) => l && !l.revoked && Date.now() < l.createdAt + 86400000 && (!l.openedAt || Date.now() < l.openedAt + 300000);

  // Whether the user can be added under the inviter; null when they can.
  function refusal(me, target, childRole) {
    if (!target) return 'ID not found';
    if (target.id === me.id) return 'You cannot invite yourself';
    if (target.officialTag === 'host') return 'This account already belongs to an agency';
    if (target.officialTag) return 'This account already holds an official post';
    if (!planOf(me).some((p) => p.childRole === childRole)) return 'Your post cannot invite a ' + (LABELS[childRole] || childRole);
    return null;
  }

  function place(user, owner, childRole) {
    Object.assign(user, { officialTag: childRole, officialParentId: owner.id, officialSince: Date.now(), agencyDiamonds: 0 });
  }
  const joined = (owner, childRole) => (childRole === 'host' ? 'You joined ' + agencyName(owner) + ' as a host'
    : 'You are now ' + LABELS[childRole] + ' under ' + owner.name);

  function createLink(me, childRole) {
    if (!planOf(me).some((p) => p.childRole === childRole)) return app.fail(403, 'Your post cannot create this invite link');
    const token = crypto.randomBytes(12).toString('hex');
    links.push({ token, ownerId: me.id, childRole, createdAt: Date.now(), openedAt: 0, revoked: false });
    return { ok: true, urlPath: '/invite/' + (childRole === 'host' ? 'agency' : 'join') + '/' + token };
  }

  function revokeLinks(me, childRole) {
    for (const l of links) if (l.ownerId === me.id && l.childRole === childRole) l.revoked = true;
    return { ok: true };
  }

  function lookup(me, ident, childRole) {
    const target = app.userByIdent(ident);
    if (!target) return app.fail(404, 'ID not found');
    const reason = refusal(me, target, childRole);
    const age = target.dob ? Math.floor((Date.now() - Date.parse(target.dob)) / 31557600000) : null;
    return { ok: true, eligible: !reason, reason: reason || '', target: { id: target.id, name: target.name,
      userIdNum: target.userIdNum, age, gender: target.gender || '—', countryCode: target.countryCode, avatarUrl: target.avatarUrl } };
  }

  function idInvite(me, ident, childRole) {
    const target = app.userByIdent(ident);
    const reason = refusal(me, target, childRole);
    if (reason) return app.fail(400, reason);
    const invite = { id: 'oi' + (invites.length + 1), fromId: me.id, toId: target.id, childRole, status: 'pending', createdAt: Date.now() };
    invites.push(invite);
    app.notify(target.id, { title: 'Official invite', type: 'official_invite', refId: invite.id, data: { userId: me.id },
      body: me.name + ' invited you to join as ' + LABELS[childRole] + '. Approve it in Official Messages.' });
    return { ok: true };
  }

  // The token of an agency link ("agency") or of another post's link ("join"), as the deep link
  // hands it to the app.
  function redeem(me, token, kind) {
    const l = links.find((x) => x.token === String(token || '') && (x.childRole === 'host') === (kind === 'agency'));
    if (!live(l)) return app.fail(400, 'This invite link is no longer valid');
    const owner = app.userById(l.ownerId);
    const reason = refusal(owner, me, l.childRole);
    if (reason) return app.fail(400, reason);
    place(me, owner, l.childRole);
    return { ok: true, message: joined(owner, l.childRole) };
  }

  // The target's approval of an ID invite, which the inbox (NotificationActivity) offers on the
  // invite's item; the item is then marked handled, so the inbox no longer offers it.
  function approve(me, inviteId) {
    const inv = invites.find((x) => x.id === String(inviteId || '') && x.status === 'pending' && x.toId === me.id);
    if (!inv) return app.fail(404, 'invite not found');
    const owner = app.userById(inv.fromId);
    const reason = refusal(owner, me, inv.childRole);
    if (reason) return app.fail(400, reason);
    place(me, owner, inv.childRole);
    inv.status = 'accepted';
    for (const n of app.inbox(me.id)) if (n.type === 'official_invite' && n.refId === inv.id) n.handled = true;
    return { ok: true, message: joined(owner, inv.childRole) };
  }

  function tree(u, depth, out) {
    for (const c of children(u)) {
      out.push({ ...row(c), depth, level: 0, coins: c.coins, directCount: children(c).length });
      tree(c, depth + 1, out);
    }
    return out;
  }

  // The diamonds a host receives count for their agency from the day they joined.
  app.giftHooks.push(({ to, value }) => { if (to.officialTag === 'host') to.agencyDiamonds = (to.agencyDiamonds || 0) + value; });

  app.routes.push(
    ['GET', /^\/api\/official\/me$/, ({ me }) => ({ ok: true, tag: me.officialTag || '', invitePlan: planOf(me) })],
    ['POST', /^\/api\/official\/invite$/, ({ me }) => createLink(me, 'host')],
    ['POST', /^\/api\/official\/invite-link$/, ({ me, body }) => createLink(me, String(body.childRole || ''))],
    ['DELETE', /^\/api\/official\/invite$/, ({ me }) => revokeLinks(me, 'host')],
    ['DELETE', /^\/api\/official\/invite-link$/, ({ me, query }) => revokeLinks(me, query.get('childRole') || '')],
    ['GET', /^\/api\/official\/agencies\/id-invite\/lookup$/, ({ me, query }) => lookup(me, query.get('ident'), 'host')],
    ['GET', /^\/api\/official\/invite\/id\/lookup$/, ({ me, query }) => lookup(me, query.get('ident'), query.get('childRole') || '')],
    ['POST', /^\/api\/official\/agencies\/id-invite$/, ({ me, body }) => idInvite(me, body.ident, 'host')],
    ['POST', /^\/api\/official\/invite\/id$/, ({ me, body }) => idInvite(me, body.ident, String(body.childRole || ''))],
    ['POST', /^\/api\/official\/invite\/id\/accept$/, ({ me, body }) => approve(me, body.inviteId)],
    ['POST', /^\/api\/official\/invite\/redeem$/, ({ me, body }) => redeem(me, body.token, 'agency')],
    ['POST', /^\/api\/official\/invite-link\/redeem$/, ({ me, body }) => redeem(me, body.token, 'join')],
    // The page behind a shared link: opening it starts the link's 5 minutes and hands the token
    // to the app through its own scheme.
    ['GET', /^\/invite\/(agency|join)\/([0-9a-f]+)$/, ({ params }) => {
      const l = links.find((x) => x.token === params[1]);
      if (l && !l.openedAt) l.openedAt = Date.now();
      const href = 'warachat://' + params[0] + '/' + params[1];
      return { file: { type: 'text/html; charset=utf-8', data: Buffer.from(live(l)
        ? '<meta http-equiv="refresh" content="0;url=' + href + '"><a href="' + href + '">Open in WaraChat</a>'
        : 'This invite link is no longer valid.') } };
    }, true],
    ['GET', /^\/api\/official\/agencies$/, () => ({ agencies: app.users.filter((u) => u.officialTag === 'agency').map((o) => ({
      id: agencyId(o), name: agencyName(o), members: children(o).length, owner: row(o) })) })],
    ['POST', /^\/api\/official\/agencies\/([^/]+)\/join$/, ({ me, params }) => {
      const owner = app.users.find((u) => u.officialTag === 'agency' && agencyId(u) === params[0]);
      if (!owner) return app.fail(404, 'Agency not found');
      if (me.officialTag) return app.fail(400, me.officialTag === 'host' ? 'You already belong to an agency' : 'Official accounts cannot join an agency');
      place(me, owner, 'host');
      return { ok: true };
    }],
    ['GET', /^\/api\/official\/my-team$/, ({ me }) => (me.officialTag && me.officialTag !== 'host'
      ? { team: children(me).map(row) } : app.fail(403, 'MY TEAM is not available for this ID'))],
    ['GET', /^\/api\/official\/tree$/, ({ me }) => ({ tree: tree(me, 0, []) })],
    ['GET', /^\/api\/official\/my-agency$/, ({ me }) => {
      if (me.officialTag !== 'agency') return app.fail(403, 'Agency not found');
      return { agency: { id: agencyId(me), name: agencyName(me) }, hosts: children(me).map((h) => {
        const min = Math.floor((Date.now() - h.officialSince) / 60000);
        return { ...row(h), diamondsReceived: h.agencyDiamonds || 0, frameId: h.frameId || '',
          days: Math.floor(min / 1440), hours: Math.floor(min / 60) % 24, minutes: min % 60 };
      }) };
    }],
  );
};
