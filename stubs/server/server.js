// Stand-in for the app's dispatch server: a small socket.io server on loopback.
//   login {key, signType}      -> loginCallBack '{"msg":"global.success"}' for a user of users.json, else global.key.invalid
//   POST /emit/<event>?key=<k> -> emits <event> with the body, as a string, to that user's sockets; answers how many got it
//   GET /received?key=<k>      -> the events that user's sockets sent besides login, as JSON
const http = require('http');
const { Server } = require('socket.io');
const users = require('./users.json');

const socketsByKey = new Map();
const receivedByKey = new Map();

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const key = url.searchParams.get('key') || '';
  const emitMatch = /^\/emit\/([^/]+)$/.exec(url.pathname);
  if (req.method === 'POST' && emitMatch) {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      const event = decodeURIComponent(emitMatch[1]);
      const sockets = [...(socketsByKey.get(key) || [])].filter((s) => s.connected);
      sockets.forEach((s) => s.emit(event, body));
      console.log(`emit ${event} to ${key} (${sockets.length}): ${body}`);
      res.end(String(sockets.length));
    });
  } else if (req.method === 'GET' && url.pathname === '/received') {
    res.setHeader('Content-Type', 'application/json');
    res.end(JSON.stringify(receivedByKey.get(key) || []));
  } else if (!url.pathname.startsWith('/socket.io/')) {
    res.statusCode = 404;
    res.end('not found');
  }
});

const io = new Server(server);
io.on('connection', (socket) => {
  let key = null;
  socket.on('login', (data) => {
    const login = data || {};
    const known = Object.prototype.hasOwnProperty.call(users, login.key)
      && String(users[login.key]) === String(login.signType);
    console.log(`login ${login.key} signType ${login.signType}: ${known ? 'success' : 'invalid'}`);
    if (known) {
      key = login.key;
      if (!socketsByKey.has(key)) socketsByKey.set(key, new Set());
      socketsByKey.get(key).add(socket);
    }
    socket.emit('loginCallBack', JSON.stringify({ msg: known ? 'global.success' : 'global.key.invalid' }));
  });
  socket.onAny((event, data) => {
    if (event === 'login' || key === null) return;
    if (!receivedByKey.has(key)) receivedByKey.set(key, []);
    receivedByKey.get(key).push({ event, data });
    console.log(`received ${event} from ${key}: ${JSON.stringify(data)}`);
  });
  socket.on('disconnect', () => {
    if (key !== null) socketsByKey.get(key).delete(socket);
  });
});

server.listen(Number(process.env.PORT || 3000), '127.0.0.1', () => {
  console.log(`listening ${server.address().port}`);
});
