package app.tether.ui

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import app.tether.PolTellApp
import app.tether.R
import app.tether.adb.Adb
import app.tether.helper.MicPath
import app.tether.link.LinkService
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The main screen: the link, the paired devices, pairing, the setup steps, the
 * audio helper and the mic, as cards built from [MainViewModel.state],
 * refreshed while the screen is in front.
 */
class MainActivity : Activity() {
    private val app get() = application as PolTellApp
    private val vm by lazy { MainViewModel(app) }
    private val ui by lazy { Ui(this) }
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable { override fun run() { render(); main.postDelayed(this, 1000) } }
    private var code: String? = null
    private var qr: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        askPermissions()
        render()
    }

    override fun onResume() { super.onResume(); main.post(tick) }
    override fun onPause() { main.removeCallbacks(tick); super.onPause() }

    private fun missing() = MainViewModel.missingPermissions(this, PERMISSIONS)

    private fun askPermissions() { missing().takeIf { it.isNotEmpty() }?.let { requestPermissions(it, 1) } }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The link service starts at process start only with Bluetooth allowed; start it now.
        if (LinkService.running == null && Manifest.permission.BLUETOOTH_ADVERTISE !in missing()) LinkService.start(this)
        render()
    }

    fun render() {
        val s = vm.state(this, missing().isNotEmpty())
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(linkCard(s))
        col.addView(devicesCard(s))
        col.addView(pairingCard(s))
        col.addView(setupCard(s))
        col.addView(helperCard(s))
        s.mic?.let { col.addView(micCard(it)) }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(ui.color(R.color.background))
            addView(col)
            padForSystemBars(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
        })
    }

    private fun text(t: String, tone: Tone = Tone.TEXT, size: Float = 15f) =
        ui.label(t, R.color.text, size).apply { setTextColor(ui.color(tone)) }

    private fun linkCard(s: MainUiState) = ui.card(getString(R.string.card_link)).apply {
        val (res, tone) = when (s.link) {
            LinkStatus.BLUETOOTH_OFF -> R.string.link_bluetooth_off to Tone.BAD
            LinkStatus.CONNECTED -> R.string.link_connected to Tone.OK
            LinkStatus.UNPAIRED -> R.string.link_unpaired to Tone.MUTED
            LinkStatus.WAITING -> R.string.link_waiting to Tone.WARN
        }
        addView(text(getString(res), tone, 18f))
        s.transport?.let { addView(text(getString(R.string.link_via, it), Tone.MUTED)) }
    }

    private fun devicesCard(s: MainUiState) = ui.card(getString(R.string.card_devices)).apply {
        if (s.devices.isEmpty()) addView(text(getString(R.string.devices_none), Tone.MUTED))
        for (d in s.devices) {
            addView(text(d.name))
            addView(text(getString(if (d.live) R.string.device_live else R.string.device_offline), if (d.live) Tone.OK else Tone.MUTED))
            addView(ui.button(getString(R.string.device_unpair), secondary = true) { vm.unpair(d.key); render() })
        }
    }

    private fun pairingCard(s: MainUiState) = ui.card(getString(R.string.card_pairing)).apply {
        val c = code
        if (s.qrSeconds > 0 && c != null) {
            val bmp = qr ?: qrBitmap(c).also { qr = it }
            addView(ImageView(this@MainActivity).apply {
                setImageBitmap(bmp)
                layoutParams = LinearLayout.LayoutParams(ui.dp(240), ui.dp(240))
            })
            addView(text(getString(R.string.pairing_seconds, s.qrSeconds), Tone.MUTED))
            addView(text(c, Tone.MUTED, 11f).apply { setTextIsSelectable(true) })
            addView(ui.button(getString(R.string.pairing_close), secondary = true) { vm.closePairing(); code = null; qr = null; render() })
        } else {
            addView(text(getString(R.string.pairing_hint), Tone.MUTED))
            addView(ui.button(getString(R.string.pairing_open)) { code = vm.openPairing(); qr = null; render() })
        }
    }

    /** The code as a QR, from the served encoder's module matrix. */
    private fun qrBitmap(c: String): Bitmap {
        val m = QRCodeWriter().encode(c, BarcodeFormat.QR_CODE, 480, 480)
        val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) BLACK else WHITE }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    private fun setupCard(s: MainUiState) = ui.card(getString(R.string.card_setup)).apply {
        for (step in s.setup) {
            val (title, action) = when (step.id) {
                SetupStepId.PERMISSIONS -> R.string.step_permissions to { askPermissions() }
                SetupStepId.DIALER -> R.string.step_dialer to {
                    startActivityForResult(getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_DIALER), 2)
                }
                SetupStepId.BATTERY -> R.string.step_battery to {
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
                }
                SetupStepId.ADB -> R.string.step_adb to {
                    Adb.enableWirelessDebugging(this@MainActivity)
                    Adb.showPairingNotification(this@MainActivity)
                }
                SetupStepId.ADB_TCP -> R.string.step_adb_tcp to {
                    vm.markTcpAdbOn()
                    Thread { vm.connectTcpAdb(this@MainActivity); main.post { render() } }.start()
                }
            }
            addView(text((if (step.done) "✓ " else "○ ") + getString(title), if (step.done) Tone.OK else Tone.TEXT))
            if (step.id == SetupStepId.ADB_TCP && s.tcpAdb) {
                addView(text(getString(R.string.adb_tcp_on, s.tcpAdbPort), Tone.MUTED))
                addView(ui.button(getString(R.string.adb_tcp_off), secondary = true) { vm.turnOffTcpAdb(); render() })
            } else if (!step.done) {
                addView(ui.button(getString(R.string.step_do), secondary = true) { action(); render() })
            }
        }
    }

    private fun helperCard(s: MainUiState) = ui.card(getString(R.string.card_helper)).apply {
        addView(text(getString(R.string.helper_audio, s.audioLevel), Tone.MUTED))
        addView(text(getString(if (s.helperRunning) R.string.helper_running else R.string.helper_stopped),
            if (s.helperRunning) Tone.OK else Tone.WARN))
        s.helperDetail?.let { addView(text(it, Tone.MUTED)) }
        addView(ui.row(ui.button(getString(R.string.helper_start)) { vm.startHelper() },
            ui.button(getString(R.string.helper_selftest), secondary = true) { vm.runSelftest() }))
        s.selftest?.let {
            addView(text(it, size = 13f))
            addView(text(getString(R.string.helper_chosen, s.selftestChosen), Tone.MUTED))
        }
    }

    private fun micCard(m: MicSection) = ui.card(getString(R.string.card_mic)).apply {
        addView(ui.row(*listOf(MicPath.Setting.AUTO to R.string.mic_auto, MicPath.Setting.MUTE to R.string.mic_mute,
                MicPath.Setting.OPEN to R.string.mic_open).map { (setting, res) ->
            ui.button(getString(res), secondary = setting != m.setting) { vm.setMic(setting); main.postDelayed({ render() }, 200) }
        }.toTypedArray()))
        val hint = when (m.hint) {
            MicHint.AUTO_UNAVAILABLE -> R.string.mic_hint_auto_unavailable
            MicHint.AUTO -> R.string.mic_hint_auto
            MicHint.MUTE_BLOCKED -> R.string.mic_hint_mute_blocked
            MicHint.MUTE_ON -> R.string.mic_hint_mute_on
            MicHint.OPEN -> R.string.mic_hint_open
        }
        addView(text(getString(hint), if (m.hint.isWarning) Tone.WARN else Tone.MUTED))
        if (m.nowPath.isNotEmpty()) addView(text(getString(R.string.mic_path, m.nowPath), Tone.MUTED))
        if (m.nowMode.isNotEmpty()) addView(text(getString(R.string.mic_mode, m.nowMode), Tone.MUTED))
        if (m.uplink.isNotEmpty()) addView(text(getString(R.string.mic_uplink, m.uplink), Tone.MUTED))
    }

    companion object {
        private const val BLACK = 0xFF000000.toInt()
        private const val WHITE = 0xFFFFFFFF.toInt()

        /** The runtime permissions the app uses. */
        val PERMISSIONS = arrayOf(
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }
}
