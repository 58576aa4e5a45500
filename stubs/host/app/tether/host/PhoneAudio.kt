/*
 * Stand-in for the phone's audio inputs, which Robolectric reads as endless silence at once:
 * every capture delivers its samples at the real rate (a quiet line), so audio paths run at the
 * pace they have on a phone. Registered by the start runner, app_process and the tests.
 * Its Parameters shadow (set in robolectric.properties) takes the audio parameters as `key=value`,
 * without the trailing `;` that Robolectric's audio manager asks for, and reads them back, as a
 * phone's does.
 */
package app.tether.host

import android.media.AudioManager
import android.media.AudioRecord
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord

object PhoneAudio {
    fun install() = ShadowAudioRecord.setSourceProvider { record -> paced(record) }

    private fun paced(record: AudioRecord) = object : ShadowAudioRecord.AudioRecordSource {
        private var due = System.nanoTime()

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            due += sizeInShorts * 1_000_000_000L / record.sampleRate
            val wait = due - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            else if (wait < -200_000_000L) due = System.nanoTime()
            audioData.fill(0, offsetInShorts, offsetInShorts + sizeInShorts)
            return sizeInShorts
        }
    }

    @Implements(AudioManager::class)
    class Parameters : ShadowAudioManager() {
        @Implementation
        override fun setParameters(keyValuePairs: String) = super.setParameters(keyValuePairs.removeSuffix(";") + ";")

        /** `key=value` for each of the `;`-separated keys that was set, as the phone's audio HAL answers. */
        @Implementation
        override fun getParameters(keys: String) = keys.split(';').mapNotNull { k -> getParameter(k)?.let { "$k=$it" } }.joinToString(";")
    }
}
