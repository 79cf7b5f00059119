// Evaluates to a function taking the config ({origin, name, directUpdates}). It gives the page
// window.lanriToChrome: colors(payload) posts {top, bottom, left, right, lightTop, lightBottom} to
// euNativeChrome, and back() asks the handler the page sets as onBack, which returns true when
// the page took the back step itself.
(function (config) {
  var kanal = window.euNativeChrome;
  if (!kanal || location.origin !== config.origin) return;
  window.lanriToChrome = {
    name: config.name,
    directUpdates: config.directUpdates,
    onBack: null,
    colors: function (payload) { kanal.postMessage(JSON.stringify(payload)); },
    back: function () { return typeof this.onBack === 'function' && this.onBack() === true; }
  };
})
