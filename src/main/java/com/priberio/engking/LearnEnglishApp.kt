/*
 * Sets up the Parse SDK once per process at app start, giving it an OkHttp client with short
 * timeouts so requests to the configured server fail quickly.
 */
package com.priberio.engking

import com.parse.Parse

import dagger.hilt.android.HiltAndroidApp

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

@HiltAndroidApp
class LearnEnglishApp : Hilt_LearnEnglishApp() {
    override fun onCreate() {
        super.onCreate()
        // The callTimeout of 5 s limits the whole call, so a 3 s connect plus a 4 s read (7 s in
        // total) is still cut off at 5 s.
        val builder = OkHttpClient.Builder()
            //网络连接超时
            .connectTimeout(3, TimeUnit.SECONDS)
            //读取超时
            .readTimeout(4, TimeUnit.SECONDS)
            //写超时
            .writeTimeout(4, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
        val config = Parse.Configuration.Builder(this)
            .applicationId(BuildConfig.PARSE_APP_ID) // Set your Application ID
            .server(BuildConfig.PARSE_SERVER_URL) // Set your Server URL
            .clientBuilder(builder)
            .build()
        // Parse requests made before this runs would find the SDK uninitialized.
        Parse.initialize(config)
    }
}
