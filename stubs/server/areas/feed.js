// The home feed: posts (text and up to ten image URLs), likes, saves, edits, deletes, reports and
// each post's comments.
module.exports = (app) => {
  const posts = [];     // newest last; a post's seq only grows, so it doesn't shift when one is deleted
  const reports = [];
  app.state.posts = posts;
  app.state.postReports = reports;
  let nextSeq = 1;

  // "5m" style ages, as the feed shows them beside the author.
  function age(iso) {
    const s = Math.max(0, Math.floor((Date.now() - Date.parse(iso)) / 1000));
    if (s < 60) return 'just now';
    if (s < 3600) return Math.floor(s / 60) + 'm';
    if (s < 86400) return Math.floor(s / 3600) + 'h';
    return Math.floor(s / 86400) + 'd';
  }

  // A post as the feed reads it: the author's current name and role, counts, and the viewer's own
  // like and save.
  function postView(p, me) {
    const u = app.userById(p.userId) || {};
    return { id: p.id, userId: p.userId, name: u.name || '', username: u.name || '', nameColor: '',
      avatarUrl: u.avatarUrl || '', officialTag: u.officialTag || '', role: u.isAdmin ? 'admin' : 'user', svip: !!u.svip,
      time: age(p.createdAt), createdAt: p.createdAt, editedAt: p.editedAt, images: p.images, imageUrl: p.images[0] || '',
      content: p.content, likes: p.likedBy.length, comments: p.comments.length,
      liked: !!me && p.likedBy.includes(me.id), saved: !!me && p.savedBy.includes(me.id) };
  }

  const find = (id) => posts.find((p) => p.id === id);
  const commentView = (c) => {
    const u = app.userById(c.userId) || {};
    return { id: c.id, userId: c.userId, name: u.name || '', avatarUrl: u.avatarUrl || '', content: c.content,
      createdAt: c.createdAt, time: age(c.createdAt) };
  };

  app.routes.push(
    // Newest first; the cursor is the seq of the last post of the previous page.
    ['GET', /^\/api\/posts$/, ({ me, query }) => {
      const limit = Math.max(1, parseInt(query.get('limit'), 10) || 10);
      const cursor = parseInt(query.get('cursor'), 10);
      const older = posts.filter((p) => !(cursor > 0) || p.seq < cursor).reverse();
      const page = older.slice(0, limit);
      const hasMore = older.length > limit;
      return { posts: page.map((p) => postView(p, me)), hasMore,
        nextCursor: hasMore ? String(page[page.length - 1].seq) : '' };
    }],
    ['POST', /^\/api\/posts$/, ({ me, body }) => {
      const content = String(body.content || '').trim();
      const images = (Array.isArray(body.imageUrls) ? body.imageUrls : []).map(String).filter(Boolean).slice(0, 10);
      if (!content && !images.length) return app.fail(400, 'write something or add a photo');
      const seq = nextSeq++;
      const p = { id: 'p' + seq, seq, userId: me.id, content, images, createdAt: new Date().toISOString(),
        editedAt: null, likedBy: [], savedBy: [], comments: [] };
      posts.push(p);
      return { ok: true, post: postView(p, me) };
    }],
    ['POST', /^\/api\/posts\/([^/]+)\/like$/, ({ me, params, body }) => {
      const p = find(params[0]);
      if (!p) return app.fail(404, 'post not found');
      p.likedBy = p.likedBy.filter((id) => id !== me.id);
      if (body.liked !== false) p.likedBy.push(me.id);
      return { ok: true, likes: p.likedBy.length, liked: p.likedBy.includes(me.id) };
    }],
    // The app sends no state, so each call flips the viewer's save.
    ['POST', /^\/api\/posts\/([^/]+)\/save$/, ({ me, params }) => {
      const p = find(params[0]);
      if (!p) return app.fail(404, 'post not found');
      const saved = !p.savedBy.includes(me.id);
      p.savedBy = saved ? [...p.savedBy, me.id] : p.savedBy.filter((id) => id !== me.id);
      return { ok: true, saved };
    }],
    ['PATCH', /^\/api\/posts\/([^/]+)$/, ({ me, params, body }) => {
      const p = find(params[0]);
      if (!p) return app.fail(404, 'post not found');
      if (p.userId !== me.id) return app.fail(403, 'not your post');
      const content = String(body.content || '').trim();
      if (!content) return app.fail(400, 'content required');
      p.content = content;
      p.editedAt = new Date().toISOString();
      return { ok: true, post: postView(p, me) };
    }],
    ['DELETE', /^\/api\/posts\/([^/]+)$/, ({ me, params }) => {
      const p = find(params[0]);
      if (!p) return app.fail(404, 'post not found');
      if (p.userId !== me.id) return app.fail(403, 'not your post');
      posts.splice(posts.indexOf(p), 1);
      return { ok: true };
    }],
    ['POST', /^\/api\/posts\/([^/]+)\/report$/, ({ me, params, body }) => {
      if (!find(params[0])) return app.fail(404, 'post not found');
      reports.push({ postId: params[0], userId: me.id, reason: String(body.reason || '') });
      return { ok: true };
    }],
    ['GET', /^\/api\/posts\/([^/]+)\/comments$/, ({ params }) => {
      const p = find(params[0]);
      return p ? { comments: p.comments.map(commentView) } : app.fail(404, 'post not found');
    }],
    ['POST', /^\/api\/posts\/([^/]+)\/comments$/, ({ me, params, body }) => {
      const p = find(params[0]);
      if (!p) return app.fail(404, 'post not found');
      const content = String(body.content || '').trim();
      if (!content) return app.fail(400, 'content required');
      const c = { id: 'c' + p.id + '_' + (p.comments.length + 1), userId: me.id, content, createdAt: new Date().toISOString() };
      p.comments.push(c);
      return { ok: true, comment: commentView(c), comments: p.comments.length };
    }],
  );
};
