'use strict';
const shown = document.getElementById('orbits');
const save = document.getElementById('savePlan');
let orbits = null;

document.getElementById('plannerBack').addEventListener('click', () => parent.document.getElementById('planningDialog').close());

fetch('_android/orbits').then(async response => {
  if (response.ok) {
    orbits = await response.json();
    shown.textContent = orbits.records.length + ' records, obtained ' + orbits.obtainedAt;
    save.disabled = false;
  } else if (response.status === 429) {
    shown.textContent = 'retry in ' + response.headers.get('Retry-After') + ' s';
  } else {
    shown.textContent = 'unavailable';
  }
}).catch(() => { shown.textContent = 'unavailable'; });

save.addEventListener('click', () => {
  const madeAt = new Date().toISOString();
  window.CavesNative.postMessage(JSON.stringify({
    type: 'save-json',
    name: 'caves-gnss-plan-' + madeAt.replace(/\.\d+/, '').replaceAll(':', '-') + '.json',
    data: {madeAt, orbits}
  }));
});
