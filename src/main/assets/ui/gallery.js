// Behaviour of the gallery page (GalleryPage). All URLs are relative, because the page lives
// at /TOKEN/. toggleMenu, showQr, capturesNativeTheme and capturesConnection are global: the
// markup and MainActivity call them by name.
(function () {
  'use strict';

  const root = document.documentElement;
  const body = document.body;
  const $ = id => document.getElementById(id);
  const all = selector => Array.from(document.querySelectorAll(selector));
  const nativeShell = root.dataset.nativeShell === 'true';
  const darkQuery = window.matchMedia('(prefers-color-scheme: dark)');
  const POLL_MS = 5000;

  // ---- Shared helpers ----

  let toastTimer = 0;
  function toast(message) {
    const box = $('toast');
    box.textContent = message;
    box.hidden = false;
    clearTimeout(toastTimer);
    toastTimer = setTimeout(() => { box.hidden = true; }, 4500);
  }

  // Rejects with the server's plain-text reason, so a toast can show it.
  async function request(url, options) {
    const response = await fetch(url, Object.assign({ cache: 'no-store' }, options));
    if (!response.ok) {
      const text = (await response.text().catch(() => '')).trim();
      throw new Error(text || 'Request failed (' + response.status + ').');
    }
    return response;
  }

  function openDialog(dialog) {
    closeMenus();
    if (dialog.open) return;
    if (dialog.showModal) dialog.showModal(); else dialog.setAttribute('open', '');
  }

  // Same wording as GalleryPage.count and GalleryPage.size.
  function count(n, noun) { return n + ' ' + noun + (n === 1 ? '' : 's'); }
  function size(bytes) {
    if (bytes < 0) return 'Original';
    if (bytes < 1000000) return (bytes / 1000).toFixed(0) + ' KB';
    return (bytes / 1000000).toFixed(1) + ' MB';
  }

  // ---- Menus ----

  function closeMenus() {
    all('.popover').forEach(menu => { menu.hidden = true; });
    all('[aria-expanded]').forEach(button => button.setAttribute('aria-expanded', 'false'));
  }

  window.toggleMenu = function (id, button) {
    const menu = $(id);
    const opening = menu.hidden;
    closeMenus();
    menu.hidden = !opening;
    if (button) button.setAttribute('aria-expanded', String(opening));
  };

  document.addEventListener('click', event => {
    const target = event.target;
    // Menu items close the menu after their own handler ran; clicks outside close it too.
    if (target.closest('.popover button, .popover a')) closeMenus();
    else if (!target.closest('.popover, .header-actions .icon-button')) closeMenus();
  });
  document.addEventListener('keydown', event => { if (event.key === 'Escape') closeMenus(); });

  // ---- Appearance ----

  function storedChoice() {
    try { return localStorage.getItem('captures-appearance') || 'system'; } catch (e) { return 'system'; }
  }

  function currentChoice() { return nativeShell ? root.dataset.nativeAppearance : storedChoice(); }

  function applyTheme(choice) {
    const system = nativeShell ? root.dataset.systemTheme : (darkQuery.matches ? 'dark' : 'light');
    root.dataset.theme = choice === 'system' ? system : choice;
    all('[data-theme-choice]').forEach(button =>
      button.setAttribute('aria-pressed', String(button.dataset.themeChoice === choice)));
  }

  all('[data-theme-choice]').forEach(button => button.addEventListener('click', () => {
    const choice = button.dataset.themeChoice;
    if (nativeShell) {
      // The app saves the choice and answers through capturesNativeTheme.
      window.location.href = 'app://appearance?choice=' + encodeURIComponent(choice);
      return;
    }
    try { localStorage.setItem('captures-appearance', choice); } catch (e) { /* private mode */ }
    applyTheme(choice);
  }));

  const followSystem = () => { if (!nativeShell && storedChoice() === 'system') applyTheme('system'); };
  if (darkQuery.addEventListener) darkQuery.addEventListener('change', followSystem);
  else if (darkQuery.addListener) darkQuery.addListener(followSystem);

  window.capturesNativeTheme = function (systemDark, choice) {
    root.dataset.systemTheme = systemDark ? 'dark' : 'light';
    root.dataset.nativeAppearance = choice;
    applyTheme(choice);
  };

  applyTheme(currentChoice());

  // ---- Connection: health and status ----

  function applyFolderCleanup(enabled) {
    body.dataset.folderCleanup = String(enabled);
    const note = $('cleanupApproval');
    if (note) note.textContent = enabled
      ? 'Your Quest removes them using the Oculus folder access you approved.'
      : 'You’ll also approve this in your Quest’s system prompt.';
  }

  window.capturesConnection = function (connected) {
    body.dataset.connected = String(connected);
    const guide = $('hostConnectionGuide');
    if (guide) guide.hidden = !!connected;
  };

  async function checkHealth() {
    const label = $('health');
    try {
      await request('health');
      label.textContent = 'Connected';
      label.parentElement.classList.remove('offline');
    } catch (e) {
      label.textContent = 'Connection lost';
      label.parentElement.classList.add('offline');
    }
  }

  // In the browser, status?receiver=1 tells the headset that a browser is here.
  async function checkStatus() {
    try {
      const receiver = body.classList.contains('receiver');
      const status = await (await request(receiver ? 'status?receiver=1' : 'status')).json();
      if (!receiver) window.capturesConnection(status.connected);
      applyFolderCleanup(status.folderCleanup);
    } catch (e) { /* checkHealth reports the connection */ }
  }

  function poll() { checkHealth(); checkStatus(); }
  applyFolderCleanup(body.dataset.folderCleanup === 'true');
  poll();
  setInterval(poll, POLL_MS);

  // ---- QR code ----

  // Without a target the dialog shows the share link ('qr'). A transfer target (file/N or
  // archive/G/FILTER) shows the server's QR for that transfer instead.
  window.showQr = function (target) {
    const image = $('qrImage');
    const url = $('qrUrl');
    const transfer = typeof target === 'string';
    image.hidden = false;
    image.onerror = () => { image.hidden = true; toast('QR code unavailable. Connect your Quest to Wi-Fi.'); };
    image.src = transfer ? 'qr/' + target : 'qr';
    url.textContent = url.dataset.base + (transfer ? target : '');
    openDialog($('qrDialog'));
  };

  // ---- About, licences, diagnostics ----

  const aboutButton = $('aboutApp');
  if (aboutButton) aboutButton.addEventListener('click', () => openDialog($('aboutDialog')));

  const licenses = $('licenseDetails');
  let licensesLoaded = false;
  if (licenses) licenses.addEventListener('toggle', async () => {
    if (!licenses.open || licensesLoaded) return;
    const text = $('licenseText');
    text.textContent = 'Loading…';
    try {
      text.textContent = await (await request('ui/licenses.txt')).text();
      licensesLoaded = true;
    } catch (e) {
      text.textContent = 'Licenses could not be loaded.';
      toast(e.message);
    }
  });

  const connectionButton = $('connectionDetails');
  if (connectionButton) connectionButton.addEventListener('click', async () => {
    const log = $('diagnosticsLog');
    log.textContent = 'Loading connection details…';
    openDialog($('connectionDialog'));
    try {
      log.textContent = await (await request('diagnostics')).text();
    } catch (e) {
      log.textContent = 'Connection details unavailable: ' + e.message;
      toast(e.message);
    }
  });

  // ---- Game page ----

  const feature = $('featureMedia');
  if (!feature) return;

  const picks = () => all('.capture-pick');
  const tileOf = id => document.querySelector('.capture-pick[data-preview="' + id + '"]');
  const picked = () => document.querySelector('.capture-pick[aria-pressed="true"]') || picks()[0];

  // Rebuilds the feature for a tile: a video (poster from data-thumb when it is a thumbnail)
  // or an expandable screenshot.
  function showFeature(pick) {
    const id = Number(pick.dataset.preview);
    picks().forEach(other => other.setAttribute('aria-pressed', String(other === pick)));
    feature.textContent = '';
    if (pick.dataset.kind === 'videos') {
      const video = document.createElement('video');
      video.id = 'featureVideo';
      video.controls = true;
      video.playsInline = true;
      video.preload = 'metadata';
      if (pick.dataset.thumb.startsWith('thumb/')) video.poster = pick.dataset.thumb;
      video.src = 'preview/' + id;
      video.setAttribute('aria-label', 'Selected recording');
      const play = document.createElement('button');
      play.className = 'hero-play';
      play.id = 'heroPlay';
      play.setAttribute('aria-label', 'Play recording');
      play.innerHTML = '<span class="icon" aria-hidden="true">play_arrow</span>';
      feature.append(video, play);
    } else {
      const expand = document.createElement('button');
      expand.className = 'photo-expand';
      expand.setAttribute('aria-label', 'Enlarge selected screenshot');
      const image = document.createElement('img');
      image.id = 'featurePhoto';
      image.src = 'preview/' + id;
      image.alt = 'Selected screenshot';
      expand.append(image);
      feature.append(expand);
    }
    watchVideo();
  }

  // The play button hides while the recording plays.
  function watchVideo() {
    const video = $('featureVideo');
    const play = $('heroPlay');
    if (!video || !play) return;
    video.addEventListener('play', () => { play.hidden = true; });
    video.addEventListener('pause', () => { play.hidden = false; });
  }
  watchVideo();

  feature.addEventListener('click', event => {
    if (event.target.closest('#heroPlay')) {
      $('featureVideo').play().catch(error => toast('Playback failed: ' + error.message));
    } else if (event.target.closest('.photo-expand')) {
      $('fullPhoto').src = 'preview/' + picked().dataset.preview;
      openDialog($('photoDialog'));
    }
  });

  document.addEventListener('click', event => {
    const pick = event.target.closest('.capture-pick');
    if (!pick) return;
    showFeature(pick);
    if (feature.getBoundingClientRect().top < 0) feature.scrollIntoView({ behavior: 'smooth', block: 'start' });
  });

  const detailsButton = $('captureDetails');
  if (detailsButton) detailsButton.addEventListener('click', () => {
    const pick = picked();
    const list = $('detailsList');
    list.textContent = '';
    if (pick) {
      [['Name', pick.dataset.name], ['Date', pick.dataset.date], ['Size', pick.dataset.size]].forEach(([term, value]) => {
        const dt = document.createElement('dt');
        const dd = document.createElement('dd');
        dt.textContent = term;
        dd.textContent = value;
        list.append(dt, dd);
      });
    }
    openDialog($('detailsDialog'));
  });

  // ---- Selection and downloads ----

  const boxes = () => all('.capture-select');
  const selectedIds = () => boxes().filter(box => box.checked).map(box => Number(box.dataset.selectId));
  const totalBytes = ids => ids.reduce((sum, id) => sum + Math.max(0, Number(tileOf(id).dataset.bytes)), 0);
  const transfers = all('.transfer[data-default-transfer]');
  const labels = { all: 'Download selected', screenshots: 'Download selected screenshots', videos: 'Download selected videos' };
  transfers.forEach(button => { button.dataset.label = button.querySelector('span:not(.icon)').textContent; });

  // The scope is the last part of the default transfer: archive/G/all, /screenshots or /videos.
  const scopeOf = button => button.dataset.defaultTransfer.split('/').pop();
  function inScope(button, id) {
    const scope = scopeOf(button);
    const kind = tileOf(id).dataset.kind;
    return scope === 'all' || (scope === 'screenshots' && kind === 'images') || (scope === 'videos' && kind === 'videos');
  }

  function updateSelection() {
    const ids = selectedIds();
    $('selectionSummary').textContent = ids.length
      ? count(ids.length, 'capture') + ' selected · ' + size(totalBytes(ids))
      : 'Select captures using the checkboxes';
    $('clearSelection').disabled = ids.length === 0;
    $('selectAll').disabled = boxes().every(box => box.checked);
    boxes().forEach(box => box.closest('.capture-tile').classList.toggle('selected', box.checked));
    transfers.forEach(button => {
      const scoped = ids.filter(id => inScope(button, id));
      button.dataset.transfer = ids.length ? 'selection/' + scoped.join(',') : button.dataset.defaultTransfer;
      button.disabled = ids.length ? scoped.length === 0 : !picks().some(pick => inScope(button, pick.dataset.preview));
      button.querySelector('span:not(.icon)').textContent = ids.length ? labels[scopeOf(button)] : button.dataset.label;
    });
    $('openCleanup').disabled = ids.length === 0;
  }

  document.addEventListener('change', event => { if (event.target.matches('.capture-select')) updateSelection(); });
  $('selectAll').addEventListener('click', () => { boxes().forEach(box => { box.checked = true; }); updateSelection(); });
  $('clearSelection').addEventListener('click', () => { boxes().forEach(box => { box.checked = false; }); updateSelection(); });

  // A link with the download attribute keeps the page open while the file arrives.
  transfers.forEach(button => button.addEventListener('click', () => {
    const link = document.createElement('a');
    link.href = button.dataset.transfer;
    link.download = '';
    body.append(link);
    link.click();
    link.remove();
  }));

  updateSelection();

  // ---- Cleanup (two confirmations, then the deletion job) ----

  const cleanup = $('cleanupDialog');
  let removable = [];

  function cleanupView(step) {
    $('cleanupReview').hidden = step !== 1;
    $('cleanupConfirm').hidden = step !== 2;
    $('cleanupResult').hidden = step !== 3;
    $('cleanupStep').textContent = step === 3 ? 'Deletion request' : 'Step ' + step + ' of 2';
    $('cleanupTitle').textContent = step === 1 ? 'Review selected captures' : 'Delete from Quest';
  }

  function summary(ids) {
    return count(ids.length, 'capture') + ' · ' + size(totalBytes(ids));
  }

  $('openCleanup').addEventListener('click', () => {
    const ids = selectedIds();
    if (!ids.length) return;
    removable = ids.filter(id => tileOf(id).dataset.removable !== 'false');
    const kept = ids.length - removable.length;
    const files = $('cleanupFiles');
    files.textContent = '';
    ids.forEach(id => {
      const pick = tileOf(id);
      const item = document.createElement('li');
      const name = document.createElement('span');
      const meta = document.createElement('small');
      name.textContent = pick.dataset.name;
      meta.textContent = pick.dataset.date + ' · ' + pick.dataset.size + (pick.dataset.removable === 'false' ? ' · kept' : '');
      item.append(name, meta);
      files.append(item);
    });
    $('cleanupSummary').textContent = summary(removable);
    const warning = $('cleanupUnavailable');
    warning.hidden = kept === 0;
    warning.textContent = count(kept, 'capture') + ' can’t be removed here and will be kept. Remove '
      + (kept === 1 ? 'it' : 'them') + ' in Quest Files instead.';
    $('reviewCleanup').disabled = removable.length === 0;
    cleanupView(1);
    openDialog(cleanup);
  });

  $('reviewCleanup').addEventListener('click', () => {
    $('cleanupFinalSummary').textContent = 'Delete ' + summary(removable) + ' from your Quest?';
    $('savedChecked').checked = false;
    $('confirmCleanup').disabled = true;
    cleanupView(2);
  });

  $('savedChecked').addEventListener('change', event => { $('confirmCleanup').disabled = !event.target.checked; });
  $('backToReview').addEventListener('click', () => cleanupView(1));
  $('cleanupRefresh').addEventListener('click', () => {
    window.location.href = document.querySelector('.brand').getAttribute('href');
  });

  const wait = ms => new Promise(resolve => setTimeout(resolve, ms));

  $('confirmCleanup').addEventListener('click', async () => {
    const ids = removable.slice();
    const status = $('cleanupStatus');
    $('confirmCleanup').disabled = true;
    $('cleanupRefresh').hidden = true;
    status.textContent = 'Sending the deletion request…';
    cleanupView(3);
    try {
      let job = await (await request('delete', {
        method: 'POST',
        headers: { 'Content-Type': 'text/plain', 'X-Captures-Delete': body.dataset.deleteToken },
        body: ids.join(',')
      })).json();
      status.textContent = job.message;
      while (job.state === 'pending') {
        await wait(1500);
        job = await (await request('deletion/' + encodeURIComponent(job.id))).json();
      }
      status.textContent = job.message;
      if (!cleanup.open) toast(job.message);
      if (job.count > 0) await removeTiles(ids, job.count === ids.length);
    } catch (error) {
      status.textContent = error.message;
      toast(error.message);
    }
  });

  // When only some were removed, each capture is checked: a removed one answers 404.
  async function removeTiles(ids, allRemoved) {
    for (const id of ids) {
      let gone = allRemoved;
      if (!gone) gone = await fetch('preview/' + id, { method: 'HEAD', cache: 'no-store' }).then(r => r.status === 404, () => false);
      if (gone) tileOf(id).closest('.capture-tile').remove();
    }
    const remaining = picks();
    if (!remaining.length) feature.textContent = '';
    else if (!remaining.some(pick => pick.getAttribute('aria-pressed') === 'true')) showFeature(remaining[0]);
    $('cleanupRefresh').hidden = false;
    updateSelection();
  }
})();
