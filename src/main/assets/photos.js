// Profile photo of the signed-in account, and other accounts' photos by id. Every bridge call takes
// a request id that ownerNativePhotoResult(requestId, payload) answers (ProfilePhotos).
(function () {
  const t = (es, en) => Owner.t(es, en);
  let pending = {}, serial = 0;
  let current = null; // data URI, '' for none, null until read from the saved copy
  let prepared = '', busy = false;

  const el = (tag, props, kids) => Owner.h(tag, props, ...(kids || []));

  function ask(prefix, fn) {
    const id = prefix + ++serial;
    pending[id] = fn;
    return id;
  }

  const DONE = {save: ['Foto guardada.', 'Photo saved.'], remove: ['Foto quitada.', 'Photo removed.'],
    sync: ['Foto sincronizada.', 'Photo synced.']};

  function send(action) {
    if (action === 'pick') prepared = '';
    busy = true;
    render();
    TuVisionOwner.profilePhotoAction(ask('ph', p => {
      busy = false;
      if (!p.ok) Owner.message(p.error || t('No se pudo actualizar la foto.', 'Could not update the photo.'), true);
      else if (p.prepared) prepared = p.image;
      else if (!p.cancelled) {
        current = p.image;
        if (action !== 'sync') prepared = '';
        Owner.message(t(DONE[action][0], DONE[action][1]));
        Accounts.render();
      }
      render();
    }), action);
  }

  function cancel() {
    TuVisionOwner.cancelProfilePhoto();
    pending = {};
    prepared = '';
    busy = false;
    render();
  }

  function image(photoId, img) {
    if (!/^[a-f0-9]{32}$/.test(photoId || '')) return;
    TuVisionOwner.profilePhotoImage(ask('pi', p => { if (p.ok && p.image) img.src = p.image; }), photoId);
  }

  function render() {
    const root = document.getElementById('photo-root');
    if (!root) return;
    if (!Owner.signedIn || !Owner.profile) { root.replaceChildren(); return; }
    if (current === null && Owner.current() === 'account') {
      current = TuVisionOwner.cachedProfilePhoto(Owner.profile.id || '') || '';
      // Nothing cached on this device: the server may hold the account's photo, so sync once.
      if (!current) return send('sync');
    }
    const photo = src => el('img', {src, alt: '', style: 'width:96px;height:96px;border-radius:50%;object-fit:cover'});
    const button = (text, fn) => el('button', {textContent: text, disabled: busy && fn !== cancel, onclick: fn});
    root.replaceChildren(el('div', {}, [
      el('h3', {textContent: t('Foto de perfil', 'Profile photo')}),
      el('div', {className: 'x-row'}, [
        current ? photo(current) : el('span', {className: 'x-muted', textContent: t('Sin foto', 'No photo')}),
        prepared ? el('span', {textContent: '→'}) : null,
        prepared ? photo(prepared) : null]),
      busy ? el('p', {className: 'x-muted', textContent: t('Procesando…', 'Working…')}) : null,
      el('div', {className: 'x-row'}, [
        prepared ? button(t('Guardar', 'Save'), () => send('save')) : button(t('Elegir foto', 'Choose photo'), () => send('pick')),
        prepared || busy ? button(t('Cancelar', 'Cancel'), cancel) : null,
        current && !prepared ? button(t('Quitar foto', 'Remove photo'), () => send('remove')) : null,
        button(t('Sincronizar', 'Sync'), () => send('sync'))])]));
  }

  window.ownerNativePhotoResult = function (requestId, payload) {
    const fn = pending[requestId];
    delete pending[requestId];
    if (fn) fn(payload);
  };

  window.Photos = {image, render};
  Owner.on('ready', () => { pending = {}; current = null; prepared = ''; busy = false; render(); });
  Owner.on('lang', render);
  Owner.on('screen', name => { if (name === 'account') render(); });
})();
