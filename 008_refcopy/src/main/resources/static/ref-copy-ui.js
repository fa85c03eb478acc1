// Shows the current patch set's ref on the change view, with a button that copies it.
Gerrit.install(plugin => {
  plugin.hook('change-view-integration').onAttached(element => {
    const ref = element.revision && element.revision.ref;
    if (!ref) return;
    const text = document.createElement('code');
    text.textContent = ref;
    const button = document.createElement('button');
    button.textContent = 'Copy ref';
    button.addEventListener('click', () => navigator.clipboard.writeText(ref));
    element.append(text, ' ', button);
  });
});
