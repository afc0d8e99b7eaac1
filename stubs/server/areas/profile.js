// Profiles: a user by id with their follow counts and the viewer's follow state, and the signed-in
// user's own edit (name, date of birth, gender, country).
module.exports = (app) => {
  app.routes.push(
    ['GET', /^\/api\/profile\/([^/]+)$/, ({ me, params }) => {
      const user = app.userByIdent(params[0]);
      if (!user) return app.fail(404, 'user not found');
      return { user, counts: { friends: app.friendsOf(user.id).length, following: app.following(user.id).size,
        fans: app.followers(user.id).length }, isFollowing: !!me && app.following(me.id).has(user.id),
        cp: app.cpCard(user, me) };
    }, true],
    // Only the fields sent change, and nothing changes when one is refused. Sign-in goes by name
    // here, so a name that another user holds is refused. As the date picker and the country
    // confirmation tell the user, the date of birth is set once and the country is locked for six
    // months after a change.
    ['PATCH', /^\/api\/users\/me$/, ({ me, body }) => {
      const name = body.name === undefined ? me.name : String(body.name).trim();
      const dob = body.dob === undefined ? me.dob : String(body.dob);
      const country = body.countryCode === undefined ? me.countryCode : String(body.countryCode).toUpperCase();
      if (!name) return app.fail(400, 'name required');
      const other = app.userByName(name);
      if (other && other.id !== me.id) return app.fail(400, 'name taken');
      if (me.dob && dob !== me.dob) return app.fail(400, 'date of birth can be set only once');
      if (country !== me.countryCode && me.countryLockedUntil > Date.now()) {
        return app.fail(400, 'country can be changed once every 6 months');
      }
      if (country !== me.countryCode) me.countryLockedUntil = Date.now() + 182 * 86400000;
      Object.assign(me, { name, dob, countryCode: country });
      if (body.gender !== undefined) me.gender = String(body.gender);
      return { ok: true, user: me };
    }],
  );
};
