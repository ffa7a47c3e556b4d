package com.taptap.payment.container

import app.context.AppContextHolder

/**
 * The plug-in's application (PluginManifest.applicationClassName): fills AppContextHolder on start.
 */
class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        AppContextHolder.set(this)
    }
}
