// Profiles: a user by id.
module.exports = (app) => {
  app.routes.push(
    ['GET', /^\/api\/profile\/([^/]+)$/, ({ params }) => {
      const user = app.userById(params[0]);
      return user ? { user } : app.fail(404, 'user not found');
    }, true],
  );
};
