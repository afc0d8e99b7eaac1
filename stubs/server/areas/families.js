// Families: creating, listing, searching and joining them, join requests and the owner's answer,
// members with their roles, and the family chat.
module.exports = (app) => {
  const families = [];
  app.state.families = families;
  // Pending requests to join a private family, as {familyId, userId, createdAt}; an answer removes one.
  const requests = [];
  app.state.familyRequests = requests;
  const messages = [];   // every family chat line, oldest first
  app.state.familyMessages = messages;
  let nextMessageId = 1;

  // A family is stored with its member ids; the owner's fields and the viewer's "joined" flag are
  // filled in when it is listed, so a renamed owner shows up everywhere.
  function familyView(f, me) {
    const owner = app.userById(f.ownerId) || {};
    return { id: f.id, name: f.name, description: f.description, privacy: f.privacy, ownerId: f.ownerId,
      ownerName: owner.name || '', ownerUserIdNum: owner.userIdNum || '', ownerAvatarUrl: owner.avatarUrl || '',
      members: f.memberIds.length, joined: !!me && f.memberIds.includes(me.id),
      pending: !!me && requests.some((r) => r.familyId === f.id && r.userId === me.id), createdAt: f.createdAt };
  }
  const roleOf = (f, uid) => (f.ownerId === uid ? 'owner' : 'member');

  // The routes below name a family by its id; a family that is gone, or whose members the caller
  // must be among, is refused here.
  function familyFor(me, id, membersOnly) {
    const f = families.find((x) => x.id === id);
    if (!f) return { error: app.fail(404, 'family not found') };
    if (membersOnly && !f.memberIds.includes(me.id)) return { error: app.fail(403, 'only members can do this') };
    return { f };
  }

  // The owner answers a request: approving makes the user a member; either way the user hears of it.
  function answer(me, id, uid, approve) {
    const { f, error } = familyFor(me, id, false);
    if (error) return error;
    if (f.ownerId !== me.id) return app.fail(403, 'only the owner can answer requests');
    const i = requests.findIndex((r) => r.familyId === f.id && r.userId === uid);
    if (i < 0) return app.fail(404, 'request not found');
    requests.splice(i, 1);
    if (approve && !f.memberIds.includes(uid)) f.memberIds.push(uid);
    app.notify(uid, { title: f.name, type: 'family', refId: f.id,
      body: 'Your request to join "' + f.name + '" was ' + (approve ? 'approved' : 'refused') });
    return { ok: true };
  }

  function messageView(m) {
    const sender = app.userById(m.senderId) || {};
    return { ...m, senderName: sender.name || '', senderAvatar: sender.avatarUrl || '' };
  }

  app.routes.push(
    ['GET', /^\/api\/families$/, ({ me }) => ({ families: families.map((f) => familyView(f, me)) }), true],
    // The families I belong to, with my role in each.
    ['GET', /^\/api\/families\/mine$/, ({ me }) => ({ families: families.filter((f) => f.memberIds.includes(me.id))
      .map((f) => ({ ...familyView(f, me), myRole: roleOf(f, me.id) })) })],
    ['GET', /^\/api\/families\/requests\/mine$/, ({ me }) => ({ requests: requests.filter((r) => r.userId === me.id)
      .map((r) => ({ familyId: r.familyId, familyName: (families.find((f) => f.id === r.familyId) || {}).name || '' })) })],
    ['GET', /^\/api\/families\/search$/, ({ me, query }) => {
      const q = (query.get('q') || '').toLowerCase();
      return { families: families.filter((f) => f.name.toLowerCase().includes(q)).map((f) => familyView(f, me)) };
    }],
    ['POST', /^\/api\/families$/, ({ me, body }) => {
      const name = String(body.name || '').trim();
      if (!name) return app.fail(400, 'name required');
      const f = { id: 'f' + (families.length + 1), name, description: String(body.description || ''),
        privacy: body.privacy === 'private' ? 'private' : 'public', ownerId: me.id, memberIds: [me.id],
        createdAt: new Date().toISOString() };
      families.push(f);
      return { ok: true, family: familyView(f, me) };
    }],
    // A public family takes the user at once; a private one keeps a request for its owner.
    ['POST', /^\/api\/families\/([^/]+)\/join$/, ({ me, params }) => {
      const { f, error } = familyFor(me, params[0], false);
      if (error) return error;
      if (f.memberIds.includes(me.id)) return { ok: true, status: 'member' };
      if (f.privacy === 'public') {
        f.memberIds.push(me.id);
        return { ok: true, status: 'joined' };
      }
      if (!requests.some((r) => r.familyId === f.id && r.userId === me.id)) {
        requests.push({ familyId: f.id, userId: me.id, createdAt: new Date().toISOString() });
      }
      return { ok: true, status: 'pending' };
    }],
    // The members with their roles, owner first; the owner also gets the pending requests.
    ['GET', /^\/api\/families\/([^/]+)\/members$/, ({ me, params }) => {
      const { f, error } = familyFor(me, params[0], false);
      if (error) return error;
      const members = f.memberIds.map(app.userById).filter(Boolean).map((u) => ({ ...app.userRow(u), role: roleOf(f, u.id) }));
      const pending = f.ownerId !== me.id ? [] : requests.filter((r) => r.familyId === f.id)
        .map((r) => ({ ...app.userRow(app.userById(r.userId)), createdAt: r.createdAt }));
      return { ok: true, members, requests: pending };
    }],
    ['POST', /^\/api\/families\/([^/]+)\/requests\/([^/]+)\/(approve|refuse)$/,
      ({ me, params }) => answer(me, params[0], params[1], params[2] === 'approve')],
    ['GET', /^\/api\/families\/([^/]+)\/messages$/, ({ me, params }) => {
      const { f, error } = familyFor(me, params[0], true);
      if (error) return error;
      return { ok: true, messages: messages.filter((m) => m.familyId === f.id).map(messageView) };
    }],
    // A line reaches the other members live as family:message; the sender shows the reply.
    ['POST', /^\/api\/families\/([^/]+)\/messages$/, ({ me, params, body }) => {
      const { f, error } = familyFor(me, params[0], true);
      if (error) return error;
      const content = String(body.content || '').trim();
      if (!content) return app.fail(400, 'message is empty');
      const m = { id: 'fm' + nextMessageId++, familyId: f.id, senderId: me.id, content, createdAt: new Date().toISOString() };
      messages.push(m);
      for (const uid of f.memberIds) if (uid !== me.id) app.emitTo(uid, 'family:message', messageView(m));
      return { ok: true, message: messageView(m) };
    }],
  );
};
