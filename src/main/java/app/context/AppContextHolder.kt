package app.context

import android.content.Context

/**
 * Holds the plug-in's application context; the container Application fills it when the plug-in starts.
 */
object AppContextHolder {
    private lateinit var context: Context

    fun set(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun get(): Context = context
}
