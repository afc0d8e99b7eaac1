// Ludo: the match's voice token.
module.exports = (app) => {
  const refusedVoice = new Set();  // match ids whose next voice-token request is refused

  app.routes.push(
    ['POST', /^\/api\/ludo\/voice-token$/, ({ body }) => {
      if (!body.matchId) return app.fail(400, 'matchId required');
      if (refusedVoice.delete(String(body.matchId))) return app.fail(503, 'voice unavailable');
      return { ok: true, token: require('crypto').randomBytes(16).toString('hex'), meetingId: 'ludo-' + body.matchId };
    }],
    // The app always sends a match id, so a refusal has to be asked for: the next voice-token request
    // for this match is refused, as a real backend does when its voice service cannot issue one.
    ['POST', /^\/test\/refuse-voice$/, ({ body }) => {
      refusedVoice.add(String(body.matchId));
      return { ok: true };
    }, true],
  );
};
