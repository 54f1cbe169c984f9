// Support screen: tickets, their messages, replies, and the unread summary.
(function () {
  const t = (es, en) => Owner.t(es, en);
  let tickets = [], open = null, unread = 0;

  const el = (tag, props, kids) => Owner.h(tag, props, ...(kids || []));

  const STATES = {open: ['Abierta', 'Open'], answered: ['Respondida', 'Answered'], closed: ['Cerrada', 'Closed']};
  const state = s => STATES[s] ? t(STATES[s][0], STATES[s][1]) : s;
  const when = v => { const d = new Date(v); return v == null || isNaN(d) ? '' : d.toLocaleString(Owner.lang()); };
  const line = tk => [Owner.isManager() ? tk.username : null, state(tk.status), when(tk.updatedAt)].filter(Boolean).join(' · ');

  // Runs a request with its button disabled; answers with the body on 200, else shows the error.
  async function call(button, method, path, body) {
    if (button) button.disabled = true;
    const r = await Owner.request(method, path, body);
    if (button) button.disabled = false;
    if (r.status === 200) return r.body;
    Owner.message((r.body && r.body.error) || t('No se pudo completar la solicitud.', 'The request could not be completed.'), true);
    return null;
  }

  async function refresh() {
    const list = await call(null, 'GET', '/support/tickets');
    if (list) tickets = list.tickets || [];
    const notes = await call(null, 'GET', '/support/notifications');
    if (notes) unread = notes.unread || 0;
    render();
  }

  async function show(id) {
    const body = await call(null, 'GET', '/support/tickets/' + id);
    if (body) { open = body; render(); }
  }

  function listView() {
    const subject = el('input', {className: 'x-field', placeholder: t('Asunto', 'Subject')});
    const message = el('textarea', {className: 'x-field', rows: 3, placeholder: t('Escribe tu mensaje', 'Write your message')});
    const send = el('button', {textContent: t('Enviar consulta', 'Send ticket'), onclick: async () => {
      if (!subject.value.trim() || !message.value.trim())
        return Owner.message(t('Escribe el asunto y el mensaje.', 'Write the subject and the message.'), true);
      if (await call(send, 'POST', '/support/tickets', {subject: subject.value.trim(), message: message.value.trim()})) {
        Owner.message(t('Consulta enviada.', 'Ticket sent.'));
        refresh();
      }
    }});
    return [
      el('div', {className: 'x-row'}, [
        el('b', {textContent: t('Sin leer: ', 'Unread: ') + unread}),
        unread ? el('button', {textContent: t('Marcar como leído', 'Mark as read'), onclick: async e => {
          if (await call(e.target, 'POST', '/support/notifications/clear', {})) { unread = 0; refresh(); }
        }}) : null,
        el('button', {textContent: t('Activar notificaciones', 'Turn on notifications'),
          onclick: () => TuVisionOwner.enableSupportNotifications()})]),
      el('h3', {textContent: t('Nueva consulta', 'New ticket')}), subject, message, send,
      el('h3', {textContent: Owner.isManager() ? t('Consultas de todas las cuentas', 'Tickets of every account')
        : t('Tus consultas', 'Your tickets')}),
      tickets.length ? null : el('p', {className: 'x-muted', textContent: t('No hay consultas.', 'No tickets.')}),
      ...tickets.map(tk => el('div', {className: 'x-card', style: 'cursor:pointer', onclick: () => show(tk.id)}, [
        el('b', {textContent: (tk.unread ? '● ' : '') + tk.subject}),
        el('div', {className: 'x-muted', textContent: line(tk)})]))];
  }

  function ticketView() {
    const tk = open.ticket || {}, messages = open.messages || [];
    const text = el('textarea', {className: 'x-field', rows: 3,
      placeholder: Owner.isManager() ? t('Escribe la respuesta', 'Write the answer') : t('Escribe tu mensaje', 'Write your message')});
    const reply = el('button', {textContent: Owner.isManager() ? t('Responder', 'Answer') : t('Enviar', 'Send'), onclick: async () => {
      if (!text.value.trim()) return Owner.message(t('Escribe un mensaje.', 'Write a message.'), true);
      if (await call(reply, 'POST', '/support/tickets/' + tk.id + '/messages', {text: text.value.trim()})) show(tk.id);
    }});
    const remove = el('button', {textContent: t('Eliminar', 'Delete'), onclick: async () => {
      // A second tap confirms: a WebView without a WebChromeClient answers confirm() with false.
      if (!remove.dataset.armed) {
        remove.dataset.armed = '1';
        remove.textContent = t('¿Eliminar? Toca otra vez', 'Delete? Tap again');
      } else if (await call(remove, 'DELETE', '/support/tickets/' + tk.id)) {
        Owner.message(t('Consulta eliminada.', 'Ticket deleted.'));
        open = null;
        refresh();
      }
    }});
    return [
      el('button', {textContent: t('← Consultas', '← Tickets'), onclick: () => { open = null; refresh(); }}),
      el('h3', {textContent: tk.subject || ''}),
      el('div', {className: 'x-muted', textContent: line(tk)}),
      messages.length ? null : el('p', {className: 'x-muted', textContent: t('No hay mensajes.', 'No messages.')}),
      ...messages.map(m => el('div', {className: 'x-card'}, [
        el('div', {className: 'x-muted', textContent: [m.from, when(m.at)].filter(Boolean).join(' · ')}),
        el('div', {textContent: m.text, style: 'white-space:pre-wrap'})])),
      text, el('div', {className: 'x-row'}, [reply, remove])];
  }

  function render() {
    const root = document.getElementById('support-root');
    if (root) root.replaceChildren(el('div', {}, open ? ticketView() : listView()));
  }

  window.Support = {refresh};
  Owner.on('ready', () => { tickets = []; open = null; unread = 0; render(); });
  Owner.on('signedout', () => { tickets = []; open = null; unread = 0; render(); });
  Owner.on('lang', render);
  Owner.on('screen', name => { if (name === 'support') refresh(); });
})();
