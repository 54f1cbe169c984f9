// Stand-in for the WebView's side of owner.html, served by stubs.ShadowOwnerWebView: defines the
// objects Java registered with addJavascriptInterface (each call a synchronous POST /__call), runs
// the scripts Java passes to evaluateJavascript in order (GET /__next, value to POST /__done), and,
// while a native child screen is on top, shows its texts, buttons and Back in a small overlay (or a
// toast; a permission dialog; while the app waits for a document, a file chooser; after Home, the
// posted notifications and Open app).
(function () {
  function xhr(method, url, body) {
    var r = new XMLHttpRequest();
    r.open(method, url, false);
    r.send(body);
    return r;
  }
  var info = JSON.parse(xhr('GET', '/__methods').responseText);
  Object.keys(info.objects).forEach(function (name) {
    var o = window[name] = {};
    info.objects[name].forEach(function (method) {
      o[method] = function () {
        var r = xhr('POST', '/__call', JSON.stringify({name: name, method: method, args: [].slice.call(arguments)}));
        if (r.status !== 200) throw new Error(name + '.' + method + ' failed (' + r.status + ')');
        return r.responseText ? JSON.parse(r.responseText) : undefined;
      };
    });
  });

  function next() {
    fetch('/__next?client=' + info.client).then(function (r) {
      if (r.status === 410) return 'replaced';
      if (r.status !== 200) return;
      return r.json().then(function (s) {
        var value;
        try { value = JSON.stringify((0, eval)(s.script)); } catch (e) { console.error(e); }
        return fetch('/__done?id=' + s.id, {method: 'POST', body: value === undefined ? 'null' : value});
      });
    }).then(function (v) { if (v !== 'replaced') next(); }, function () { setTimeout(next, 1000); });
  }

  var box = null, shown = '';
  function post(url, body) { fetch(url, {method: 'POST', body: body}); }
  function overlay() {
    fetch('/__native').then(function (r) { return r.text(); }).then(function (text) {
      if (text === shown) return;
      shown = text;
      if (box) box.remove();
      box = null;
      var screen = JSON.parse(text);
      if (!screen.activity && !screen.pick && !screen.home && !screen.permission && !screen.toast) return;
      box = document.createElement('div');
      box.style.cssText = 'position:fixed;top:8px;right:8px;z-index:2147483647;max-width:60%;padding:8px;'
        + 'background:#000c;color:#fff;font:13px sans-serif;border:1px solid #fff;border-radius:6px';
      document.body.appendChild(box);
      if (screen.pick) {
        // The device's document picker: the chosen file goes to the app, Cancel sends nothing.
        var file = document.createElement('input');
        file.type = 'file';
        file.accept = screen.pick;
        file.onchange = function () { if (file.files[0]) post('/__pick', file.files[0]); };
        var cancel = document.createElement('button');
        cancel.textContent = 'Cancel';
        cancel.onclick = function () { post('/__pick', ''); };
        box.append('Picker ', file, cancel);
        return;
      }
      if (screen.permission) {
        // The device's permission dialog.
        box.append('Allow ' + screen.permission.join(', ') + '? ');
        [true, false].forEach(function (allow) {
          var b = document.createElement('button');
          b.textContent = allow ? 'Allow' : 'Deny';
          b.onclick = function () { post('/__permission', JSON.stringify({allow: allow})); };
          box.appendChild(b);
        });
        return;
      }
      if (screen.toast) {
        var toast = document.createElement('div');
        toast.textContent = screen.toast;
        toast.style.fontStyle = 'italic';
        box.appendChild(toast);
      }
      if (screen.home) {
        // The device's home screen: Open app, or tap a notification (its index).
        box.append('App in background ');
        ['Open app'].concat(screen.home).forEach(function (label, i) {
          var b = document.createElement('button');
          b.textContent = label;
          b.style.cssText = 'display:block;margin:2px';
          b.onclick = function () { post('/__open', i ? JSON.stringify({index: i - 1}) : ''); };
          box.appendChild(b);
        });
        return;
      }
      if (!screen.activity) return;
      box.appendChild(document.createTextNode(screen.activity + ' '));
      screen.lines.forEach(function (line) {
        var l = document.createElement('div');
        l.textContent = line;
        box.appendChild(l);
      });
      screen.buttons.concat('Back').forEach(function (label, i) {
        var b = document.createElement('button');
        b.textContent = label;
        b.style.margin = '2px';
        b.onclick = function () {
          if (i < screen.buttons.length) post('/__click', JSON.stringify({index: i})); else post('/__back', '');
        };
        box.appendChild(b);
      });
    }).catch(function () {}).then(function () { setTimeout(overlay, 1000); });
  }

  document.addEventListener('DOMContentLoaded', function () { next(); overlay(); });
})();
