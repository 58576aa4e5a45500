/*
 * Registers the stand-ins for the phone's host pieces that Robolectric lacks, for the start
 * runner and the tests; the app itself never does.
 */
package app.tether.host

import android.content.pm.PackageManager
import android.provider.BlockedNumberContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.tether.PolTellApp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

object Hosts {
    fun install(app: PolTellApp) {
        Robolectric.setupContentProvider(SmsProvider::class.java, SmsProvider.AUTHORITY)
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(BlockedNumberProvider::class.java, BlockedNumberContract.AUTHORITY)
        // A phone with one SIM that sends text messages.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM 1").setCarrierName("Test carrier")
                .buildSubscriptionInfo())
        // The SIM's call-capable phone account is sub 1's; TelecomShadow plays its line.
        app.getSystemService(TelephonyManager::class.java).let {
            shadowOf(it).setTelephonyManagerForSubscriptionId(1, it)
            shadowOf(it).setPhoneAccountHandleSubscriptionId(TelecomShadow.SimLine.HANDLE, 1)
        }
        app.getSystemService(TelecomManager::class.java).let {
            it.registerPhoneAccount(PhoneAccount.builder(TelecomShadow.SimLine.HANDLE, "SIM 1").addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).build())
            shadowOf(it).enablePhoneAccount(TelecomShadow.SimLine.HANDLE, true)
        }
        // Telecom hands the test line's calls to the in-call service of the default dialer.
        TelecomShadow.InCall.bind(app)
        PhoneAudio.install()
        System.getenv("TMPDIR")?.let { java.io.File(it).mkdirs() }
        // The alarm sound: every sound the phone would play lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }
}
