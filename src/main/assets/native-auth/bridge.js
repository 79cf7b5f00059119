// Evaluates to a function taking the config ({origin, client, scheme, suite}). It gives the page
// window.lanriToAuth with one promise-based call per action of the euNativeAuth listener.
(function (config) {
  var kanal = window.euNativeAuth;
  if (!kanal || location.origin !== config.origin) return;
  var naechste = 1;
  var offen = {};
  kanal.addEventListener('message', function (event) {
    var antwort = JSON.parse(event.data);
    var eintrag = offen[antwort.id];
    if (!eintrag) return;
    delete offen[antwort.id];
    if (antwort.error) eintrag.reject(new Error(antwort.error));
    else eintrag.resolve(antwort.value);
  });
  function senden(action, daten) {
    return new Promise(function (resolve, reject) {
      var id = String(naechste++);
      offen[id] = { resolve: resolve, reject: reject };
      kanal.postMessage(JSON.stringify(Object.assign({ id: id, action: action }, daten)));
    });
  }
  window.lanriToAuth = {
    client: config.client,
    flush: function () { return senden('flush'); },
    begin: function () { return senden('begin'); },
    suite: config.suite ? function (weiter) { return senden('suite', weiter ? { weiter: weiter } : {}); } : undefined
  };
})
