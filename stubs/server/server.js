// Stand-in for the ID-document OCR and liveness server (the real one can't be had): a small socket.io
// server (engine.io v3, for the app's socket.io client 1.0.2) on loopback only.
//   node stubs/server/server.js PORT [END]
// END is how each session ends: success (default), failure, timeout or error. The web side passes
// http://127.0.0.1:PORT/ as the URL. OCR is served on /ocr/v1, liveness on /liveness/v1.
// Answers are made from what the client sent: case id, service, the frames and their sizes.
'use strict';
const crypto = require('crypto');
const http = require('http');
const socketIo = require('socket.io');

const port = Number(process.argv[2]);
const end = process.argv[3] || 'success';
if (!port || !['success', 'failure', 'timeout', 'error'].includes(end)) {
  console.error('usage: node server.js PORT [success|failure|timeout|error]');
  process.exit(2);
}
// Liveness targets the user is guided through (0 center, 1 left, 2 right), each done after a few frames.
const TARGETS = [0, 1, 2];
const FRAMES_PER_TARGET = 3;
const STATUS = { SUCCESS: 0, FAIL: 1, FACE_FOUND: 7, TIMEOUT: 8 };

// Width and height from a JPEG's start-of-frame segment; null if the bytes are no JPEG.
function jpegSize(buf) {
  if (!Buffer.isBuffer(buf) || buf.length < 4 || buf[0] !== 0xff || buf[1] !== 0xd8) return null;
  let i = 2;
  while (i + 9 < buf.length) {
    if (buf[i] !== 0xff) return null;
    const marker = buf[i + 1];
    if (marker >= 0xc0 && marker <= 0xcf && marker !== 0xc4 && marker !== 0xc8 && marker !== 0xcc) {
      return { height: buf.readUInt16BE(i + 5), width: buf.readUInt16BE(i + 7) };
    }
    i += 2 + buf.readUInt16BE(i + 2);
  }
  return null;
}

function frameInfo(buf, index) {
  const size = jpegSize(buf);
  return size && { index, bytes: buf.length, width: size.width, height: size.height };
}

// A frame the client sent, acknowledged; null once the session is done, or if it is no JPEG (which ends it in an error).
function takeFrame(s, buf, ack) {
  const info = frameInfo(buf, s.frames.length);
  if (typeof ack === 'function') ack(info ? { received: info.index } : { error: 'not a JPEG image' });
  if (s.done) return null;
  if (!info) {
    s.done = true;
    s.socket.emit('serverError', `frame ${s.frames.length} of case ${s.caseId} is not a JPEG image`);
  }
  return info;
}

function log(line) {
  console.log(line);
}

const server = http.createServer((req, res) => {
  // The client's plain GET on the start URL: a session cookie, replayed on the socket.
  const session = crypto.randomBytes(8).toString('hex');
  res.writeHead(200, { 'Content-Type': 'text/plain', 'Set-Cookie': `session=${session}; Path=/` });
  res.end('ok\n');
});

function serve(path, onSession) {
  socketIo(server, { path, serveClient: false }).on('connection', (socket) => {
    const q = socket.handshake.query;
    const session = { socket, caseId: q.caseId, token: q.token, service: q.ocrService, frames: [], done: false };
    log(`${path}: connected case=${q.caseId} service=${q.ocrService || '-'} cookie=${socket.handshake.headers.cookie || '-'}`);
    socket.on('dev_mode', () => log(`${path}: dev mode`));
    socket.on('doReset', () => { session.frames = []; });
    socket.on('report_failure', (data, ack) => {
      log(`${path}: client reported ${JSON.stringify(data)}`);
      if (typeof ack === 'function') ack('reported');
    });
    socket.on('disconnect', () => log(`${path}: disconnected case=${q.caseId}`));
    onSession(session);
    socket.emit('onInitLibrary');
  });
}

serve('/ocr/v1', (s) => {
  s.socket.on('frameRequest', (buf, ack) => {
    const info = takeFrame(s, buf, ack);
    if (!info) return;
    s.frames.push(info);
    log(`/ocr/v1: case=${s.caseId} frame ${info.index} ${info.width}x${info.height} ${info.bytes} bytes`);
    s.socket.emit('card_detection', { detection: { found: true, in_bounds: true } });
    s.done = true;
    s.socket.emit('processing_finished');
    const read = { caseId: s.caseId, service: s.service, frames: s.frames };
    if (end === 'success') s.socket.emit('finalFrameResponse', read);
    else if (end === 'timeout') s.socket.emit('timeout', read);
    else s.socket.emit('serverError', `${s.service} of case ${s.caseId} failed after ${s.frames.length} frame(s)`);
  });
});

serve('/liveness/v1', (s) => {
  s.socket.on('plugin:frameRecorder:recordFrame', (record, ack) => {
    if (typeof ack === 'function') ack();
  });
  s.socket.on('frameRequest', (buf, ack) => {
    const info = takeFrame(s, buf, ack);
    if (!info) return;
    s.frames.push(Object.assign(info, { jpeg: buf }));
    log(`/liveness/v1: case=${s.caseId} frame ${info.index} ${info.width}x${info.height} ${info.bytes} bytes`);
    const n = s.frames.length;
    if (n === 1) s.socket.emit('status', STATUS.FACE_FOUND);
    const progress = ((n - 1) % FRAMES_PER_TARGET + 1) / FRAMES_PER_TARGET;
    const direction = TARGETS[Math.floor((n - 1) / FRAMES_PER_TARGET)];
    s.socket.emit('onTargetUpdate', { direction, directionProgress: progress, waitProgress: progress });
    if (n < TARGETS.length * FRAMES_PER_TARGET) return;
    s.done = true;
    if (end === 'success') {
      // The face image is the last frame taken while the user looked at the center.
      s.socket.emit('onFaceImage', s.frames[FRAMES_PER_TARGET - 1].jpeg.toString('base64'));
      s.socket.emit('status', STATUS.SUCCESS);
    } else if (end === 'failure') s.socket.emit('status', STATUS.FAIL);
    else if (end === 'timeout') s.socket.emit('status', STATUS.TIMEOUT);
    else s.socket.emit('serverError', `liveness of case ${s.caseId} failed after ${s.frames.length} frame(s)`);
  });
});

server.listen(port, '127.0.0.1', () => log(`listening on 127.0.0.1:${port} end=${end}`));
