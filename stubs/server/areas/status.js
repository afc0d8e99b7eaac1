// Statuses: text, photo and video updates that last a day, their uploaded videos and who viewed them.
module.exports = (app) => {
  const statuses = [];   // oldest first
  app.state.statuses = statuses;
  let nextId = 1;
  const DAY_MS = 24 * 60 * 60 * 1000;

  // A public status reaches everyone; a "selected" one only its audience.
  const canSee = (s, uid) => s.userId === uid || s.privacy !== 'selected' || s.audience.includes(uid);
  const live = () => statuses.filter((s) => Date.now() - Date.parse(s.createdAt) < DAY_MS);
  const item = (s) => ({ id: s.id, kind: s.kind, content: s.content, bgColor: s.bgColor, mediaUrl: s.mediaUrl,
    durationMs: s.durationMs, privacy: s.privacy, createdAt: s.createdAt });

  app.routes.push(
    // A status video comes as the raw request body; photos go through /api/upload instead.
    ['POST', /^\/api\/stories\/media$/, ({ raw, req }) => {
      if (!raw.length) return app.fail(400, 'no video');
      const type = req.headers['content-type'] || 'video/mp4';
      return { ok: true, url: app.saveFile(req, raw, type, type.split('/')[1]) };
    }],
    ['POST', /^\/api\/stories$/, ({ me, body }) => {
      const kind = String(body.kind || '');
      if (!['text', 'image', 'video'].includes(kind)) return app.fail(400, 'unknown kind');
      const content = String(body.content || '').trim();
      if (kind === 'text' && !content) return app.fail(400, 'text required');
      if (kind !== 'text' && !body.mediaUrl) return app.fail(400, 'mediaUrl required');
      const s = { id: 's' + nextId++, userId: me.id, kind, content, bgColor: String(body.bgColor || ''), mediaUrl: String(body.mediaUrl || ''),
        durationMs: Number(body.durationMs) || 0, privacy: body.privacy === 'selected' ? 'selected' : 'public',
        audience: Array.isArray(body.audience) ? body.audience.map(String) : [], viewers: [], createdAt: new Date().toISOString() };
      statuses.push(s);
      const to = s.privacy === 'selected' ? s.audience : app.users.filter((u) => u.id !== me.id).map((u) => u.id);
      for (const uid of to) app.emitTo(uid, 'status:new', { userId: me.id, id: s.id });
      // Not "status": the core reads that key as an HTTP status.
      return { ok: true, story: item(s) };
    }],
    // One group per author: mine first, then the others, most recent first.
    ['GET', /^\/api\/stories$/, ({ me }) => {
      const groups = new Map();
      for (const s of live().filter((x) => canSee(x, me.id))) {
        const u = app.userById(s.userId) || {};
        const g = groups.get(s.userId) || { userId: s.userId, name: u.name || '', avatarUrl: u.avatarUrl || '', mine: s.userId === me.id, unseen: false, items: [] };
        g.items.push(item(s));
        g.updatedAt = s.createdAt;
        if (s.userId !== me.id && !s.viewers.includes(me.id)) g.unseen = true;
        groups.set(s.userId, g);
      }
      const list = [...groups.values()].sort((a, b) => b.updatedAt.localeCompare(a.updatedAt));
      return { statuses: [...list.filter((g) => g.mine), ...list.filter((g) => !g.mine)] };
    }],
    ['POST', /^\/api\/stories\/([^/]+)\/view$/, ({ me, params }) => {
      const s = statuses.find((x) => x.id === params[0] && canSee(x, me.id));
      if (!s) return app.fail(404, 'status not found');
      if (s.userId !== me.id && !s.viewers.includes(me.id)) s.viewers.push(me.id);
      return { ok: true };
    }],
    // Only the author sees who viewed a status.
    ['GET', /^\/api\/stories\/([^/]+)\/viewers$/, ({ me, params }) => {
      const s = statuses.find((x) => x.id === params[0] && x.userId === me.id);
      if (!s) return app.fail(404, 'status not found');
      return { viewers: s.viewers.map(app.userById).map(app.userRow) };
    }],
    ['DELETE', /^\/api\/stories\/([^/]+)$/, ({ me, params }) => {
      const i = statuses.findIndex((x) => x.id === params[0] && x.userId === me.id);
      if (i < 0) return app.fail(404, 'status not found');
      statuses.splice(i, 1);
      return { ok: true };
    }],
  );
};
