// Messages: the conversations list.
module.exports = (app) => {
  app.routes.push(
    // Chat itself comes with the messages area; until then nobody has sent a message, so there is no
    // conversation to list and nothing unread.
    ['GET', /^\/api\/messages\/conversations$/, () => ({ conversations: [] })],
  );
};
