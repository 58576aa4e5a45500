package app.tether.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import app.tether.R
import app.tether.telecom.CallRegistry

/**
 * The call screen opened from the call notification: its `action` extra
 * (answer, decline, end) acts on the `cid`; it shows the caller and state
 * with answer/decline or end, mute and speaker.
 */
class CallActivity : Activity() {
    private val ui by lazy { Ui(this) }
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable { override fun run() { render(); main.postDelayed(this, 1000) } }
    private var cid: String? = null
    private var speaker = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(i: Intent) {
        cid = i.getStringExtra("cid") ?: cid ?: CallRegistry.list().firstOrNull()?.cid
        val c = cid
        if (c != null) when (i.getStringExtra("action")) {
            "answer" -> CallRegistry.answer(c)
            "decline" -> CallRegistry.reject(c)
            "end" -> CallRegistry.end(c)
        }
        render()
    }

    override fun onResume() { super.onResume(); main.post(tick) }
    override fun onPause() { main.removeCallbacks(tick); super.onPause() }

    private fun render() {
        val info = CallRegistry.list().firstOrNull { it.cid == cid } ?: CallRegistry.list().firstOrNull()
        if (info == null) { finish(); return }
        cid = info.cid
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.color(R.color.background))
            padForSystemBars(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20))
        }
        val card = ui.card(getString(if (info.state == "ringing") R.string.call_incoming else R.string.call_ongoing))
        card.addView(ui.label(info.name ?: info.num.ifEmpty { getString(R.string.unknown_caller) }, R.color.text, 22f))
        card.addView(ui.label(info.state, R.color.muted))
        card.addView(if (info.state == "ringing") ui.row(
            ui.button(getString(R.string.call_answer)) { CallRegistry.answer(info.cid); render() },
            ui.button(getString(R.string.call_decline), secondary = true) { CallRegistry.reject(info.cid); render() },
        ) else ui.row(
            ui.button(getString(R.string.call_end)) { CallRegistry.end(info.cid); render() },
            ui.button(getString(if (CallRegistry.isMuted()) R.string.call_unmute else R.string.call_mute), secondary = true) {
                CallRegistry.mute(!CallRegistry.isMuted()); render()
            },
            ui.button(getString(if (speaker) R.string.call_speaker_off else R.string.call_speaker), secondary = true) {
                if (CallRegistry.speaker(!speaker)) speaker = !speaker; render()
            },
        ))
        root.addView(card)
        setContentView(root)
    }
}
