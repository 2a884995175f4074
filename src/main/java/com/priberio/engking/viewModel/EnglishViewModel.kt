/*
 * Sends two user actions to a Parse backend and reports each outcome to the caller as a single
 * Boolean: saving a feedback object, and calling a cloud function that deletes the account. Both
 * methods wrap their background request in ParseRequestGuard.run. They report false from
 * onTimeout, and otherwise report the result inside finish.
 */
package com.priberio.engking.viewModel

import android.util.Log
import androidx.lifecycle.ViewModel
import com.priberio.engking.remote.ParseRequestGuard
import com.parse.FunctionCallback
import com.parse.ParseACL
import com.parse.ParseCloud
import com.parse.ParseObject
import com.parse.ParseUser
import javax.inject.Inject

class EnglishViewModel @Inject constructor() : ViewModel() {

    /**
     * The callback gets true only when the save completes without an error. With no signed-in
     * user, the feedback is still saved, just without a user link or an ACL set here.
     */
    fun submitFeedback(content: String, callback: (Boolean) -> Unit) {
        try {
            val feedback = ParseObject("Feedback")
            feedback.put("content", content)
            feedback.put("appName", "英语王")
            // The ACL gives read and write access to this one user only.
            ParseUser.getCurrentUser()?.let {
                feedback.put("user", it)
                val acl = ParseACL()
                acl.setReadAccess(it, true)
                acl.setWriteAccess(it, true)
                feedback.acl = acl
            }
            // Timeout keeps its default; the guard calls back only once, either on timeout or via finish
            ParseRequestGuard.run(onTimeout = {
                Log.w("Feedback", "Submit feedback timed out")
                callback(false)
            }) { finish ->
                feedback.saveInBackground { e ->
                    finish {
                        if (e == null) {
                            callback(true)
                        } else {
                            Log.e("Feedback", "Error submitting feedback: ${e.localizedMessage}", e)
                            callback(false)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This catches exceptions thrown while building the object or starting the request;
            // errors from the save itself arrive as e in the callback above.
            Log.e("Feedback", "Error submitting feedback", e)
            callback(false)
        }
    }

    /**
     * Calls the deleteAccount cloud function with no parameters and ignores its return value, so
     * true means only that the call came back without an error.
     */
    fun deleteAccount(callback: (Boolean) -> Unit) {
        ParseRequestGuard.run(onTimeout = {
            Log.w("DeleteAccount", "Delete account timed out")
            callback(false)
        }) { finish ->
            ParseCloud.callFunctionInBackground("deleteAccount", emptyMap<String, Any>(), FunctionCallback<Any> { _, e ->
                finish {
                    if (e == null) {
                        callback(true)
                    } else {
                        Log.e("DeleteAccount", "Cloud delete failed: ${e.localizedMessage}", e)
                        callback(false)
                    }
                }
            })
        }
    }
}
