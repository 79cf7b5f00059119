// Evaluates to a function taking the config ({origin}). It gives the page
// window.lanriToFiles.export(name, type, blob): begin, the data as base64 chunks of at most
// 262144 characters, then finish, each matched to its reply by id; a failed step sends cancel.
(function (config) {
  var kanal = window.euNativeFiles;
  if (!kanal || location.origin !== config.origin) return;
  var STUECK = 196608; // bytes; their base64 is 262144 characters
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
  function senden(daten) {
    return new Promise(function (resolve, reject) {
      var id = String(naechste++);
      offen[id] = { resolve: resolve, reject: reject };
      kanal.postMessage(JSON.stringify(Object.assign({ id: id }, daten)));
    });
  }
  function base64(puffer) {
    var bytes = new Uint8Array(puffer);
    var text = '';
    for (var i = 0; i < bytes.length; i += 8192) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    }
    return btoa(text);
  }
  window.lanriToFiles = {
    export: async function (name, type, blob) {
      var token = await senden({ action: 'begin', name: name, type: type, size: blob.size });
      try {
        for (var start = 0; start < blob.size; start += STUECK) {
          var daten = base64(await blob.slice(start, start + STUECK).arrayBuffer());
          await senden({ action: 'chunk', token: token, data: daten });
        }
        return await senden({ action: 'finish', token: token });
      } catch (fehler) {
        senden({ action: 'cancel', token: token }).catch(function () {});
        throw fehler;
      }
    }
  };
})
