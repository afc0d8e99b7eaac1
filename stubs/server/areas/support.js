// Support tickets: a signed-in user's private message to the team, stored with their account.
module.exports = (app) => {
  const tickets = [];
  app.state.supportTickets = tickets;

  app.routes.push(
    ['POST', /^\/api\/support$/, ({ me, body }) => {
      const title = String(body.title || '').trim();
      if (!title) return app.fail(400, 'Enter a subject');
      const ticket = { id: 't' + (tickets.length + 1), userId: me.id, category: String(body.category || 'general'), title,
        description: String(body.description || ''), status: 'open', createdAt: new Date().toISOString() };
      tickets.push(ticket);
      return { ok: true, ticket };
    }],
  );
};
