package com.priberio.engking.ui.screen

import com.parse.ParseUser

// Logs the current user out; any failure is swallowed.
fun logOutParseUser() {
    // The Result is discarded, so callers cannot tell whether logout succeeded.
    runCatching {
        ParseUser.logOut()
    }
}
