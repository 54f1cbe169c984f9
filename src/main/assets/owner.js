// The page's core: screens, sign-in, recovery, channels, updates and the owner/admin screens.
// It talks to Java only through the TuVisionOwner bridge and the ownerNative* callbacks, and gives
// the other page scripts (accounts.js, photos.js, appearance.js, support.js) window.Owner.
(function () {
  'use strict';
  const $ = id => document.getElementById(id);
  const all = sel => document.querySelectorAll(sel);
  const ID = /^[A-Za-z0-9_.-]{1,128}$/;
  let lang = 'es';
  let screen = '';
  let seq = 0;
  const pending = {};
  const listeners = {};

  // Calls a bridge method; a missing bridge or method gives undefined.
  function call(name, ...args) {
    const b = window.TuVisionOwner;
    if (!b || typeof b[name] !== 'function') return undefined;
    try { return b[name](...args); } catch (e) { return undefined; }
  }

  function t(es, en) { return lang === 'en' ? en : es; }

  function h(tag, props, ...kids) {
    const e = document.createElement(tag);
    for (const k in props || {}) {
      if (k in e) e[k] = props[k]; else e.setAttribute(k, props[k]);
    }
    for (const c of kids) if (c != null && c !== false) e.append(c);
    return e;
  }

  const note = text => h('p', {className: 'note'}, text);
  const ok = r => r.status >= 200 && r.status < 300;

  let msgTimer = 0;
  function message(text, isError) {
    const m = $('msg');
    clearTimeout(msgTimer);
    m.textContent = text ? (isError ? '⚠ ' : '') + text : '';
    m.className = isError ? 'err' : '';
    m.hidden = !text;
    if (text) msgTimer = setTimeout(() => { m.hidden = true; }, isError ? 8000 : 4000);
  }

  function fail(r) {
    message((r.body && r.body.error) || t('No se pudo completar la solicitud. Vuelve a intentarlo.',
      'Could not complete the request. Try again.'), true);
  }

  function request(method, path, body) {
    return new Promise(resolve => {
      const id = 'r' + (++seq);
      const b = window.TuVisionOwner;
      if (!b || typeof b.request !== 'function') {
        resolve({status: 0, body: {error: t('La aplicación no está lista.', 'The app is not ready.')}});
        return;
      }
      pending[id] = r => {
        resolve(r);
        // Java has already ended the session on a 401; the page shows the signed-out state.
        if (r.status === 401 && O.signedIn && !/^\/(login|logout|recovery)/.test(path)) {
          message(r.body.error || t('Inicia sesión para continuar.', 'Sign in to continue.'), true);
          applyReady(false, O.profile);
        }
      };
      try {
        b.request(id, method, path, method === 'GET' ? '' : JSON.stringify(body || {}));
      } catch (e) {
        delete pending[id];
        resolve({status: 0, body: {error: String(e && e.message || e)}});
      }
    });
  }

  window.ownerNativeResult = function (id, status, text) {
    const done = pending[id];
    if (!done) return;
    delete pending[id];
    let body;
    try { body = JSON.parse(text); } catch (e) { body = null; }
    done({status: status, body: body && typeof body === 'object' ? body : {}});
  };

  const O = window.Owner = {
    t: t,
    h: h,
    lang: () => lang,
    request: request,
    profile: null,
    signedIn: false,
    isManager: () => !!(O.signedIn && O.profile && (O.profile.role === 'owner' || O.profile.role === 'admin')),
    show: show,
    current: () => screen,
    on(event, fn) { (listeners[event] = listeners[event] || []).push(fn); },
    emit(event, ...args) {
      for (const fn of listeners[event] || []) {
        try { fn(...args); } catch (e) { console.error(e); }
      }
    },
    applyReady: applyReady,
    message: message,
    prefillSignIn(username) {
      $('si-user').value = username || '';
      $('si-pass').value = '';
      if (!O.signedIn) show('signin');
    }
  };

  // ---- texts and screens ----

  function applyTexts() {
    document.documentElement.lang = lang;
    $('lang').value = lang;
    for (const e of all('[data-t]')) {
      const p = e.dataset.t.split('|');
      e.textContent = t(p[0], p[1]);
    }
  }

  function renderAll() {
    applyTexts();
    renderChannels();
    renderRatings();
    renderPreview();
    renderUpdate();
    renderRecoveryStatus();
    renderWho();
    renderAccounts();
    renderOwnerChannels();
    renderChannelTitle();
    renderReleases();
  }

  const loaders = {
    home: loadHome,
    account: loadAccount,
    updates: () => call('updateStatus'),
    'owner-accounts': loadAccounts,
    'owner-channels': loadOwnerChannels,
    'owner-releases': loadReleases
  };

  function show(name) {
    screen = name;
    for (const s of all('section[data-screen]')) s.hidden = s.dataset.screen !== name;
    for (const b of all('#nav [data-go]')) b.classList.toggle('on', b.dataset.go === name);
    hideSecret();
    call('setUpdateUiSafe', name === 'updates');
    window.scrollTo(0, 0);
    if (loaders[name]) loaders[name]();
    O.emit('screen', name);
  }

  function applyReady(signedIn, profile) {
    const was = O.signedIn, wasId = O.profile && O.profile.id;
    O.signedIn = !!signedIn;
    O.profile = profile || null;
    // A sign-in or a switch to another account drops the last account's lists and message.
    const changed = O.signedIn && (!was || wasId !== (O.profile && O.profile.id));
    lang = call('language') === 'en' ? 'en' : 'es';
    $('loading').hidden = true;
    $('nav').hidden = !O.signedIn;
    for (const b of all('.mgr')) b.hidden = !O.isManager();
    if (changed) message('');
    if (!O.signedIn || changed) {
      catalog = null; guide = {}; favs = []; pv = null; ratings = null; nextCursor = null;
      rsConfigured = null; accounts = null; ownChannels = null; releases = null;
      services(false);
    }
    renderAll();
    if (O.signedIn) {
      const keep = screen && screen !== 'signin' && screen !== 'recovery'
        && (O.isManager() || !screen.startsWith('owner-'));
      show(keep ? screen : 'home');
    } else {
      show(screen === 'recovery' ? 'recovery' : 'signin');
    }
    if (was && !O.signedIn) O.emit('signedout');
    O.emit('ready', O.signedIn, O.profile);
  }

  window.ownerNativeReady = function (signedIn, profile) { applyReady(signedIn, profile); };

  window.ownerNativeBack = function () {
    if (screen === 'recovery') { show('signin'); return true; }
    if (O.signedIn && screen && screen !== 'home') { show('home'); return true; }
    return false;
  };

  window.ownerNativeOpenSupport = function () { if (O.signedIn) show('support'); };

  window.ownerNativeHideSecrets = function () {
    for (const i of all('input[type=password]')) i.value = '';
    hideSecret();
    resetChannelForm();
  };

  $('lang').onchange = () => {
    lang = $('lang').value === 'en' ? 'en' : 'es';
    call('setLanguage', lang);
    renderAll();
    O.emit('lang');
  };

  for (const b of all('#nav [data-go]')) b.onclick = () => show(b.dataset.go);

  // Disables a form's buttons while fn runs.
  async function busy(form, fn) {
    const buttons = form.querySelectorAll('button');
    for (const b of buttons) b.disabled = true;
    try { return await fn(); } finally { for (const b of buttons) b.disabled = false; }
  }

  function onSubmit(id, fn) {
    const form = $(id);
    form.onsubmit = e => { e.preventDefault(); busy(form, fn); };
  }

  // ---- sign-in, sign-out, recovery ----

  onSubmit('si-form', async () => {
    const username = $('si-user').value.trim();
    const password = $('si-pass').value;
    if (!username || !password) {
      return message(t('Escribe tu usuario y tu contraseña.', 'Enter your username and password.'), true);
    }
    const r = await request('POST', '/login', {username, password, persistent: $('si-keep').checked});
    if (!ok(r)) return fail(r);
    $('si-pass').value = '';
    applyReady(true, r.body.savedAccount || null);
  });

  $('signout').onclick = async () => {
    const r = await request('POST', '/logout', {});
    if (!ok(r)) return fail(r);
    applyReady(false, O.profile);
  };

  let rcQuestions = [];
  function questionInputs(box, questions) {
    box.textContent = '';
    for (const q of questions) box.append(h('label', {}, h('span', {}, q.text), h('input', {autocomplete: 'off'})));
  }
  const answersOf = (box, questions) =>
    [...box.querySelectorAll('input')].map((i, n) => ({id: questions[n].id, answer: i.value.trim()}));

  $('si-forgot').onclick = () => {
    $('rc-user').value = $('si-user').value.trim();
    $('rc-start').hidden = false;
    $('rc-reset').hidden = true;
    show('recovery');
  };
  $('rc-back').onclick = () => show('signin');

  onSubmit('rc-start', async () => {
    const username = $('rc-user').value.trim();
    if (!username) return message(t('Escribe tu usuario.', 'Enter your username.'), true);
    const r = await request('POST', '/recovery/challenge', {username});
    if (!ok(r)) return fail(r);
    rcQuestions = r.body.questions || [];
    if (!rcQuestions.length) {
      return message(t('Esta cuenta no tiene preguntas de recuperación.', 'This account has no recovery questions.'), true);
    }
    questionInputs($('rc-questions'), rcQuestions);
    $('rc-pass').value = '';
    $('rc-start').hidden = true;
    $('rc-reset').hidden = false;
  });

  onSubmit('rc-reset', async () => {
    const username = $('rc-user').value.trim();
    const answers = answersOf($('rc-questions'), rcQuestions);
    const password = $('rc-pass').value;
    if (answers.some(a => !a.answer)) return message(t('Responde todas las preguntas.', 'Answer every question.'), true);
    if (password.length < 8) return message(t('La contraseña debe tener al menos 8 caracteres.', 'The password must have at least 8 characters.'), true);
    const r = await request('POST', '/recovery/reset', {username, answers, password});
    if (!ok(r)) return fail(r);
    $('rc-pass').value = '';
    $('si-user').value = username;
    show('signin');
    message(t('Contraseña cambiada. Ya puedes iniciar sesión.', 'Password changed. You can sign in now.'));
  });

  // ---- home: services, channels, guide, favourites, preview, ratings ----

  let catalog = null;
  let guide = {};
  let favs = [];
  let pv = null;
  let ratings = null;
  let nextCursor = null;

  function services(opening) { for (const b of all('[data-svc]')) b.disabled = opening; }
  for (const b of all('[data-svc]')) {
    b.onclick = () => { services(true); call(b.dataset.svc); };
  }
  window.ownerNativeExternalClosed = function (text) {
    services(false);
    if (text) message(text, true);
  };
  window.ownerNativePlayerClosed = function () { if (O.signedIn) show('home'); };
  window.ownerNativeGuideResumed = function () { if (O.signedIn && catalog) loadGuide(); };

  async function loadHome() {
    loadRatings(false);
    const c = await request('GET', '/viewer/catalog');
    if (!ok(c)) return fail(c);
    catalog = c.body.channels || [];
    const f = await request('GET', '/viewer/favorites');
    favs = ok(f) ? (f.body.favorites || []).map(String) : [];
    renderChannels();
    renderRatings();
    loadGuide();
  }

  async function loadGuide() {
    const ids = (catalog || []).map(c => String(c.id)).filter(id => ID.test(id)).slice(0, 100);
    if (!ids.length) return;
    const r = await request('GET', '/viewer/guide?ids=' + ids.join(','));
    if (!ok(r)) return fail(r);
    guide = r.body.guide || {};
    renderChannels();
  }

  // Guide times may be ISO text or epoch seconds/milliseconds.
  function time(v) {
    const n = typeof v === 'number' || /^\d+$/.test(v) ? Number(v) : Date.parse(v);
    if (isNaN(n)) return null;
    return n < 1e12 ? n * 1000 : n;
  }
  const clock = ms => new Date(ms).toTimeString().slice(0, 5);

  function guideText(entries) {
    const now = Date.now();
    let cur = null;
    let next = null;
    for (const e of entries || []) {
      const s = time(e.start);
      const end = time(e.end);
      if (s == null) continue;
      if (s <= now && (end == null || now < end)) cur = cur || e;
      else if (s > now && (!next || s < time(next.start))) next = e;
    }
    const parts = [];
    if (cur) parts.push(t('Ahora: ', 'Now: ') + cur.title);
    if (next) parts.push(t('Después', 'Next') + ' (' + clock(time(next.start)) + '): ' + next.title);
    return parts.join(' · ') || t('Sin guía', 'No guide');
  }

  const channelName = id => {
    const c = (catalog || []).find(x => String(x.id) === String(id));
    return c && c.name ? c.name : String(id);
  };

  function renderChannels() {
    const box = $('channels');
    box.textContent = '';
    if (!catalog) return;
    if (!catalog.length) return box.append(note(t('No hay canales disponibles para esta cuenta.', 'No channels are available for this account.')));
    for (const c of catalog) {
      const id = String(c.id);
      const fav = favs.includes(id);
      box.append(h('div', {className: 'item row' + (pv && pv.id === id && pv.state !== 'stopped' ? ' sel' : '')},
        h('button', {className: 'star' + (fav ? ' on' : ''), title: fav ? t('Quitar de favoritos', 'Remove from favourites') : t('Añadir a favoritos', 'Add to favourites'),
          onclick: () => toggleFavourite(id)}, fav ? '★' : '☆'),
        h('button', {className: 'plain grow', onclick: () => call('previewChannel', id)},
          h('b', {}, c.name || id), h('small', {}, guideText(guide[id]))),
        h('button', {onclick: () => call('watch', id)}, t('Ver', 'Watch'))));
    }
  }

  async function toggleFavourite(id) {
    const list = favs.includes(id) ? favs.filter(x => x !== id) : favs.concat(id);
    const r = await request('POST', '/viewer/favorites', {favorites: list});
    if (!ok(r)) return fail(r);
    favs = (r.body.favorites || list).map(String);
    renderChannels();
  }

  const PREVIEW = {
    loading: ['Cargando vista previa…', 'Loading preview…'],
    playing: ['En vivo', 'Live'],
    paused: ['En pausa', 'Paused'],
    error: ['Vista previa no disponible', 'Preview unavailable'],
    stopped: ['Vista previa detenida', 'Preview stopped'],
    'session-expired': ['La sesión terminó', 'The session ended']
  };

  window.ownerNativePreviewStatus = function (channelId, state) {
    // Switching channels stops the previous one first; that stop is not shown. Nor is a status that
    // arrives signed out, or a stop for a channel without a card (the stop that follows a sign-out).
    if (!O.signedIn || state === 'stopped' && (!pv || pv.id !== channelId)) return;
    pv = {id: channelId, state: state};
    renderPreview();
    renderChannels();
  };

  function renderPreview() {
    $('preview').hidden = !pv;
    if (!pv) return;
    const s = PREVIEW[pv.state] || [pv.state, pv.state];
    $('pv-text').textContent = channelName(pv.id) + ': ' + t(s[0], s[1]);
    $('pv-stop').hidden = pv.state === 'stopped' || pv.state === 'session-expired';
  }
  $('pv-stop').onclick = () => call('stopPreview');
  $('pv-watch').onclick = () => { if (pv) call('watch', pv.id); };

  async function loadRatings(more) {
    const btn = $('ratings-more');
    btn.disabled = true;
    const r = await request('GET', '/ratings-summary?limit=3' + (more && nextCursor ? '&cursor=' + encodeURIComponent(nextCursor) : ''));
    btn.disabled = false;
    if (!ok(r)) return fail(r);
    ratings = (more && ratings || []).concat(r.body.items || []);
    nextCursor = r.body.nextCursor || null;
    renderRatings();
  }
  $('ratings-more').onclick = () => loadRatings(true);

  function renderRatings() {
    const box = $('ratings');
    box.textContent = '';
    $('ratings-more').hidden = !nextCursor;
    if (!ratings) return;
    if (!ratings.length) return box.append(note(t('Aún no hay calificaciones.', 'No ratings yet.')));
    for (const i of ratings) {
      box.append(h('div', {className: 'item row'}, h('span', {className: 'grow'}, i.name || channelName(i.channelId)),
        h('span', {}, '★ ' + Number(i.average || 0).toFixed(1) + ' (' + (i.count || 0) + ' '
          + (i.count === 1 ? t('voto', 'vote') : t('votos', 'votes')) + ')')));
    }
  }

  // ---- account: password change, recovery setup ----

  let rsConfigured = null;
  let rsQuestions = [];

  const ROLES = {viewer: ['Espectador', 'Viewer'], owner: ['Propietario', 'Owner'], admin: ['Administrador', 'Administrator']};
  const roleName = role => { const r = ROLES[role]; return r ? t(r[0], r[1]) : String(role || ''); };

  function renderWho() {
    const p = O.profile;
    $('acc-who').textContent = O.signedIn && p ? p.username + ' · ' + roleName(p.role) : '';
  }

  function renderRecoveryStatus() {
    $('rs-status').textContent = rsConfigured == null ? ''
      : rsConfigured ? t('Las preguntas de recuperación están configuradas. Puedes cambiarlas respondiendo al menos 2.',
        'Recovery questions are set up. You can change them by answering at least 2.')
        : t('Aún no configuraste tus preguntas. Responde al menos 2.', 'Recovery questions are not set up yet. Answer at least 2.');
  }

  async function loadAccount() {
    renderWho();
    const s = await request('GET', '/viewer/recovery/status');
    rsConfigured = ok(s) ? !!s.body.configured : null;
    renderRecoveryStatus();
    const q = await request('GET', '/recovery/questions');
    if (!ok(q)) return fail(q);
    rsQuestions = q.body.questions || [];
    questionInputs($('rs-questions'), rsQuestions);
  }

  onSubmit('rs-form', async () => {
    const answers = answersOf($('rs-questions'), rsQuestions).filter(a => a.answer);
    if (answers.length < 2) return message(t('Responde al menos 2 preguntas.', 'Answer at least 2 questions.'), true);
    const r = await request('POST', '/viewer/recovery/setup', {answers});
    if (!ok(r)) return fail(r);
    for (const i of $('rs-questions').querySelectorAll('input')) i.value = '';
    rsConfigured = true;
    renderRecoveryStatus();
    message(t('Respuestas guardadas.', 'Answers saved.'));
  });

  onSubmit('pw-form', async () => {
    const current = $('pw-current').value;
    const password = $('pw-new').value;
    if (!current) return message(t('Escribe tu contraseña actual.', 'Enter your current password.'), true);
    if (password.length < 8) return message(t('La contraseña debe tener al menos 8 caracteres.', 'The password must have at least 8 characters.'), true);
    const r = await request('POST', '/viewer/account/password', {current, password});
    if (!ok(r) || !r.body.ok) return fail(r);
    $('pw-current').value = '';
    $('pw-new').value = '';
    // MainActivity has ended the session.
    applyReady(false, O.profile);
    message(t('Contraseña cambiada. Inicia sesión de nuevo.', 'Password changed. Sign in again.'));
  });

  // ---- updates ----

  let update = null;
  const UPDATE = {
    idle: ['Sin comprobar', 'Not checked yet'],
    checking: ['Buscando…', 'Checking…'],
    current: ['Al día', 'Up to date'],
    available: ['Actualización disponible', 'Update available'],
    downloading: ['Descargando…', 'Downloading…'],
    ready: ['Lista para instalar', 'Ready to install'],
    installing: ['Instalando…', 'Installing…'],
    needs_permission: ['Falta el permiso de instalación', 'Install permission needed'],
    needs_confirmation: ['Falta tu confirmación', 'Your confirmation is needed'],
    error: ['Error', 'Error']
  };

  window.ownerNativeUpdateStatus = function (status) { update = status || {}; renderUpdate(); };

  function renderUpdate() {
    const u = update;
    if (!u) return;
    const s = UPDATE[u.state] || [u.state, u.state];
    $('up-state').textContent = t('Estado: ', 'State: ') + t(s[0], s[1]);
    $('up-msg').textContent = u.message || '';
    $('up-versions').textContent = t('Instalada: ', 'Installed: ') + (u.installedVersion || '—')
      + (u.availableVersion ? ' · ' + t('Disponible: ', 'Available: ') + u.availableVersion : '');
    const progress = $('up-progress');
    progress.hidden = u.state !== 'downloading' || !(u.progress >= 0);
    progress.value = Math.max(0, u.progress || 0);
    $('up-notes').textContent = u.notes ? t('Novedades: ', 'What’s new: ') + u.notes : '';
    $('up-install').disabled = !u.hasUpdate;
    $('up-allow').hidden = !!u.installAllowed;
    $('up-confirm').hidden = u.state !== 'needs_confirmation';
    $('up-auto').checked = !!u.autoEnabled;
  }

  $('up-check').onclick = () => call('checkUpdate');
  $('up-install').onclick = () => call('installUpdate');
  $('up-allow').onclick = () => call('allowUpdateInstalls');
  $('up-confirm').onclick = () => call('openUpdateConfirmation');
  $('up-auto').onchange = () => call('setAutoUpdates', $('up-auto').checked);

  // ---- owner/admin: accounts ----

  let accounts = null;
  let ownChannels = null;
  let releases = null;

  // The account path as OwnerRoutes accepts it, or null (with a message) for a name it refuses.
  function accountPath(name) {
    const n = String(name || '');
    const encoded = n.replace(/ /g, '%20').replace(/@/g, '%40');
    const length = n.replace(/ +/g, ' ').trim().length;
    if (!/^[A-Za-z0-9_.@ -]+$/.test(n) || length < 3 || length > 64 || n.length > 256) {
      message(t('Nombre de cuenta no válido: usa de 3 a 64 letras, números, espacios o _ . @ -',
        'Invalid account name: use 3 to 64 letters, numbers, spaces or _ . @ -'), true);
      return null;
    }
    return '/accounts/' + encoded;
  }

  async function loadChannelList() {
    const r = await request('GET', '/channels');
    if (!ok(r)) { fail(r); return false; }
    ownChannels = r.body.channels || [];
    return true;
  }

  async function loadAccounts() {
    if (!await loadChannelList()) return;
    const r = await request('GET', '/accounts');
    if (!ok(r)) return fail(r);
    accounts = r.body.accounts || [];
    renderAccounts();
  }

  function showSecret(username, password) {
    const text = t('usuario: ', 'username: ') + username + '\n' + t('contraseña: ', 'password: ') + password;
    $('secret-text').textContent = text;
    $('secret-copy').onclick = () => call('copyCredentials', text);
    $('secret').hidden = false;
    window.scrollTo(0, 0);
  }
  function hideSecret() {
    $('secret-text').textContent = '';
    $('secret-copy').onclick = null;
    $('secret').hidden = true;
  }
  $('secret-hide').onclick = hideSecret;

  onSubmit('ac-form', async () => {
    const username = $('ac-user').value.trim();
    const password = $('ac-pass').value;
    if (!accountPath(username)) return;
    if (password.length < 8) return message(t('La contraseña debe tener al menos 8 caracteres.', 'The password must have at least 8 characters.'), true);
    const r = await request('POST', '/accounts', {username, password, role: $('ac-role').value});
    if (!ok(r)) return fail(r);
    $('ac-form').reset();
    message(t('Cuenta creada.', 'Account created.'));
    await loadAccounts();
    showSecret((r.body.account && r.body.account.username) || username, r.body.password || password);
  });

  // Channel checkboxes from the owner channel list; picked() reads the checked ids.
  function checks(selected) {
    if (!ownChannels || !ownChannels.length) return note(t('No hay canales.', 'No channels.'));
    return h('div', {className: 'checks'}, ...ownChannels.map(c => h('label', {className: 'row'},
      h('input', {type: 'checkbox', value: String(c.id), checked: selected.includes(String(c.id))}),
      h('span', {}, c.name || String(c.id)))));
  }
  const picked = box => [...box.querySelectorAll('input:checked')].map(i => i.value);

  function editPanel(panel, a) {
    const path = accountPath(a.username);
    if (!path) return;
    const boxes = checks((a.channels || []).map(String));
    const enabled = h('input', {type: 'checkbox', checked: a.enabled !== false});
    panel.replaceChildren(h('h4', {}, t('Canales permitidos', 'Allowed channels')), boxes,
      h('label', {className: 'row'}, enabled, h('span', {}, t('Cuenta activa', 'Account enabled'))),
      h('button', {onclick: async () => {
        const r = await request('PATCH', path, {channels: picked(boxes), enabled: enabled.checked});
        if (!ok(r)) return fail(r);
        message(t('Cuenta guardada.', 'Account saved.'));
        loadAccounts();
      }}, t('Guardar', 'Save')));
  }

  async function favouritesPanel(panel, a) {
    const path = accountPath(a.username);
    if (!path) return;
    const r = await request('GET', path + '/favorites');
    if (!ok(r)) return fail(r);
    const boxes = checks((r.body.favorites || []).map(String));
    panel.replaceChildren(h('h4', {}, t('Favoritos', 'Favourites')), boxes,
      h('button', {onclick: async () => {
        const s = await request('POST', path + '/favorites', {favorites: picked(boxes)});
        if (!ok(s)) return fail(s);
        message(t('Favoritos guardados.', 'Favourites saved.'));
      }}, t('Guardar favoritos', 'Save favourites')));
  }

  async function newPassword(a) {
    const path = accountPath(a.username);
    if (!path) return;
    const r = await request('POST', path, {});
    if (!ok(r)) return fail(r);
    showSecret(r.body.username || a.username, r.body.password || '');
  }

  // Makes button b ask for a second tap before running fn.
  function twoTap(b, fn) {
    let label = null;
    b.onclick = () => {
      if (label == null) { label = b.textContent; b.textContent = t('¿Seguro? Toca otra vez', 'Sure? Tap again'); return; }
      b.textContent = label;
      label = null;
      fn();
    };
    return b;
  }

  async function deleteAccount(a) {
    const path = accountPath(a.username);
    if (!path) return;
    const r = await request('DELETE', path);
    if (!ok(r)) return fail(r);
    message(t('Cuenta eliminada.', 'Account deleted.'));
    loadAccounts();
  }

  function renderAccounts() {
    const box = $('accounts');
    box.textContent = '';
    if (!accounts) return;
    if (!accounts.length) return box.append(note(t('No hay cuentas.', 'No accounts.')));
    for (const a of accounts) {
      const img = h('img', {className: 'avatar', alt: ''});
      const photoId = a.photoId || (a.photo && a.photo.id);
      img.hidden = !(photoId && window.Photos && Photos.image);
      if (!img.hidden) Photos.image(photoId, img);
      const panel = h('div');
      box.append(h('div', {className: 'card'},
        h('div', {className: 'row'}, img, h('div', {className: 'grow'}, h('b', {}, a.username),
          h('small', {}, roleName(a.role) + ' · ' + (a.enabled === false ? t('Desactivada', 'Disabled') : t('Activa', 'Enabled'))))),
        h('div', {className: 'row wrap'},
          h('button', {onclick: () => editPanel(panel, a)}, t('Canales y estado', 'Channels and status')),
          h('button', {onclick: () => favouritesPanel(panel, a)}, t('Favoritos', 'Favourites')),
          h('button', {onclick: () => newPassword(a)}, t('Nueva contraseña', 'New password')),
          twoTap(h('button', {}, t('Eliminar', 'Delete')), () => deleteAccount(a))),
        panel));
    }
  }

  // ---- owner/admin: channels ----

  let editing = null;

  async function loadOwnerChannels() { if (await loadChannelList()) renderOwnerChannels(); }

  function renderChannelTitle() {
    $('ch-title').textContent = editing ? t('Editar canal', 'Edit channel') + ': ' + editing : t('Nuevo canal', 'New channel');
  }

  function resetChannelForm() {
    editing = null;
    $('ch-form').reset();
    $('ch-id').readOnly = false;
    renderChannelTitle();
  }
  $('ch-new').onclick = resetChannelForm;

  function editChannel(c) {
    editing = String(c.id);
    $('ch-id').value = editing;
    $('ch-id').readOnly = true;
    $('ch-name').value = c.name || '';
    $('ch-url').value = c.streamUrl || '';
    $('ch-enabled').checked = c.enabled !== false;
    renderChannelTitle();
    window.scrollTo(0, 0);
  }

  function renderOwnerChannels() {
    const box = $('owner-channels');
    box.textContent = '';
    if (!ownChannels) return;
    if (!ownChannels.length) return box.append(note(t('No hay canales.', 'No channels.')));
    for (const c of ownChannels) {
      box.append(h('div', {className: 'item row'},
        h('div', {className: 'grow'}, h('b', {}, c.name || String(c.id)),
          h('small', {}, c.id + ' · ' + (c.enabled === false ? t('Desactivado', 'Disabled') : t('Activo', 'Enabled')))),
        h('button', {onclick: () => editChannel(c)}, t('Editar', 'Edit'))));
    }
  }

  onSubmit('ch-form', async () => {
    const id = $('ch-id').value.trim();
    const body = {name: $('ch-name').value.trim(), streamUrl: $('ch-url').value.trim(), enabled: $('ch-enabled').checked};
    if (!ID.test(id)) return message(t('Identificador no válido: usa hasta 128 letras, números o _ . -', 'Invalid id: use up to 128 letters, numbers or _ . -'), true);
    if (!body.name || (!editing && !body.streamUrl)) return message(t('Escribe el nombre y la URL de la señal.', 'Enter the name and the stream URL.'), true);
    // When editing, an empty URL keeps the current one.
    if (!body.streamUrl) delete body.streamUrl;
    const r = await request(editing ? 'PATCH' : 'POST', '/channels/' + id, body);
    if (!ok(r)) return fail(r);
    message(t('Canal guardado.', 'Channel saved.'));
    resetChannelForm();
    loadOwnerChannels();
  });

  // ---- owner/admin: releases ----

  async function loadReleases() {
    const r = await request('GET', '/releases');
    if (!ok(r)) return fail(r);
    releases = r.body.releases || [];
    renderReleases();
  }

  function renderReleases() {
    const box = $('releases');
    box.textContent = '';
    if (!releases) return;
    if (!releases.length) return box.append(note(t('No hay versiones publicadas.', 'No releases published.')));
    for (const v of releases) {
      box.append(h('div', {className: 'item'}, h('b', {}, v.versionName + ' (' + v.versionCode + ')'),
        h('small', {}, (v.size || 0) + ' bytes · sha256 ' + String(v.sha256 || '').slice(0, 16) + '…'),
        v.notes ? h('small', {}, v.notes) : null));
    }
  }

  onSubmit('rl-form', async () => {
    const body = {
      versionName: $('rl-name').value.trim(),
      versionCode: parseInt($('rl-code').value, 10),
      notes: $('rl-notes').value.trim(),
      sha256: $('rl-sha').value.trim().toLowerCase(),
      size: parseInt($('rl-size').value, 10)
    };
    if (!body.versionName || !(body.versionCode > 0) || !body.sha256 || !(body.size > 0)) {
      return message(t('Completa el nombre, el código, el sha256 y el tamaño.', 'Fill in the name, code, sha256 and size.'), true);
    }
    const r = await request('POST', '/releases', body);
    if (!ok(r)) return fail(r);
    $('rl-form').reset();
    message(t('Versión publicada.', 'Release published.'));
    loadReleases();
  });

  twoTap($('rl-withdraw'), async () => {
    const r = await request('DELETE', '/releases');
    if (!ok(r)) return fail(r);
    message(t('Versión retirada.', 'Release withdrawn.'));
    loadReleases();
  });

  // ---- start ----

  lang = call('language') === 'en' ? 'en' : 'es';
  applyTexts();
  resetChannelForm();
  const start = () => call('ready');
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
  else start();
})();
