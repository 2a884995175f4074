'use strict';
/* global Parse */
// Stand-in for the maker's cloud code: deleteAccount, as EnglishViewModel.deleteAccount calls it
// (no parameters, a logged-in user), removes that user and its sessions.
Parse.Cloud.define('deleteAccount', async request => {
  const user = request.user;
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'deleteAccount requires a logged-in user');
  const sessions = await new Parse.Query(Parse.Session).equalTo('user', user).findAll({ useMasterKey: true });
  await Parse.Object.destroyAll(sessions, { useMasterKey: true });
  await user.destroy({ useMasterKey: true });
  return { deleted: true };
});
