package app.viewmodel

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.tapsdk.TapSdkManager

/**
 * The plug-in's activities show the host's language (TapSdkManager.applyLocale).
 */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapSdkManager.applyLocale(newBase))
    }
}
