/*
 * Stores the application context in a companion field when the app starts, so code without a
 * Context can reach it.
 */
package com.bramerel.find.same.newsamephotofind

import android.app.Application
import android.content.Context

class PhotoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        /** The application context, set when the app starts. */
        lateinit var context: Context

        /**
         * Reading this before onCreate has run throws, because the lateinit field is still unset.
         */
        val appContext: Context
            get() = context
    }
}
