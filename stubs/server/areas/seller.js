// Coin sellers (and admins): a seller sells coins from their reseller balance to a user by ID,
// approves the recharge orders that users send them the same way, pays users' diamond
// withdrawals with a proof image, and keeps an autoresponder. The reseller balance itself is
// topped up outside the app (over WhatsApp), so nothing here adds to it.
module.exports = (app) => {
  const sold = [];        // {id, sellerId, userId, coins, kind: transfer|recharge, createdAt}
  const recharges = [];   // orders users send a seller: {id, sellerId, userId, coins, status, createdAt}
  const withdrawals = []; // {id, sellerId, userId, diamonds, method, account, status, proofUrl, createdAt, paidAt}
  app.state.seller = { sold, recharges, withdrawals };
  const LEVEL_STEP = 1500000000;

  const view = (o) => ({ ...o, user: app.userRow(app.userById(o.userId)) });
  const mine = (list, me) => list.filter((o) => o.sellerId === me.id).map(view).reverse();
  // Every seller route answers sellers and admins only, as the dashboard's own gate does.
  const sellerOnly = (handler) => (ctx) => (ctx.me.isCoinSeller || ctx.me.isAdmin ? handler(ctx) : app.fail(403, 'Coin Seller access only'));

  function sell(me, user, coins, kind) {
    if (!user) return app.fail(404, 'User ID not found');
    if (!(coins > 0)) return app.fail(400, 'Enter the number of coins');
    if ((me.resellerBalance || 0) < coins) return app.fail(400, 'Insufficient reseller balance');
    me.resellerBalance -= coins;
    user.coins += coins;
    app.wallet(user);
    const order = { id: 'so' + (sold.length + 1), sellerId: me.id, userId: user.id, coins, kind, createdAt: new Date().toISOString() };
    sold.push(order);
    return { ok: true, balance: me.resellerBalance, order: view(order) };
  }

  app.routes.push(
    ['GET', /^\/api\/seller\/dashboard$/, sellerOnly(({ me }) => {
      const mySold = sold.filter((o) => o.sellerId === me.id);
      const total = mySold.reduce((n, o) => n + o.coins, 0);
      const level = Math.floor(total / LEVEL_STEP);
      return { dashboard: { name: me.name, userIdNum: me.userIdNum, avatarUrl: me.avatarUrl, balance: me.resellerBalance || 0,
        totalRecharge: total, orders: mySold.length, level, levelTitle: 'V' + level + ' Reseller',
        levelNext: (level + 1) * LEVEL_STEP, levelProgress: Math.floor((total - level * LEVEL_STEP) * 100 / LEVEL_STEP) } };
    })],
    ['POST', /^\/api\/seller\/transfer$/, sellerOnly(({ me, body }) =>
      sell(me, app.userByIdent(String(body.ident || '').trim()), parseInt(body.coins, 10), 'transfer'))],
    ['GET', /^\/api\/seller\/orders$/, sellerOnly(({ me }) => ({ orders: mine(sold, me) }))],
    ['GET', /^\/api\/seller\/recharge-orders$/, sellerOnly(({ me }) => ({ orders: mine(recharges, me) }))],
    ['POST', /^\/api\/seller\/recharge-orders\/([^/]+)\/approve$/, sellerOnly(({ me, params }) => {
      const order = recharges.find((o) => o.id === params[0] && o.sellerId === me.id);
      if (!order) return app.fail(404, 'Order not found');
      if (order.status !== 'pending') return app.fail(400, 'This order is already ' + order.status);
      const out = sell(me, app.userById(order.userId), order.coins, 'recharge');
      if (out.ok) order.status = 'approved';
      return out;
    })],
    ['GET', /^\/api\/seller\/withdrawals$/, sellerOnly(({ me }) => ({ requests: mine(withdrawals, me) }))],
    ['POST', /^\/api\/seller\/withdrawals\/([^/]+)\/pay$/, sellerOnly(({ me, params, body }) => {
      const w = withdrawals.find((o) => o.id === params[0] && o.sellerId === me.id);
      if (!w) return app.fail(404, 'Request not found');
      if (w.status !== 'pending') return app.fail(400, 'This request is already ' + w.status);
      if (!body.proofUrl) return app.fail(400, 'Attach the payment proof');
      Object.assign(w, { status: 'paid', proofUrl: String(body.proofUrl), paidAt: new Date().toISOString() });
      app.notify(w.userId, { title: 'Withdrawal paid', body: me.name + ' paid your withdrawal of ' + w.diamonds + ' diamonds.', type: 'withdrawal_paid', refId: w.id });
      return { ok: true, request: view(w) };
    })],
    ['GET', /^\/api\/seller\/autoresponder$/, sellerOnly(({ me }) => ({ autoresponder: me.autoresponder || '', autoresponderImage: me.autoresponderImage || '' }))],
    ['POST', /^\/api\/seller\/autoresponder$/, sellerOnly(({ me, body }) => {
      me.autoresponder = String(body.autoresponder || '');
      me.autoresponderImage = String(body.autoresponderImage || '');
      return { ok: true };
    })],
    // The app has no screen where a user orders coins from a seller or asks one for a diamond
    // withdrawal, so these make the user's request as that user's app would.
    ['POST', /^\/test\/seller\/recharge-order$/, ({ body }) => {
      const user = app.userById(body.userId);
      const seller = app.userById(body.sellerId);
      if (!user || !seller) return app.fail(404, 'user not found');
      const order = { id: 'ro' + (recharges.length + 1), sellerId: seller.id, userId: user.id, coins: parseInt(body.coins, 10) || 0,
        status: 'pending', createdAt: new Date().toISOString() };
      recharges.push(order);
      return { ok: true, order };
    }, true],
    // The diamonds asked for are held from the user's balance while the request waits.
    ['POST', /^\/test\/seller\/withdrawal$/, ({ body }) => {
      const user = app.userById(body.userId);
      const seller = app.userById(body.sellerId);
      const diamonds = parseInt(body.diamonds, 10) || 0;
      if (!user || !seller) return app.fail(404, 'user not found');
      if (diamonds <= 0 || user.diamonds < diamonds) return app.fail(400, 'insufficient diamonds');
      user.diamonds -= diamonds;
      const w = { id: 'wd' + (withdrawals.length + 1), sellerId: seller.id, userId: user.id, diamonds, method: String(body.method || ''),
        account: String(body.account || ''), status: 'pending', proofUrl: '', createdAt: new Date().toISOString(), paidAt: '' };
      withdrawals.push(w);
      return { ok: true, request: w };
    }, true],
  );
};
