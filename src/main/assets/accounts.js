// Saved accounts on the sign-in and account screens, and the answers of MainActivity.savedAccount.
(function () {
  const t = (es, en) => Owner.t(es, en);
  const avatars = {};

  const el = (tag, props, kids) => Owner.h(tag, props, ...(kids || []));

  // The few classes accounts.js, appearance.js, photos.js and support.js share.
  document.head.append(el('style', {textContent:
    '.x-row{display:flex;align-items:center;gap:8px;flex-wrap:wrap;margin:6px 0}'
    + '.x-av{width:40px;height:40px;border-radius:50%;object-fit:cover;background:var(--card)}'
    + '.x-on{outline:3px solid var(--accent)}.x-muted{color:var(--muted);font-size:.9em}'
    + '.x-card{background:var(--card);border:1px solid var(--line);border-radius:10px;padding:8px 10px;margin:6px 0}'
    + '.x-field{display:block;width:100%;box-sizing:border-box;margin:4px 0}'}));

  function avatar(id) {
    if (!(id in avatars)) avatars[id] = TuVisionOwner.avatarData(id) || '';
    return avatars[id];
  }

  // A second tap confirms: a WebView without a WebChromeClient answers confirm() with false.
  function twice(button, ask, fn) {
    button.addEventListener('click', () => {
      if (button.dataset.armed) return fn();
      button.dataset.armed = '1';
      button.textContent = ask;
    });
    return button;
  }

  function roleName(role) {
    return role === 'owner' ? t('Propietario', 'Owner')
      : role === 'admin' ? t('Administrador', 'Administrator') : t('Espectador', 'Viewer');
  }

  function row(a) {
    // An expired session keeps its account active but signed out: it can still be chosen.
    const current = a.active && Owner.signedIn, marks = [roleName(a.role)];
    if (current) marks.push(t('activa', 'active'));
    if (a.needsLogin) marks.push(t('requiere iniciar sesión', 'needs sign-in'));
    return el('div', {className: 'x-row x-card'}, [
      el('img', {className: 'x-av', alt: '', src: TuVisionOwner.cachedProfilePhoto(a.id) || avatar(a.avatar)}),
      el('div', {style: 'flex:1'}, [el('b', {textContent: a.username}),
        el('div', {className: 'x-muted', textContent: marks.join(' · ')})]),
      current ? null : el('button', {textContent: t('Usar', 'Use'),
        onclick: () => TuVisionOwner.selectSavedAccount(a.id)}),
      twice(el('button', {textContent: t('Quitar', 'Remove')}), t('¿Quitar? Toca otra vez', 'Remove? Tap again'),
        () => TuVisionOwner.removeSavedAccount(a.id))]);
  }

  function render() {
    let data;
    try { data = JSON.parse(TuVisionOwner.savedAccounts()); } catch (e) { data = {}; }
    const accounts = data.accounts || [], limit = data.limit || 0;
    ['saved-accounts-signin', 'saved-accounts'].forEach(id => {
      const root = document.getElementById(id);
      if (!root) return;
      root.replaceChildren(el('div', {}, [
        el('h3', {textContent: t('Cuentas guardadas', 'Saved accounts')}),
        data.storageUnavailable ? el('p', {textContent:
          t('Las cuentas guardadas no están disponibles ahora.', 'Saved accounts are unavailable right now.')}) : null,
        accounts.length ? null : el('p', {className: 'x-muted', textContent: t('No hay cuentas guardadas.', 'No saved accounts.')}),
        ...accounts.map(row),
        el('p', {className: 'x-muted', textContent:
          t(accounts.length + ' de ' + limit + ' cuentas', accounts.length + ' of ' + limit + ' accounts')}),
        el('button', {textContent: t('Añadir otra cuenta', 'Add another account'), disabled: accounts.length >= limit,
          onclick: () => TuVisionOwner.beginAddAccount()})]));
    });
  }

  window.ownerNativeAccountResult = function (p) {
    if (p.error) {
      Owner.message(p.error, true);
    } else if (p.changed) {
      Owner.applyReady(true, p.profile);
    } else if (p.needsLogin) {
      Owner.applyReady(false, p.profile);
      Owner.prefillSignIn(p.username);
    } else if (p.edited) {
      if (Owner.profile && Owner.profile.id === p.profile.id) {
        Owner.profile.avatar = p.profile.avatar;
        Owner.profile.theme = p.profile.theme;
      }
      Appearance.apply(p.profile.theme);
      Appearance.render();
      render();
    } else if (p.removed) {
      Owner.applyReady(p.loggedIn, p.profile);
    }
  };

  window.Accounts = {render, avatar};
  Owner.on('ready', render);
  Owner.on('lang', render);
  Owner.on('screen', name => { if (name === 'signin' || name === 'account') render(); });
})();
