package app.tether.telecom

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import app.tether.PolTellApp
import app.tether.R

/**
 * "Find my phone": drives the phone's own speaker so you can locate it across the room.
 *
 * A [MediaPlayer] on the USAGE_ALARM stream, looping, volume forced to max.
 * No state machines beyond "is it playing".
 *
 * It stops from the notification action, on first unlock, and hard-caps at [MAX_MS].
 */
class FindPhone(private val ctx: Context) {
    private var player: MediaPlayer? = null
    private var savedVolume = -1
    private var receiver: BroadcastReceiver? = null
    private val main = Handler(Looper.getMainLooper())
    private val autoStop = Runnable { stop() }

    @Volatile var active = false
        private set

    /** Called when the state flips. */
    @Volatile var onChange: ((Boolean) -> Unit)? = null

    /** Start ringing, or extend the timeout if already ringing. Returns an error string, or null on success. */
    @Synchronized
    fun start(): String? {
        // Restarting while active only pushes the timeout back. It never overwrites savedVolume
        // with the forced maximum.
        if (active) { main.removeCallbacks(autoStop); main.postDelayed(autoStop, MAX_MS); return null }
        return try {
            val am = ctx.getSystemService(AudioManager::class.java)
            // The volume is saved before being forced to max, and cleanup restores it.
            savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)

            // Falls back to the default ringtone when no alarm sound is set.
            val snd = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // Held in player before it is set up, so cleanup releases it when that fails.
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                setDataSource(ctx, snd)
                isLooping = true
                prepare(); start()
            }
            active = true
            listen()
            notify(true)
            main.postDelayed(autoStop, MAX_MS)
            onChange?.invoke(true)
            null
        } catch (t: Throwable) { cleanup(); t.message ?: t.javaClass.simpleName }
    }

    @Synchronized
    fun stop() {
        // A second stop, from the timer, the unlock broadcast or the action, does nothing.
        if (!active && player == null) return
        main.removeCallbacks(autoStop)
        // Captured first because cleanup clears active.
        val was = active
        cleanup()
        // onChange(false) fires only if a ring was actually running.
        if (was) onChange?.invoke(false)
    }

    private fun cleanup() {
        active = false
        try { player?.stop() } catch (_: Throwable) {}
        try { player?.release() } catch (_: Throwable) {}
        player = null
        // -1 means no volume was saved, so the current volume is left alone.
        if (savedVolume >= 0) try {
            ctx.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
        } catch (_: Throwable) {}
        savedVolume = -1
        receiver?.let { try { ctx.unregisterReceiver(it) } catch (_: Throwable) {} }
        receiver = null
        notify(false)
    }

    /** Stops on the notification's stop action or on the first unlock (ACTION_USER_PRESENT). */
    private fun listen() {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) = stop()
        }
        ctx.registerReceiver(r, IntentFilter().apply {
            addAction(ACTION_STOP); addAction(Intent.ACTION_USER_PRESENT)
        }, Context.RECEIVER_NOT_EXPORTED)
        receiver = r
    }

    private fun notify(on: Boolean) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (!on) return nm.cancel(NOTIF_ID)
        val stopPi = PendingIntent.getBroadcast(ctx, 0,
            Intent(ACTION_STOP).setPackage(ctx.packageName),
            PendingIntent.FLAG_IMMUTABLE)
        nm.notify(NOTIF_ID, Notification.Builder(ctx, PolTellApp.CH_FIND)
            .setSmallIcon(R.drawable.ic_polltell)
            .setContentTitle(ctx.getString(R.string.find_title))
            .setContentText(ctx.getString(R.string.find_text))
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .addAction(Notification.Action.Builder(null, ctx.getString(R.string.find_stop), stopPi).build())
            .build())
    }

    companion object {
        /**
         * Hard cap of 30 seconds per start or per extension.
         */
        const val MAX_MS = 30_000L
        private const val NOTIF_ID = 4107
        private const val ACTION_STOP = "app.tether.FIND_STOP"
    }
}
