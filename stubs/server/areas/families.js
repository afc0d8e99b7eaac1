// Families: creating, listing and searching them.
module.exports = (app) => {
  const families = [];
  app.state.families = families;
  // Requests to join a private family, as {familyId, userId}; joining comes with the families area.
  const requests = [];
  app.state.familyRequests = requests;

  // A family is stored with its member ids; the owner's fields and the viewer's "joined" flag are
  // filled in when it is listed, so a renamed owner shows up everywhere.
  function familyView(f, me) {
    const owner = app.userById(f.ownerId) || {};
    return { id: f.id, name: f.name, description: f.description, privacy: f.privacy, ownerId: f.ownerId,
      ownerName: owner.name || '', ownerUserIdNum: owner.userIdNum || '', ownerAvatarUrl: owner.avatarUrl || '',
      members: f.memberIds.length, joined: !!me && f.memberIds.includes(me.id), pending: false, createdAt: f.createdAt };
  }

  app.routes.push(
    ['GET', /^\/api\/families$/, ({ me }) => ({ families: families.map((f) => familyView(f, me)) }), true],
    // The families I belong to, with my role in each.
    ['GET', /^\/api\/families\/mine$/, ({ me }) => ({ families: families.filter((f) => f.memberIds.includes(me.id))
      .map((f) => ({ ...familyView(f, me), myRole: f.ownerId === me.id ? 'owner' : 'member' })) })],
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
  );
};
