// Party rooms: the list on the Party tab and a room by id.
module.exports = (app) => {
  const rooms = [];
  app.state.rooms = rooms;
  for (const s of app.seed.rooms) {
    const host = app.userByName(s.host);
    rooms.push({ id: 'r' + (rooms.length + 1), title: s.title, cover: '', category: s.category, background: s.background,
      hostId: host.id, hostName: host.name, hostCountry: host.countryCode, countryCode: host.countryCode,
      seatUsers: s.seated.map((n) => ({ id: app.userByName(n).id, avatarUrl: '', speaking: false })),
      seatCount: s.seatCount, onlineNow: s.onlineNow, locked: !!s.locked });
  }

  app.routes.push(
    // Pages are numbered from 1 (the default); limit defaults to 20.
    ['GET', /^\/api\/rooms$/, ({ query }) => {
      const page = Math.max(1, parseInt(query.get('page'), 10) || 1);
      const limit = Math.max(1, parseInt(query.get('limit'), 10) || 20);
      const start = (page - 1) * limit;
      return { rooms: rooms.slice(start, start + limit), page, hasMore: start + limit < rooms.length };
    }],
    ['GET', /^\/api\/rooms\/([^/]+)$/, ({ params }) => {
      const room = rooms.find((r) => r.id === params[0]);
      return room ? { room } : app.fail(404, 'room not found');
    }],
  );
};
