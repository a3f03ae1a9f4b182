// Stand-in for RedFlow's dictation backend (the real service can't be reached here).
// It serves the endpoints ApiClient calls, on loopback, keeping its state in memory:
// accounts from accounts.json, sessions with expiring access tokens and rotating refresh
// tokens, device sign-in approved on a page of its own, dictation by Debian's pocketsphinx
// (pocketsphinx_continuous), and each account's dictionary and snippets, applied to every
// transcript.
//   node stubs/backend.js [port]    (or PORT=...; default 8787)
//   ACCESS_TTL_MS: access token lifetime (default 15 min); DEVICE_TTL_MS: device code lifetime (10 min)
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const os = require('os');
const path = require('path');
const { execFile } = require('child_process');

const port = Number(process.argv[2] || process.env.PORT || 8787);
const ACCESS_TTL_MS = Number(process.env.ACCESS_TTL_MS || 15 * 60 * 1000);
const DEVICE_TTL_MS = Number(process.env.DEVICE_TTL_MS || 10 * 60 * 1000);

const accounts = new Map();  // email -> { id, email, password, name, dictionary, snippets }
JSON.parse(fs.readFileSync(path.join(__dirname, 'accounts.json'), 'utf8')).forEach((a, i) =>
  accounts.set(a.email.toLowerCase(), { ...a, id: 'u' + (i + 1), dictionary: [], snippets: [] }));
const accessTokens = new Map();   // access token -> { email, expires, refresh }
const refreshTokens = new Map();  // refresh token -> email
const devices = new Map();        // device code -> { expires, email once approved }
const chunkSessions = new Map();  // email + ' ' + session -> Map(seq -> PCM)
let nextId = 1;

const newToken = () => crypto.randomBytes(24).toString('hex');

function issueSession(account) {
  const accessToken = newToken(), refreshToken = newToken();
  accessTokens.set(accessToken, { email: account.email.toLowerCase(), expires: Date.now() + ACCESS_TTL_MS, refresh: refreshToken });
  refreshTokens.set(refreshToken, account.email.toLowerCase());
  return { accessToken, refreshToken, user: { id: account.id, email: account.email, name: account.name } };
}

function endSession(refreshToken) {
  refreshTokens.delete(refreshToken);
  for (const [token, s] of accessTokens) if (s.refresh === refreshToken) accessTokens.delete(token);
}

function checkPassword(email, password) {
  const account = accounts.get(String(email || '').toLowerCase());
  return account && account.password === password ? account : null;
}

/** The signed-in account of a request, or null for a missing, unknown or expired bearer. */
function authed(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  const s = m && accessTokens.get(m[1]);
  if (!s || s.expires < Date.now()) return null;
  return accounts.get(s.email) || null;
}

/** The named parts of a multipart/form-data body. */
function multipart(req, body) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(req.headers['content-type'] || '');
  const parts = {};
  if (!m) return parts;
  const sep = Buffer.from('--' + (m[1] || m[2]));
  for (let i = body.indexOf(sep); i >= 0;) {
    const next = body.indexOf(sep, i + sep.length);
    if (next < 0) break;
    const part = body.subarray(i + sep.length + 2, next - 2);  // between the CRLFs
    const split = part.indexOf('\r\n\r\n');
    const name = /name="([^"]*)"/.exec(part.subarray(0, split).toString());
    if (name) parts[name[1]] = part.subarray(split + 4);
    i = next;
  }
  return parts;
}

/** The samples of a 16 kHz mono 16-bit PCM WAV, or null for anything else. */
function wavPcm(wav) {
  if (!wav || wav.length < 12 || wav.toString('latin1', 0, 4) !== 'RIFF' || wav.toString('latin1', 8, 12) !== 'WAVE') return null;
  let format = null;
  for (let p = 12; p + 8 <= wav.length;) {
    const id = wav.toString('latin1', p, p + 4), size = wav.readUInt32LE(p + 4);
    if (id === 'fmt ') format = { channels: wav.readUInt16LE(p + 10), rate: wav.readUInt32LE(p + 12), bits: wav.readUInt16LE(p + 22) };
    if (id === 'data') {
      const ok = format && format.channels === 1 && format.rate === 16000 && format.bits === 16;
      return ok ? wav.subarray(p + 8, Math.min(wav.length, p + 8 + size)) : null;
    }
    p += 8 + size + (size & 1);
  }
  return null;
}

const escapeRegExp = (s) => s.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');

/** The account's dictionary (phrase -> replacement, or its own spelling) and snippets, applied to a transcript. */
function applyAccountWords(account, text) {
  const rules = account.dictionary.map((e) => [e.phrase, e.replacement || e.phrase])
    .concat(account.snippets.map((s) => [s.trigger, s.expansion]));
  for (const [from, to] of rules) {
    text = text.replace(new RegExp('\\b' + escapeRegExp(from) + '\\b', 'gi'), () => to);
  }
  return text;
}

/** Speech to text with pocketsphinx on raw 16 kHz mono PCM. */
function recognize(pcm, done) {
  const file = path.join(os.tmpdir(), 'redflow-' + newToken() + '.raw');
  fs.writeFileSync(file, pcm);
  execFile('pocketsphinx_continuous', ['-infile', file, '-logfn', '/dev/null'], { maxBuffer: 1 << 20 }, (err, stdout) => {
    fs.unlink(file, () => {});
    done(err, stdout.split('\n').map((l) => l.trim()).filter(Boolean).join(' '));
  });
}

function send(res, status, json) {
  const body = JSON.stringify(json);
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function page(res, status, html) {
  res.writeHead(status, { 'Content-Type': 'text/html; charset=utf-8' });
  res.end('<!doctype html><title>RedFlow device sign-in</title>' + html);
}

const escapeHtml = (s) => String(s).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c]));

function transcribeReply(res, account, pcm) {
  recognize(pcm, (err, text) => {
    if (err) return send(res, 500, { error: 'Transcription failed' });
    send(res, 200, { text: applyAccountWords(account, text) });
  });
}

function handle(req, res, body) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const route = req.method + ' ' + url.pathname;
  const json = () => { try { return JSON.parse(body.toString() || '{}'); } catch (_) { return {}; } };

  // ---- open routes ----
  if (route === 'POST /v1/auth/login') {
    const { email, password } = json();
    const account = checkPassword(email, password);
    return account ? send(res, 200, issueSession(account)) : send(res, 401, { error: 'Wrong email or password' });
  }
  if (route === 'POST /v1/auth/refresh') {
    const email = refreshTokens.get(json().refreshToken);
    if (!email || !accounts.has(email)) return send(res, 401, { error: 'Session expired' });
    endSession(json().refreshToken);
    return send(res, 200, issueSession(accounts.get(email)));
  }
  if (route === 'POST /v1/auth/logout') {
    const { refreshToken } = json();
    if (refreshToken) endSession(refreshToken);
    return send(res, 200, {});
  }
  if (route === 'POST /v1/auth/device/start') {
    const code = crypto.randomBytes(4).toString('hex').toUpperCase();
    devices.set(code, { expires: Date.now() + DEVICE_TTL_MS });
    return send(res, 200, {
      code, verificationUrl: `http://${req.headers.host}/device?code=${code}`,
      expiresIn: Math.round(DEVICE_TTL_MS / 1000), interval: 2,
    });
  }
  if (route === 'POST /v1/auth/device/poll') {
    const { code } = json();
    const device = devices.get(code);
    if (!device || device.expires < Date.now()) {
      devices.delete(code);
      return send(res, 200, { status: 'expired' });
    }
    if (!device.email || !accounts.has(device.email)) return send(res, 200, { status: 'pending' });
    devices.delete(code);
    return send(res, 200, { status: 'approved', ...issueSession(accounts.get(device.email)) });
  }
  if (route === 'GET /device') {
    const code = escapeHtml(url.searchParams.get('code') || '');
    return page(res, 200, `<form method="post" action="/device"><p>Code <input name="code" value="${code}"></p>` +
      '<p>Email <input name="email"></p><p>Password <input name="password" type="password"></p>' +
      '<button>Approve</button></form>');
  }
  if (route === 'POST /device') {
    const form = new URLSearchParams(body.toString());
    const device = devices.get(form.get('code'));
    const account = checkPassword(form.get('email'), form.get('password'));
    if (!device || device.expires < Date.now()) return page(res, 404, '<p>That code has expired.</p>');
    if (!account) return page(res, 401, '<p>Wrong email or password.</p>');
    device.email = account.email.toLowerCase();
    return page(res, 200, '<p>Approved. You can return to the app.</p>');
  }

  // ---- signed-in routes ----
  const account = authed(req);
  if (!account) return send(res, 401, { error: 'Unauthorized' });
  const email = account.email.toLowerCase();

  if (route === 'POST /v1/warmup') return send(res, 200, {});
  if (route === 'DELETE /v1/me') {
    accounts.delete(email);
    for (const [token, s] of accessTokens) if (s.email === email) accessTokens.delete(token);
    for (const [token, e] of refreshTokens) if (e === email) refreshTokens.delete(token);
    for (const key of chunkSessions.keys()) if (key.startsWith(email + ' ')) chunkSessions.delete(key);
    return send(res, 200, {});
  }
  if (route === 'POST /v1/transcribe' || route === 'POST /v1/transcribe/chunk' || route === 'POST /v1/transcribe/finish') {
    const parts = multipart(req, body);
    const pcm = wavPcm(parts.audio);
    if (!pcm) return send(res, 400, { error: 'Send 16 kHz mono 16-bit WAV audio' });
    if (route === 'POST /v1/transcribe') return transcribeReply(res, account, pcm);
    const key = email + ' ' + String(parts.session || '');
    const seq = Number(String(parts.seq || ''));
    if (!parts.session || !Number.isInteger(seq) || seq < 0) return send(res, 400, { error: 'session and seq are required' });
    const stored = chunkSessions.get(key) || new Map();
    chunkSessions.set(key, stored);
    stored.set(seq, pcm);
    if (route === 'POST /v1/transcribe/chunk') return send(res, 200, { session: String(parts.session), seq });
    chunkSessions.delete(key);
    const whole = Buffer.concat([...stored.keys()].sort((a, b) => a - b).map((k) => stored.get(k)));
    return transcribeReply(res, account, whole);
  }
  if (route === 'GET /v1/dictionary') return send(res, 200, { entries: account.dictionary });
  if (route === 'POST /v1/dictionary') {
    const { phrase, replacement } = json();
    if (!phrase || !String(phrase).trim()) return send(res, 400, { error: 'A phrase is required' });
    const entry = { id: String(nextId++), phrase: String(phrase).trim(), replacement: replacement ? String(replacement) : null };
    account.dictionary.push(entry);
    return send(res, 200, entry);
  }
  if (route === 'GET /v1/snippets') return send(res, 200, { snippets: account.snippets });
  if (route === 'POST /v1/snippets') {
    const { trigger, expansion } = json();
    if (!trigger || !String(trigger).trim() || !expansion) return send(res, 400, { error: 'A trigger and an expansion are required' });
    const snippet = { id: String(nextId++), trigger: String(trigger).trim(), expansion: String(expansion) };
    account.snippets.push(snippet);
    return send(res, 200, snippet);
  }
  const item = /^DELETE \/v1\/(dictionary|snippets)\/([^/]+)$/.exec(route);
  if (item) {
    const list = item[1] === 'dictionary' ? account.dictionary : account.snippets;
    const index = list.findIndex((e) => e.id === decodeURIComponent(item[2]));
    if (index < 0) return send(res, 404, { error: 'Not found' });
    list.splice(index, 1);
    return send(res, 200, {});
  }
  return send(res, 404, { error: 'Not found: ' + route });
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => handle(req, res, Buffer.concat(chunks)));
}).listen(port, '127.0.0.1', () => console.log(`RedFlow backend stand-in on http://127.0.0.1:${port}`));
