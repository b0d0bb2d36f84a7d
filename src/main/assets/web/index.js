'use strict';
const lang = navigator.language.toLowerCase().startsWith('uk') ? 'uk' : 'en';
const send = message => window.CavesNative.postMessage(JSON.stringify(message));
const byId = id => document.getElementById(id);

const keepScreen = byId('keepScreen');
const sendScreen = () => window.CavesNative && send({type: 'screen', enabled: keepScreen.checked});
keepScreen.addEventListener('change', sendScreen);
document.addEventListener('resume', sendScreen);

byId('checkUpdates').addEventListener('click', () => {
  if (window.CavesNative) send({type: 'update', lang});
  else location.href = '_android/update?lang=' + lang;
});

byId('openDiagnostics').addEventListener('click', () => {
  byId('diagnosticsDialog').showModal();
  navigator.geolocation.getCurrentPosition(
    position => { byId('position').textContent = position.coords.latitude + ', ' + position.coords.longitude; },
    error => { byId('position').textContent = error.message; });
});
byId('closeDiagnostics').addEventListener('click', () => byId('diagnosticsDialog').close());
window.addEventListener('cavesorientation', event => {
  byId('heading').textContent = event.detail.alpha.toFixed(1) + '°, ' + event.detail.beta.toFixed(1) + '°';
});

byId('openPlanning').addEventListener('click', () => byId('planningDialog').showModal());

const panel = document.querySelector('.panel');
byId('openPanel').addEventListener('click', () => { panel.hidden = false; });
panel.querySelector('[data-close-panel]').addEventListener('click', () => { panel.hidden = true; });
byId('help').href = 'https://speleo.example/app/help-' + (lang === 'en' ? 'en' : 'ua') + '.html';
