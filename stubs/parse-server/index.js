'use strict';
// Stand-in for the maker's Parse server: the real parse-server from npm on 127.0.0.1 over a local
// PostgreSQL, with the maker's route <server>/functions/v1/add-learning-summary written from its
// callers in LocalUsageStats. Settings come from the environment (parse-server.sh sets them).
if (process.env.PARSE_SERVER_LOGS_FOLDER === undefined) process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');

const HOST = '127.0.0.1';
const PORT = parseInt(process.env.PARSE_PORT || '1337', 10);
const MOUNT = '/parse';
const APP_ID = process.env.PARSE_APP_ID || 'engking';
const MASTER_KEY = process.env.PARSE_MASTER_KEY || 'engkingMasterKey';

async function main() {
  const parseServer = new ParseServer({
    appId: APP_ID,
    masterKey: MASTER_KEY,
    databaseURI: process.env.PARSE_DATABASE_URI,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    serverURL: `http://${HOST}:${PORT}${MOUNT}`,
    // The app creates Feedback from the client; parse-server 9 refuses that by default.
    allowClientClassCreation: true,
    logsFolder: null,
    logLevel: process.env.PARSE_LOG_LEVEL || 'warn',
  });
  await parseServer.start();

  const app = express();
  // Parse's own /functions/:name cannot match a name with a slash, so this route comes first.
  // Each summary or app event is kept as a LearningSummary object (payload and the app id it was
  // sent with), and the answer is the {"code":200} that the app takes as success.
  app.post(`${MOUNT}/functions/v1/add-learning-summary`, express.json({ type: () => true }), async (req, res) => {
    if (req.get('X-Parse-Application-Id') !== APP_ID) return res.status(403).json({ code: 403, error: 'unknown application id' });
    const body = req.body || {};
    if (!body.phone || !Array.isArray(body.data)) return res.status(400).json({ code: 400, error: 'phone and data are required' });
    const summary = new Parse.Object('LearningSummary');
    await summary.save({ phone: body.phone, payload: body }, { useMasterKey: true });
    res.json({ code: 200 });
  });
  app.use(MOUNT, parseServer.app);
  app.listen(PORT, HOST, () => console.log(`PARSE_READY http://${HOST}:${PORT}${MOUNT}`));
}

main().catch(err => {
  console.error('Failed to start Parse Server:', err);
  process.exit(1);
});
