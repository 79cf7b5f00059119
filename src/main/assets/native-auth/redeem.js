// Evaluates to a function taking the redemption request that NativeAuthPlugin.deliver builds. It
// posts client, code, state and verifier to the endpoint with the page's credentials and, on
// success, goes to the request's start path; on failure the page stays as it is.
(function (request) {
  fetch(request.endpoint, {
    method: 'POST',
    credentials: 'include',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({
      client: request.client,
      code: request.code,
      state: request.state,
      verifier: request.verifier
    })
  }).then(function (antwort) {
    if (antwort.ok) location.assign(request.start);
  }).catch(function () {});
})
