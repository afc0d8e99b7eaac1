// The store: its categories and the catalogue by page, each user's inventory and equipped slots,
// buying with coins or diamonds, special IDs, the frames that avatars wear, the coin packages and
// their payment orders. The catalogue comes from seed.json ("store"). The stand-in stands for the
// payment service as well and takes no payment: an order stays pending and no coins are credited;
// only a /test/ route turns an order down, which grants nothing either.
module.exports = (app) => {
  const { categories, items, specialIds, coinPackages } = app.seed.store;
  const inventories = {};   // userId -> {items: [{code, acquiredAt}], equipped: {slot: code}}
  const orders = [];
  app.state.store = { inventories, orders };

  const itemByCode = (code) => items.find((i) => i.code === String(code || ''));
  const inv = (uid) => (inventories[uid] = inventories[uid] || { items: [], equipped: {} });
  const owns = (uid, code) => inv(uid).items.some((o) => o.code === code);
  // Badges and memberships share one slot, as the wardrobe shows them; every other category is
  // a slot of its own.
  const slotOf = (category) => (['vip', 'noble', 'badge'].includes(category) ? 'badge' : category);
  const SLOTS = ['frame', 'bubble', 'entry', 'car', 'badge'];
  const frameOf = (uid) => (inventories[uid] ? inventories[uid].equipped.frame || '' : '');
  // The cursor is the offset of the page's first row; 0 as the next cursor means no more pages.
  function page(list, query) {
    const limit = Math.max(1, parseInt(query.get('limit'), 10) || 24);
    const at = Math.max(0, parseInt(query.get('cursor'), 10) || 0);
    return { rows: list.slice(at, at + limit), nextCursor: at + limit < list.length ? at + limit : 0 };
  }
  // Every screen that shows this user's avatar listens, so the change goes to everyone.
  const cosmetics = (u) => app.io.emit('user:cosmetics', { userId: u.id, frameId: frameOf(u.id) });

  app.routes.push(
    ['GET', /^\/api\/store$/, () => ({ items }), true],
    ['GET', /^\/api\/store\/categories$/, () => ({ categories })],
    ['GET', /^\/api\/store\/catalog$/, ({ me, query }) => {
      const category = query.get('category') || '';
      const { rows, nextCursor } = page(items.filter((i) => i.category === category), query);
      const equipped = inv(me.id).equipped;
      return { ok: true, nextCursor, items: rows.map((i) => ({ ...i, equipped: equipped[slotOf(i.category)] === i.code })) };
    }],
    ['GET', /^\/api\/inventory$/, ({ me }) => {
      const mine = inv(me.id);
      return { items: mine.items.map((o) => ({ ...itemByCode(o.code), acquiredAt: o.acquiredAt })), equipped: mine.equipped };
    }],
    // A diamond price, where an item has one, is what it costs, as the store shows it.
    ['POST', /^\/api\/store\/buy$/, ({ me, body }) => {
      const item = itemByCode(body.code);
      if (!item) return app.fail(404, 'item not found');
      if (owns(me.id, item.code)) return app.fail(400, 'you already own this item');
      const currency = item.priceDiamonds > 0 ? 'diamonds' : 'coins';
      const price = currency === 'diamonds' ? item.priceDiamonds : item.priceCoins;
      if (me[currency] < price) return app.fail(400, 'insufficient ' + currency);
      me[currency] -= price;
      inv(me.id).items.push({ code: item.code, acquiredAt: new Date().toISOString() });
      app.wallet(me);
      return { ok: true, coins: me.coins, diamonds: me.diamonds };
    }],
    ['POST', /^\/api\/inventory\/equip$/, ({ me, body }) => {
      const item = itemByCode(body.code);
      if (!item || !owns(me.id, item.code)) return app.fail(400, 'you do not own this item');
      const slot = slotOf(item.category);
      inv(me.id).equipped[slot] = item.code;
      if (slot === 'frame') cosmetics(me);
      return { ok: true, equipped: inv(me.id).equipped };
    }],
    ['POST', /^\/api\/inventory\/unequip$/, ({ me, body }) => {
      const slot = slotOf(String(body.slot || ''));
      if (!SLOTS.includes(slot)) return app.fail(400, 'unknown slot');
      delete inv(me.id).equipped[slot];
      if (slot === 'frame') cosmetics(me);
      return { ok: true, equipped: inv(me.id).equipped };
    }],
    // The frame each avatar wears, by its picture's URL; a user without a picture shows none.
    ['GET', /^\/api\/frames\/active$/, () => ({
      frames: app.users.filter((u) => u.avatarUrl && frameOf(u.id)).map((u) => ({ url: u.avatarUrl, frame: frameOf(u.id) })),
    }), true],
    // A special ID is for sale while no account answers to it.
    ['GET', /^\/api\/store\/special$/, ({ me, query }) => {
      const rarity = query.get('rarity') || '';
      const { rows, nextCursor } = page(specialIds.filter((s) => s.rarity === rarity && !app.userByIdent(s.idNum)), query);
      return { ok: true, myUid: me.userIdNum, nextCursor, items: rows };
    }],
    // The old ID becomes an alias that still finds the account, as the store tells the buyer.
    ['POST', /^\/api\/store\/special\/buy$/, ({ me, body }) => {
      const id = specialIds.find((s) => s.idNum === String(body.idNum || ''));
      if (!id) return app.fail(404, 'special ID not found');
      if (app.userByIdent(id.idNum)) return app.fail(400, 'this ID is taken');
      if (me.coins < id.priceCoins) return app.fail(400, 'insufficient coins');
      me.coins -= id.priceCoins;
      me.idAliases = [...(me.idAliases || []), me.userIdNum];
      me.userIdNum = id.idNum;
      app.wallet(me);
      return { ok: true, newId: id.idNum, coins: me.coins };
    }],
    ['GET', /^\/api\/payments\/packages$/, () => ({ packages: coinPackages })],
    // The package sets the coins and the price; the order then waits for a payment that never comes.
    ['POST', /^\/api\/payments\/orders$/, ({ me, body }) => {
      const pkg = coinPackages.find((p) => p.id === String(body.packageId || ''));
      if (!pkg) return app.fail(400, 'unknown package');
      const order = { id: 'o' + (orders.length + 1), userId: me.id, packageId: pkg.id, coins: pkg.coins, price: pkg.price,
        priceLabel: pkg.priceLabel, status: 'pending', createdAt: new Date().toISOString() };
      orders.push(order);
      return { ok: true, order };
    }],
    ['GET', /^\/api\/payments\/orders\/([^/]+)$/, ({ me, params }) => {
      const order = orders.find((o) => o.id === params[0] && o.userId === me.id);
      return order ? { ok: true, order } : app.fail(404, 'order not found');
    }],
    // The checkout page opens in the app's WebView, which sends no sign-in; its link back to the
    // app is the return URL that PaymentActivity waits for.
    ['GET', /^\/pay\/([^/]+)$/, ({ params }) => {
      const order = orders.find((o) => o.id === params[0]);
      const body = order
        ? `<h2>${order.coins} coins</h2><p>${order.priceLabel}</p><p>This checkout stands in for the payment service and `
          + 'takes no payment: the order stays pending and no coins are credited.</p>'
          + '<p><a href="warachat://return" style="color:#FFD95A">Return to the app</a></p>'
        : '<h2>Order not found</h2>';
      const html = '<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
        + '<title>Checkout</title></head><body style="background:#070B1A;color:#fff;font-family:sans-serif;'
        + `text-align:center;padding:32px">${body}</body></html>`;
      return { file: { type: 'text/html; charset=utf-8', data: Buffer.from(html) } };
    }, true],
    ['POST', /^\/test\/payments\/reject$/, ({ body }) => {
      const order = orders.find((o) => o.id === String(body.orderId || ''));
      if (!order) return app.fail(404, 'order not found');
      order.status = 'rejected';
      return { ok: true, order };
    }, true],
  );
};
