// Short videos: upload, the feed tabs, a user's videos, likes, saves, reposts, comments, shares,
// search and the creator's analytics. The limits and the sound library are seeded; everything else
// is what the app uploaded and did.
module.exports = (app) => {
  const list = [];                 // videos, newest last; media kept apart so /test/state stays small
  const media = new Map();         // video id -> {video: {type, data}, thumb: {type, data} | null}
  const comments = [];
  const views = [];                // {videoId, userId, watchMs, completed, at}
  const shares = [];               // {videoId, userId, channel, targetUserId, at}
  const reports = [];              // {kind: video|comment, id, userId, reason}
  const tokens = new Map();        // share token -> {videoId, channel, userId, targetUserId}
  let nextId = 1;
  app.state.videos = { list, comments, views, shares, reports };
  const { config, sounds } = app.seed.videos;

  const byId = (id) => list.find((v) => v.id === id);
  // Public videos are for everyone, friends-only ones for the owner's friends, private ones for the owner.
  const canSee = (v, me) => v.privacy === 'public' || (!!me && (me.id === v.userId
    || (v.privacy === 'friends' && app.friendsOf(v.userId).includes(me.id))));
  const countOf = (rows, id) => rows.filter((r) => r.videoId === id).length;

  function view(v, me, repostedBy) {
    const u = app.userById(v.userId) || {};
    return { id: v.id, userId: v.userId, title: v.title, caption: v.caption, hashtags: v.hashtags, location: v.location,
      privacy: v.privacy, commentsEnabled: v.commentsEnabled, downloadEnabled: v.downloadEnabled, durationMs: v.durationMs,
      creator: { id: u.id, name: u.name, username: u.name, avatarUrl: u.avatarUrl, userIdNum: u.userIdNum },
      following: !!me && app.following(me.id).has(v.userId),
      sound: v.soundId ? { id: v.soundId, title: v.soundTitle } : null,
      viewCount: countOf(views, v.id), likeCount: v.likes.length, commentCount: countOf(comments, v.id),
      shareCount: countOf(shares, v.id), saveCount: v.saves.length, repostCount: v.reposts.length,
      liked: !!me && v.likes.includes(me.id), saved: !!me && v.saves.includes(me.id),
      reposted: !!me && v.reposts.some((r) => r.userId === me.id),
      streamUrl: '/api/videos/' + v.id + '/stream', thumbUrl: '/api/videos/' + v.id + '/thumb', createdAt: v.createdAt,
      ...(repostedBy ? { repostedBy: { id: repostedBy.id, name: repostedBy.name } } : {}) };
  }

  function commentView(c, v, me) {
    const u = app.userById(c.userId) || {};
    return { id: c.id, parentId: c.parentId, pinned: c.pinned, canPin: me.id === v.userId && !c.parentId,
      canDelete: me.id === c.userId || me.id === v.userId, liked: c.likes.includes(me.id), likeCount: c.likes.length,
      content: c.content, createdAt: c.createdAt, creator: { id: u.id, name: u.name, avatarUrl: u.avatarUrl } };
  }

  // A feed page: cursor is the offset of the first item, as a string.
  function page(items, query, me) {
    const start = Math.max(0, parseInt(query.get('cursor'), 10) || 0);
    const limit = Math.max(1, parseInt(query.get('limit'), 10) || 10);
    const slice = items.slice(start, start + limit);
    return { videos: slice.map(([v, by]) => view(v, me, by)), hasMore: start + limit < items.length,
      nextCursor: String(start + slice.length) };
  }

  const score = (v) => countOf(views, v.id) + 2 * v.likes.length + 3 * (countOf(comments, v.id) + countOf(shares, v.id));

  function feed(tab, me) {
    const shown = list.filter((v) => canSee(v, me) && v.privacy !== 'private').reverse();
    if (tab === 'trending') return shown.filter((v) => v.privacy === 'public').sort((a, b) => score(b) - score(a)).map((v) => [v]);
    if (tab === 'friends') {
      const friends = app.friendsOf(me.id);
      return shown.filter((v) => friends.includes(v.userId)).map((v) => [v]);
    }
    if (tab === 'following') {
      // Uploads of the people I follow, and the videos they reposted, newest first.
      const follows = app.following(me.id);
      const items = shown.filter((v) => follows.has(v.userId)).map((v) => [v, null, v.createdAt]);
      for (const v of shown) {
        if (follows.has(v.userId)) continue;
        const r = v.reposts.filter((x) => follows.has(x.userId)).pop();
        if (r) items.push([v, app.userById(r.userId), r.at]);
      }
      return items.sort((a, b) => (a[2] < b[2] ? 1 : -1));
    }
    return shown.map((v) => [v]);
  }

  // A user's videos for the profile; only the owner sees the private ones.
  function userVideos(uid, tab, me) {
    const visible = list.filter((v) => canSee(v, me)).reverse();
    if (tab === 'liked') return visible.filter((v) => v.likes.includes(uid));
    if (tab === 'saved') return uid === me.id ? visible.filter((v) => v.saves.includes(uid)) : [];
    if (tab === 'reposted' || tab === 'reposts') return visible.filter((v) => v.reposts.some((r) => r.userId === uid));
    return visible.filter((v) => v.userId === uid);
  }

  // Splits a multipart/form-data body into {name: {type, filename, data}}.
  function multipart(req, raw) {
    const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(req.headers['content-type'] || '');
    if (!m) return null;
    const sep = Buffer.from('--' + (m[1] || m[2]));
    const parts = {};
    let pos = raw.indexOf(sep);
    while (pos >= 0) {
      const start = pos + sep.length;
      if (raw.slice(start, start + 2).toString() === '--') break;
      const next = raw.indexOf(sep, start);
      if (next < 0) break;
      const part = raw.slice(start + 2, next - 2);
      const headEnd = part.indexOf('\r\n\r\n');
      const head = part.slice(0, headEnd).toString();
      const name = (/name="([^"]*)"/.exec(head) || [])[1];
      if (name) parts[name] = { type: (/content-type:\s*([^\r\n]+)/i.exec(head) || [])[1] || 'application/octet-stream',
        filename: (/filename="([^"]*)"/.exec(head) || [])[1] || '', data: part.slice(headEnd + 4) };
      pos = next;
    }
    return parts;
  }

  function owned(params, me) {
    const v = byId(params[0]);
    if (!v) return { error: app.fail(404, 'Video not found') };
    if (v.userId !== me.id) return { error: app.fail(403, 'Only the creator can do this') };
    return { v };
  }

  function visibleVideo(params, me) {
    const v = byId(params[0]);
    if (!v) return { error: app.fail(404, 'Video not found') };
    if (!canSee(v, me)) return { error: app.fail(403, 'This video is private') };
    return { v };
  }

  function commentOf(params, me) {
    const c = comments.find((x) => x.id === params[0]);
    const v = c && byId(c.videoId);
    if (!c || !v || !canSee(v, me)) return { error: app.fail(404, 'Comment not found') };
    return { c, v };
  }

  const shared = (token) => {
    const t = tokens.get(token);
    return t && byId(t.videoId);
  };

  app.routes.push(
    ['GET', /^\/api\/videos\/config$/, () => ({ config })],
    ['GET', /^\/api\/videos\/sounds$/, ({ query }) => ({ sounds: sounds.slice(0, parseInt(query.get('limit'), 10) || sounds.length) })],
    ['GET', /^\/api\/videos\/feed$/, ({ me, query }) => page(feed(query.get('tab') || 'for_you', me), query, me)],
    // Videos match on title, caption or hashtag; creators on name or public ID.
    ['GET', /^\/api\/videos\/search$/, ({ me, query }) => {
      const q = (query.get('q') || '').trim().toLowerCase().replace(/^#/, '');
      if (!q) return { videos: [], creators: [] };
      const found = list.filter((v) => canSee(v, me) && (v.privacy !== 'private' || v.userId === me.id)
        && [v.title, v.caption, ...v.hashtags].some((s) => String(s).toLowerCase().includes(q))).reverse();
      const creators = app.users.filter((u) => u.name.toLowerCase().includes(q) || u.userIdNum === q)
        .map((u) => ({ ...app.userRow(u), following: app.following(me.id).has(u.id),
          videoCount: list.filter((v) => v.userId === u.id && canSee(v, me)).length }));
      return { videos: found.map((v) => view(v, me)), creators };
    }],
    // The upload: a multipart body with the meta JSON, the video and, when there are, the cover
    // frame, the text/sticker overlay and the voice-over.
    ['POST', /^\/api\/videos\/upload$/, ({ me, req, raw }) => {
      const parts = multipart(req, raw) || {};
      if (!parts.video || !parts.video.data.length) return app.fail(400, 'video required');
      if (parts.video.data.length > config.maxUploadMb * 1024 * 1024) return app.fail(413, 'Video is larger than the upload limit');
      let meta;
      try { meta = JSON.parse(parts.meta ? parts.meta.data.toString('utf8') : '{}'); } catch (e) { return app.fail(400, 'bad meta'); }
      const editor = meta.editor || {};
      const durationMs = Math.max(0, (Number(editor.trimEndMs) || 0) - (Number(editor.trimStartMs) || 0));
      if (durationMs > config.maxDurationSec * 1000) return app.fail(400, 'Video is longer than the limit');
      const v = { id: 'v' + nextId++, userId: me.id, title: String(meta.title || ''), caption: String(meta.caption || ''),
        hashtags: (Array.isArray(meta.hashtags) ? meta.hashtags : []).map(String).slice(0, 10),
        location: String(meta.location || ''),
        privacy: ['public', 'friends', 'private'].includes(meta.privacy) ? meta.privacy : 'public',
        commentsEnabled: meta.commentsEnabled !== false, downloadEnabled: meta.downloadEnabled !== false,
        soundId: String(meta.soundId || ''), soundTitle: String(meta.soundTitle || ''), editor, durationMs,
        size: parts.video.data.length, type: parts.video.type,
        overlayUrl: parts.overlay ? app.saveFile(req, parts.overlay.data, 'image/png', 'png') : '',
        voiceUrl: parts.voice ? app.saveFile(req, parts.voice.data, 'audio/mp4', 'm4a') : '',
        likes: [], saves: [], reposts: [], createdAt: new Date().toISOString() };
      list.push(v);
      media.set(v.id, { video: { type: parts.video.type, data: parts.video.data },
        thumb: parts.thumb ? { type: parts.thumb.type, data: parts.thumb.data } : null });
      return { ok: true, video: view(v, me) };
    }],
    ['GET', /^\/api\/videos\/user\/([^/]+)$/, ({ me, params, query }) => {
      const u = app.userByIdent(params[0]);
      if (!u) return app.fail(404, 'user not found');
      return { videos: userVideos(u.id, query.get('tab') || 'uploaded', me).map((v) => view(v, me)) };
    }],
    ['GET', /^\/api\/videos\/user\/([^/]+)\/analytics$/, ({ me, params }) => {
      const u = app.userByIdent(params[0]);
      if (!u) return app.fail(404, 'user not found');
      if (u.id !== me.id) return app.fail(403, 'Analytics are private');
      const mine = list.filter((v) => v.userId === u.id);
      const ids = new Set(mine.map((v) => v.id));
      const seen = views.filter((x) => ids.has(x.videoId));
      const now = Date.now(), day = 86400000;
      const daily = [];
      for (let i = 13; i >= 0; i--) {
        const from = new Date(new Date(now - i * day).toISOString().slice(0, 10)).getTime();
        daily.push({ date: new Date(from).toISOString().slice(0, 10), views: seen.filter((x) => x.at >= from && x.at < from + day).length });
      }
      return { analytics: {
        views: seen.length, uniqueViewers: new Set(seen.map((x) => x.userId)).size,
        likes: mine.reduce((n, v) => n + v.likes.length, 0),
        comments: comments.filter((c) => ids.has(c.videoId)).length,
        shares: shares.filter((s) => ids.has(s.videoId)).length,
        followers: app.followers(u.id).length,
        averageWatchMs: seen.length ? Math.round(seen.reduce((n, x) => n + x.watchMs, 0) / seen.length) : 0,
        completionRate: seen.length ? Math.round(100 * seen.filter((x) => x.completed).length / seen.length) : 0,
        followerGrowth7d: app.followers(u.id).filter((f) => now - (app.followedAt.get(f + '>' + u.id) || 0) < 7 * day).length,
        daily,
        topVideos: mine.slice().sort((a, b) => countOf(views, b.id) - countOf(views, a.id)).slice(0, 5)
          .map((v) => ({ id: v.id, title: v.title, caption: v.caption, viewCount: countOf(views, v.id), likeCount: v.likes.length })),
      } };
    }],
    ['GET', /^\/api\/videos\/share\/([^/]+)\/(stream|thumb)$/, ({ params }) => {
      const v = shared(params[0]);
      const f = v && media.get(v.id)[params[1] === 'stream' ? 'video' : 'thumb'];
      return f ? { file: f } : app.fail(404, 'not found');
    }, true],
    // The page that a copied link opens outside the app.
    ['GET', /^\/v\/([0-9a-f]+)$/, ({ params }) => {
      const v = shared(params[0]);
      if (!v) return app.fail(404, 'not found');
      const base = '/api/videos/share/' + params[0];
      const title = (v.title || v.caption || 'Video').replace(/[<>&"]/g, '');
      return { file: { type: 'text/html; charset=utf-8', data: Buffer.from('<!doctype html><title>' + title
        + '</title><video src="' + base + '/stream" poster="' + base + '/thumb" controls autoplay loop playsinline></video>') } };
    }, true],
    ['POST', /^\/api\/videos\/comments\/([^/]+)\/like$/, ({ me, params, body }) => {
      const { c, error } = commentOf(params, me);
      if (error) return error;
      c.likes = c.likes.filter((id) => id !== me.id);
      if (body.liked) c.likes.push(me.id);
      return { ok: true, liked: !!body.liked, likes: c.likes.length };
    }],
    // Only the video's creator pins, one comment at a time.
    ['POST', /^\/api\/videos\/comments\/([^/]+)\/pin$/, ({ me, params, body }) => {
      const { c, v, error } = commentOf(params, me);
      if (error) return error;
      if (v.userId !== me.id) return app.fail(403, 'Only the creator can pin comments');
      if (body.pinned) for (const x of comments) if (x.videoId === v.id) x.pinned = false;
      c.pinned = !!body.pinned;
      return { ok: true, pinned: c.pinned };
    }],
    ['POST', /^\/api\/videos\/comments\/([^/]+)\/report$/, ({ me, params, body }) => {
      const { c, error } = commentOf(params, me);
      if (error) return error;
      reports.push({ kind: 'comment', id: c.id, userId: me.id, reason: String(body.reason || '') });
      return { ok: true };
    }],
    // The comment's author or the video's creator deletes it, with its replies.
    ['DELETE', /^\/api\/videos\/comments\/([^/]+)$/, ({ me, params }) => {
      const { c, v, error } = commentOf(params, me);
      if (error) return error;
      if (me.id !== c.userId && me.id !== v.userId) return app.fail(403, 'You cannot delete this comment');
      for (let i = comments.length - 1; i >= 0; i--) if (comments[i] === c || comments[i].parentId === c.id) comments.splice(i, 1);
      return { ok: true };
    }],
    ['GET', /^\/api\/videos\/([^/]+)$/, ({ me, params }) => {
      const { v, error } = visibleVideo(params, me);
      return error || { video: view(v, me) };
    }],
    ['PATCH', /^\/api\/videos\/([^/]+)$/, ({ me, params, body }) => {
      const { v, error } = owned(params, me);
      if (error) return error;
      if (body.title !== undefined) v.title = String(body.title);
      if (body.caption !== undefined) v.caption = String(body.caption);
      return { ok: true, video: view(v, me) };
    }],
    // Deleting takes the video's likes, comments, views and shares with it.
    ['DELETE', /^\/api\/videos\/([^/]+)$/, ({ me, params }) => {
      const { v, error } = owned(params, me);
      if (error) return error;
      list.splice(list.indexOf(v), 1);
      media.delete(v.id);
      for (const rows of [comments, views, shares]) for (let i = rows.length - 1; i >= 0; i--) if (rows[i].videoId === v.id) rows.splice(i, 1);
      return { ok: true };
    }],
    ['GET', /^\/api\/videos\/([^/]+)\/(stream|thumb)$/, ({ me, params }) => {
      const { v, error } = visibleVideo(params, me);
      if (error) return error;
      const f = media.get(v.id)[params[1] === 'stream' ? 'video' : 'thumb'];
      return f ? { file: f } : app.fail(404, 'not found');
    }],
    ['POST', /^\/api\/videos\/([^/]+)\/view$/, ({ me, params, body }) => {
      const { v, error } = visibleVideo(params, me);
      if (error) return error;
      views.push({ videoId: v.id, userId: me.id, watchMs: Math.max(0, Number(body.watchMs) || 0), completed: !!body.completed, at: Date.now() });
      return { ok: true, views: countOf(views, v.id) };
    }],
    ['POST', /^\/api\/videos\/([^/]+)\/(like|save)$/, ({ me, params, body }) => {
      const { v, error } = visibleVideo(params, me);
      if (error) return error;
      const on = params[1] === 'like' ? !!body.liked : !!body.saved;
      const key = params[1] === 'like' ? 'likes' : 'saves';
      v[key] = v[key].filter((id) => id !== me.id);
      if (on) v[key].push(me.id);
      return params[1] === 'like' ? { ok: true, liked: on, likes: v.likes.length } : { ok: true, saved: on, saves: v.saves.length };
    }],
    ['POST', /^\/api\/videos\/([^/]+)\/repost$/, ({ me, params, body }) => {
      const { v, error } = visibleVideo(params, me);
      if (error) return error;
      v.reposts = v.reposts.filter((r) => r.userId !== me.id);
      if (body.reposted) v.reposts.push({ userId: me.id, at: new Date().toISOString() });
      return { ok: true, reposted: !!body.reposted, reposts: v.reposts.length };
    }],
    ['POST', /^\/api\/videos\/([^/]+)\/report$/, ({ me, params, body }) => {
      const { v, error } = visibleVideo(params, me);
      if (error) return error;
      reports.push({ kind: 'video', id: v.id, userId: me.id, reason: String(body.reason || '') });
      return { ok: true };
    }],
    // A token lets a friend in chat, or anyone with a link, watch the video; only public videos get links.
    ['POST', /^\/api\/videos\/([^/]+)\/share-token$/, ({ me, params, body, req }) => {
      const { v, error } = visibleVideo(params, me);
      if (error) return error;
      const channel = String(body.channel || 'link');
      if (channel === 'link' && v.privacy !== 'public') return app.fail(403, 'Only public videos have links');
      const token = require('crypto').randomBytes(12).toString('hex');
      tokens.set(token, { videoId: v.id, channel, userId: me.id, targetUserId: String(body.targetUserId || '') });
      return { ok: true, token, path: '/api/videos/share/' + token + '/stream', watchPath: '/v/' + token };
    }],
    ['POST', /^\/api\/videos\/([^/]+)\/share$/, ({ me, params, body }) => {
      const { v, error } = visibleVideo(params, me);
      if (error) return error;
      shares.push({ videoId: v.id, userId: me.id, channel: String(body.channel || ''), targetUserId: String(body.targetUserId || ''), at: Date.now() });
      return { ok: true, shares: countOf(shares, v.id) };
    }],
    ['GET', /^\/api\/videos\/([^/]+)\/comments$/, ({ me, params, query }) => {
      const { v, error } = visibleVideo(params, me);
      if (error) return error;
      // Pinned first, then the threads oldest first, each reply under its thread.
      const mine = comments.filter((c) => c.videoId === v.id);
      const tops = mine.filter((c) => !c.parentId).sort((a, b) => b.pinned - a.pinned);
      const ordered = tops.flatMap((t) => [t, ...mine.filter((c) => c.parentId === t.id)]);
      const limit = Math.max(1, parseInt(query.get('limit'), 10) || 50);
      return { comments: ordered.slice(0, limit).map((c) => commentView(c, v, me)) };
    }],
    ['POST', /^\/api\/videos\/([^/]+)\/comments$/, ({ me, params, body }) => {
      const { v, error } = visibleVideo(params, me);
      if (error) return error;
      if (!v.commentsEnabled) return app.fail(403, 'Comments are turned off for this video');
      const content = String(body.content || '').trim();
      if (!content) return app.fail(400, 'content required');
      let parentId = '';
      if (body.parentId) {
        const parent = comments.find((c) => c.id === String(body.parentId) && c.videoId === v.id);
        if (!parent) return app.fail(404, 'Comment not found');
        // Replies to a reply join the same thread, which the app shows one level deep.
        parentId = parent.parentId || parent.id;
      }
      const c = { id: 'vc' + nextId++, videoId: v.id, userId: me.id, parentId, content, pinned: false, likes: [],
        createdAt: new Date().toISOString() };
      comments.push(c);
      return { ok: true, comment: commentView(c, v, me) };
    }],
  );
};
