package app.tether.helper

import android.content.Context
import android.media.AudioManager

/** The helper's process environment: a system context in the shell's process, and its log. */
object ShellEnv {
    lateinit var context: Context
        private set
    val audioManager: AudioManager get() = context.getSystemService(AudioManager::class.java)

    fun init(): Unit = TODO("The audio helper: CallAudio, RedirectGuard, ShellEnv, and its commands")

    /** One line to the helper's log (its standard error). */
    fun log(line: String) = System.err.println("helper: $line")
}
