// Messages: one-to-one chat between users, the conversations list with unread counts, and the
// users directory that the Messages tab searches.
module.exports = (app) => {
  const messages = [];   // every message, oldest first
  app.state.messages = messages;
  let nextId = 1;

  const between = (a, b) => messages.filter((m) => (m.senderId === a && m.receiverId === b) || (m.senderId === b && m.receiverId === a));

  // A message as the app reads it: the sender's name and avatar travel with it, so a notification
  // or a new conversation row can be drawn without another request.
  function view(m) {
    const sender = app.userById(m.senderId) || {};
    return { ...m, senderName: sender.name || '', senderAvatar: sender.avatarUrl || '' };
  }

  // Both send routes end here: the chat screen posts to /api/messages/{peer}, and the video share
  // sheet posts to /api/messages with the receiver in the body. A message needs text or media.
  function send(me, peerIdent, body, auto) {
    const peer = app.userByIdent(peerIdent);
    if (!peer) return app.fail(404, 'user not found');
    const content = String(body.content || '').trim();
    const mediaUrl = String(body.mediaUrl || '');
    if (!content && !mediaUrl) return app.fail(400, 'message is empty');
    const m = { id: 'm' + nextId++, senderId: me.id, receiverId: peer.id, content, mediaType: mediaUrl ? String(body.mediaType || 'image') : '',
      mediaUrl, data: body.data && typeof body.data === 'object' ? body.data : {}, clientKey: String(body.clientKey || ''),
      read: false, createdAt: new Date().toISOString() };
    messages.push(m);
    app.emitTo(peer.id, 'chat:message', view(m));
    // A coin seller's saved auto-reply answers every message sent to them, just after it, in the
    // same chat; an auto-reply itself gets none.
    if (!auto && (peer.autoresponder || peer.autoresponderImage)) setImmediate(() => send(peer, me.id, { content: peer.autoresponder, mediaUrl: peer.autoresponderImage }, true));
    return { ok: true, message: view(m) };
  }

  app.routes.push(
    // One row per user that I have exchanged messages with, newest message first.
    ['GET', /^\/api\/messages\/conversations$/, ({ me }) => {
      const rows = new Map();
      for (const m of messages) {
        if (m.senderId !== me.id && m.receiverId !== me.id) continue;
        const peerId = m.senderId === me.id ? m.receiverId : m.senderId;
        const peer = app.userById(peerId) || {};
        const row = rows.get(peerId) || { userId: peerId, name: peer.name || '', avatarUrl: peer.avatarUrl || '', unread: 0 };
        if (m.receiverId === me.id && !m.read) row.unread++;
        Object.assign(row, { lastMessage: m.content, lastType: m.mediaType, lastMine: m.senderId === me.id, updatedAt: m.createdAt });
        rows.set(peerId, row);
      }
      return { conversations: [...rows.values()].reverse() };
    }],
    ['GET', /^\/api\/users\/directory$/, ({ me, query }) => {
      const q = (query.get('q') || '').toLowerCase();
      const found = app.users.filter((u) => u.id !== me.id && (u.name.toLowerCase().includes(q) || u.userIdNum.includes(q)));
      return { users: found.map(app.userRow) };
    }],
    ['POST', /^\/api\/messages$/, ({ me, body }) => send(me, body.receiverId, body)],
    ['POST', /^\/api\/messages\/([^/]+)\/read$/, ({ me, params }) => {
      const peer = app.userByIdent(params[0]);
      if (!peer) return app.fail(404, 'user not found');
      for (const m of between(me.id, peer.id)) if (m.receiverId === me.id) m.read = true;
      return { ok: true };
    }],
    // The conversation with one user, oldest first.
    ['GET', /^\/api\/messages\/([^/]+)$/, ({ me, params }) => {
      const peer = app.userByIdent(params[0]);
      if (!peer) return app.fail(404, 'user not found');
      return { messages: between(me.id, peer.id).map(view) };
    }],
    ['POST', /^\/api\/messages\/([^/]+)$/, ({ me, params, body }) => send(me, params[0], body)],
    // Only the sender deletes a message; both sides hear of it.
    ['DELETE', /^\/api\/messages\/([^/]+)$/, ({ me, params }) => {
      const i = messages.findIndex((m) => m.id === params[0] && m.senderId === me.id);
      if (i < 0) return app.fail(404, 'message not found');
      const [m] = messages.splice(i, 1);
      for (const uid of [m.senderId, m.receiverId]) app.emitTo(uid, 'chat:deleted', { id: m.id, senderId: m.senderId, receiverId: m.receiverId });
      return { ok: true };
    }],
  );
};
