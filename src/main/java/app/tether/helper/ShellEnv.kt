package app.tether.helper

import android.content.Context
import android.media.AudioManager
import android.os.Looper

/** The helper's process environment: a system context in the shell's process, and its log. */
object ShellEnv {
    lateinit var context: Context
        private set
    val audioManager: AudioManager get() = context.getSystemService(AudioManager::class.java)

    /** Under app_process there is no app: the process's own system context is made by reflection. */
    fun init() {
        if (::context.isInitialized) return
        val at = Class.forName("android.app.ActivityThread")
        context = at.getMethod("currentApplication").invoke(null) as Context? ?: run {
            if (Looper.getMainLooper() == null) Looper.prepareMainLooper()
            val thread = at.getMethod("systemMain").invoke(null)
            at.getMethod("getSystemContext").invoke(thread) as Context
        }
    }

    /** One line to the helper's log (its standard error). */
    fun log(line: String) = System.err.println("helper: $line")
}
