// Avatar and theme of the signed-in saved account. Ids and colours are those of appearance.json,
// which the page cannot load.
(function () {
  const t = (es, en) => Owner.t(es, en);
  const AVATARS = [['luna', 'Luna'], ['sol', 'Sol'], ['coral', 'Coral'], ['oceano', 'Océano'], ['bosque', 'Bosque'],
    ['nube', 'Nube'], ['cosmos', 'Cosmos'], ['cereza', 'Cereza'], ['mango', 'Mango'], ['noche', 'Noche']];
  // Spanish name, English name, then the colours in the order of KEYS.
  const KEYS = ['bg', 'panel', 'card', 'ink', 'muted', 'accent', 'line'];
  const THEMES = {
    purple: ['Morado', 'Purple', '#120c20', '#1e1533', '#2a1f47', '#ffffff', '#b8aed6', '#a78bfa', '#3d2f63'],
    ocean: ['Océano', 'Ocean', '#06141f', '#0c2233', '#123049', '#ffffff', '#a6c4da', '#38bdf8', '#1f4766'],
    forest: ['Bosque', 'Forest', '#0b1a10', '#13291a', '#1b3a25', '#ffffff', '#b2d1bb', '#4ade80', '#2a5236'],
    sunset: ['Atardecer', 'Sunset', '#1f0d0a', '#331712', '#4a221a', '#ffffff', '#e0b9ab', '#fb923c', '#673226'],
    light: ['Claro', 'Light', '#f5f5fa', '#ffffff', '#ebe9f5', '#15121f', '#5b5670', '#6d28d9', '#cfcbe0']
  };

  const el = (tag, props, kids) => Owner.h(tag, props, ...(kids || []));

  function apply(theme) {
    const colors = THEMES[theme] || THEMES.purple;
    KEYS.forEach((key, i) => document.documentElement.style.setProperty('--' + key, colors[i + 2]));
    TuVisionOwner.refreshAppearance();
  }

  function render() {
    const root = document.getElementById('appearance-root');
    if (!root) return;
    const p = Owner.profile;
    if (!Owner.signedIn || !p || !p.id) { root.replaceChildren(); return; }
    const edit = (avatar, theme) => TuVisionOwner.editSavedAccount(p.id, avatar, theme);
    root.replaceChildren(el('div', {}, [
      el('h3', {textContent: t('Avatar', 'Avatar')}),
      el('div', {className: 'x-row'}, AVATARS.map(([id, name]) => el('img', {
        className: 'x-av' + (id === p.avatar ? ' x-on' : ''), src: Accounts.avatar(id), alt: name, title: name,
        style: 'cursor:pointer', onclick: () => edit(id, p.theme)}))),
      el('h3', {textContent: t('Tema', 'Theme')}),
      el('div', {className: 'x-row'}, Object.keys(THEMES).map(id => {
        const c = THEMES[id];
        return el('button', {textContent: t(c[0], c[1]), className: id === p.theme ? 'x-on' : '',
          style: 'background:' + c[2] + ';color:' + c[5] + ';border:2px solid ' + c[7],
          onclick: () => edit(p.avatar, id)});
      }))]));
  }

  window.Appearance = {apply, render};
  Owner.on('ready', (signedIn, profile) => { apply(profile && profile.theme); render(); });
  Owner.on('lang', render);
  Owner.on('screen', name => { if (name === 'account') render(); });
})();
