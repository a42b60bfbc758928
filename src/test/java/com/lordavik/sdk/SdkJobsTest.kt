/*
 * Drives the SDK's public calls end to end under Robolectric: each test calls LordaVik, then uses
 * SystemDriver to run the main looper and hand the service the starts and stops the app asked for.
 * It then checks the status and device maps, saved preferences, scheduled alarms and the interface
 * that ShadowVpnBuilder recorded. setUp initialises the SDK with one loopback relay and clears the
 * VPN prepare result, so consent counts as already given. tearDown resets the driver so no
 * service, core instance or tunnel flag carries into the next test. Callback-style calls go
 * through result, which keeps turning the looper until the callback has fired.
 */
package com.lordavik.sdk

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import com.lordavik.sdk.SystemDriver.until
import com.quavatia.jni.QuavaTiaJNI
import com.quavatia.jni.QuavaTiaVpnService
import com.telribex.host.ShadowVpnBuilder
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** Every SDK job, run through the real service with the core and TUN stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    private lateinit var app: Application
    /**
     * One driver per test instance; it keeps the running service controller between deliver calls,
     * so tests that destroy the service also set sys.svc to null themselves.
     */
    private val sys = SystemDriver()

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // A null prepare result makes VpnService.prepare report consent as already granted, so
        // connect needs no consent screen; connectWithConsent sets a non-null intent to force one.
        ShadowVpnService.setPrepareResult(null)
        LordaVik.init(app, LordaVik.Config().apply { relays = listOf("tcp://127.0.0.1:11010") })
    }

    @After fun tearDown() = sys.reset()

    /**
     * Starts an asynchronous call with a callback that stores the (ok, error) pair, then turns the
     * main looper through until until the pair is set; a callback that never fires makes until
     * throw after its 20 s limit.
     */
    private fun result(start: (LordaVik.ResultCallback) -> Unit): Pair<Boolean, String?> {
        var r: Pair<Boolean, String?>? = null
        start { ok, err -> r = ok to err }
        until("callback") { r != null }
        return r!!
    }

    /** connect, then play the system until the tunnel is up. */
    private fun connected(id: String = "team-42", host: Int? = null) {
        // connect only reports that the start was requested; the tunnel exists once deliver has
        // passed the start intent to the service and the looper has run until isConnected holds.
        assertEquals(true to null, result { LordaVik.connect(id, host, it) })
        sys.deliver()
        until("tunnel") { LordaVik.isConnected() }
    }

    /**
     * Read on each access, so assertions see what KeepAlive last wrote.
     */
    private val prefs get() = KeepAlive.prefs(app)

    /** Test data: the entry another node of [d]'s network on this machine keeps for the core stand-in. */
    private fun peerEntry(d: LordaVik.Derived, peerId: Int, host: String): File =
        File(File(System.getProperty("java.io.tmpdir"), "quavatia-${d.networkName}-" +
            Integer.toHexString((d.networkName + "\u0000" + d.networkSecret).hashCode())), "$peerId.node")
            .apply { writeText("$peerId\n$host\n${d.vip}"); deleteOnExit() }

    /**
     * The hostname must be "android-" plus 8 alphanumerics and, like deviceId, give the same value
     * on repeated calls.
     */
    @Test fun identityIsStable() {
        val host = LordaVik.hostname()
        assertTrue(host, host.matches(Regex("android-[a-zA-Z0-9]{8}")))
        assertEquals(host, LordaVik.hostname())
        assertEquals(LordaVik.deviceId(), LordaVik.deviceId())
    }

    @Test fun connectBringsTheTunnelUpAndListsPeers() {
        connected()
        val st = LordaVik.status()
        assertEquals(true, st["running"])
        assertEquals(LordaVik.derive("team-42").vip, st["vip"])
        assertEquals(true, st["tun_ok"])
        // The only address handed to the builder is the derived vip with a /24 prefix.
        assertEquals(listOf(st["vip"].toString() + "/24"), ShadowVpnBuilder.lastEstablished.addresses)
        assertTrue(prefs.getBoolean("want_on", false))
        // connect leaves want_on set and exactly one keep-alive alarm scheduled.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)

        // A second node of the same network on this machine.
        val d = LordaVik.derive("team-42", 200)
        // The folder name joins the network name with the hex hashCode of name, a NUL and secret,
        // so an entry written for another secret lands in a different folder; this one is peer 77,
        // hostname "laptop", at the address derived for host 200.
        val entry = peerEntry(d, 77, "laptop")
        // try/finally removes the entry even when an assertion fails; deleteOnExit alone would
        // leave it for later tests in the same JVM.
        try {
            // list[0] is this device, flagged self; list[1] is the peer entry, reported with
            // d.vip.
            val list = LordaVik.devices()["list"] as List<*>
            assertEquals(true, (list[0] as Map<*, *>)["self"])
            assertEquals(d.vip, (list[1] as Map<*, *>)["ip"])
            assertEquals(1, LordaVik.status()["peers"])
            assertEquals("direct", LordaVik.status()["conn_mode"])
        } finally { entry.delete() }
    }

    /**
     * A blank id after trimming is refused. A connect while the first is still pending is refused,
     * and the first one's own callback is then awaited so it completes before tearDown.
     */
    @Test fun connectRefusesAnEmptyIdAndASecondConnect() {
        assertEquals(false to "组网 ID 不能为空", result { LordaVik.connect("  ", null, it) })
        var first: Pair<Boolean, String?>? = null
        // Not awaited, so the next connect arrives while this one is in progress.
        LordaVik.connect("team-1", null) { ok, err -> first = ok to err }
        assertEquals(false to "上一次连接还在进行中", result { LordaVik.connect("team-1", null, it) })
        until("first") { first != null }
    }

    /** connect while consent is missing; the user answers the consent screen with [resultCode]. */
    private fun connectWithConsent(resultCode: Int): Pair<Boolean, String?> {
        // A non-null prepare result means consent is missing, so connect starts GrantActivity
        // instead of the service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        return result { cb ->
            LordaVik.connect("team-42", null, cb)
            until("grant activity") { shadowOf(app).peekNextStartedActivity() != null }
            // Builds GrantActivity from the intent connect started, then answers the activity it
            // launched for a result.
            val grant = Robolectric.buildActivity(GrantActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            val ask = shadowOf(grant.get()).nextStartedActivityForResult
            // For RESULT_OK the prepare result is cleared before answering, so any later consent
            // check sees consent granted.
            if (resultCode == android.app.Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
            shadowOf(grant.get()).receiveResult(ask.intent, resultCode, null)
        }
    }

    @Test fun consentGrantedStartsTheService() {
        assertEquals(true to null, connectWithConsent(android.app.Activity.RESULT_OK))
        sys.deliver()
        until("tunnel") { LordaVik.isConnected() }
    }

    @Test fun consentRefusedStopsTheCore() {
        // A refusal reports an error, leaves core instance "lordavik" stopped and starts no
        // service.
        assertEquals(false to "用户拒绝了 VPN 授权", connectWithConsent(android.app.Activity.RESULT_CANCELED))
        assertFalse(LordaVikCore.isInstanceRunning("lordavik"))
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * startWithConfig takes a ready TOML and address; connectAfterGranted then moves to host 88 of
     * the same network, and the test waits until the builder's last interface carries that /24
     * address, with no disconnect in between.
     */
    @Test fun startWithConfigAndConnectAfterGrantedUseTheGivenAddress() {
        val d = LordaVik.derive("team-9", 77)
        assertEquals(true to null, result { LordaVik.startWithConfig(LordaVik.buildConfigToml(d), d.vip, it) })
        sys.deliver()
        until("tunnel") { LordaVik.isConnected() }
        assertEquals(d.vip, LordaVik.status()["vip"])

        val e = LordaVik.derive("team-9", 88)
        assertEquals(true to null, result { LordaVik.connectAfterGranted("team-9", 88, it) })
        sys.deliver()
        until("rebuilt") { ShadowVpnBuilder.lastEstablished.addresses == listOf(e.vip + "/24") && LordaVik.isConnected() }
    }

    @Test fun disconnectStopsEverything() {
        connected()
        assertEquals(true to null, result { LordaVik.disconnect(it) })
        sys.deliver()
        // The default true means this passes only if want_on is actually stored as false.
        assertFalse(prefs.getBoolean("want_on", true))
        assertFalse(KeepAlive.hasSession(app))
        assertFalse(QuavaTiaVpnService.alive)
        assertFalse(LordaVikCore.isInstanceRunning("lordavik"))
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    /**
     * With no connection, changeHost only records the override 123 and starts no service; 250 lies
     * outside 10-249 and is refused with a message.
     */
    @Test fun changeHostReconnectsOnTheNewAddress() {
        assertEquals(true to null, result { LordaVik.changeHost(123, it) })
        assertEquals(123, LordaVik.lastHostOverride())
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(false to "末段必须在 10-249 之间", result { LordaVik.changeHost(250, it) })

        connected()
        assertEquals(true to null, result { LordaVik.changeHost(45, it) })
        sys.deliver()
        // Once connected, host 45 reconnects: the vip's last byte becomes 45 while the network id
        // stays "team-42".
        until("new vip") { LordaVik.status()["vip"].toString().endsWith(".45") && LordaVik.isConnected() }
        assertEquals(45, LordaVik.lastHostOverride())
        assertEquals("team-42", LordaVik.lastNetworkId())
    }

    @Test fun purgeRebuildsInPlace() {
        connected()
        assertEquals(true to null, result { LordaVik.purge(it) })
        sys.deliver()
        // purge reports its outcome through devices()["purge_result"]; the tunnel must still be up
        // afterwards.
        until("purged") { LordaVik.devices()["purge_result"] == "已重建" }
        assertTrue(LordaVik.isConnected())
    }

    @Test fun notificationFollowsTheSwitch() {
        connected()
        // The shadow is taken once; deliver builds a new controller only after a stop, so the same
        // service receives both toggles.
        val svc = shadowOf(sys.svc.get())
        LordaVik.setShowNotification(false)
        sys.deliver()
        assertTrue(svc.isForegroundStopped)
        LordaVik.setShowNotification(true)
        sys.deliver()
        assertFalse(svc.isForegroundStopped)
        assertEquals("TelriBex 远程协助",
            svc.lastForegroundNotification.extras.getString(android.app.Notification.EXTRA_TITLE))
    }

    @Test fun settingsScreensFallBack() {
        assertTrue(LordaVik.openBatteryWhitelist())
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        // Only the app details screen resolves: the vendor screens fall back to it.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addActivityIfNotPresent(
            android.content.ComponentName("com.android.settings", "com.android.settings.AppDetails"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            android.content.ComponentName("com.android.settings", "com.android.settings.AppDetails"),
            android.content.IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package")
            })
        assertTrue(LordaVik.openAutoStartSettings())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun tickRestartsADeadService() {
        connected()
        // Only the controller is destroyed and cleared, so the next deliver builds a fresh
        // service, as after a process death.
        sys.svc.destroy(); sys.svc = null
        KeepAliveReceiver().onReceive(app, Intent(KeepAlive.ACTION_TICK))
        val again = sys.deliver()
        // A start from the keep-alive tick carries "resume" = true.
        assertTrue(again.getBooleanExtra("resume", false))
        until("tunnel again") { LordaVik.isConnected() && QuavaTiaVpnService.alive }
    }

    @Test fun bootWithoutWantOnDoesNothing() {
        KeepAliveReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With want_on never set, a boot broadcast starts nothing and schedules no alarm.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test fun bootWithASessionRestoresAndSchedulesTheFallback() {
        connected()
        sys.svc.destroy(); sys.svc = null
        KeepAliveReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(sys.deliver())
        // Two alarms: the keep-alive alarm from connect and a second one from the boot path;
        // scheduling the keep-alive again does not add one (see SdkRulesTest).
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test fun notificationDisconnectStopsEverything() {
        connected()
        // The notification's disconnect action ends as fully as disconnect().
        KeepAliveReceiver().onReceive(app, Intent(KeepAlive.ACTION_DISCONNECT))
        sys.deliver()
        assertFalse(KeepAlive.wantOn(app))
        assertFalse(KeepAlive.hasSession(app))
        assertFalse(LordaVikCore.isInstanceRunning("lordavik"))
        assertFalse(QuavaTiaVpnService.alive)
    }

    @Test fun revokeClearsWantOn() {
        connected()
        // A revoke from the system clears want_on and ends the service.
        sys.svc.get().onRevoke()
        sys.deliver()
        assertFalse(KeepAlive.wantOn(app))
        assertFalse(QuavaTiaVpnService.alive)
    }

    @Test fun restartWithAnotherAddressRebuildsInPlace() {
        connected()
        val d = LordaVik.derive("team-42", 99)
        // A start with host 99's address and config, sent straight to the running service, must
        // rebuild the interface on that address.
        sys.svc.withIntent(Intent(app, QuavaTiaVpnService::class.java)
            .putExtra("ipv4_address", d.vip).putExtra("instance_name", "lordavik")
            .putExtra("vpn_config", LordaVik.buildConfigToml(d))).startCommand(0, 50)
        until("rebuilt") { ShadowVpnBuilder.lastEstablished.addresses == listOf(d.vip + "/24") && LordaVik.isConnected() }
        assertEquals(d.vip, LordaVik.status()["vip"])
    }

    @Test fun aHighAddressWithAWidePrefixIsReportedAndRouted() {
        connected()
        val t = LordaVik.derive("team-42")
        val d = LordaVik.Derived(t.networkId, t.networkName, t.networkSecret, "192.168.7", "192.168.7.9", t.instanceId, 9)
        sys.svc.withIntent(Intent(app, QuavaTiaVpnService::class.java)
            .putExtra("ipv4_address", d.vip + "/16").putExtra("instance_name", "lordavik")
            .putExtra("vpn_config", LordaVik.buildConfigToml(d))).startCommand(0, 50)
        until("rebuilt") { ShadowVpnBuilder.lastEstablished.addresses == listOf(d.vip + "/16") && LordaVik.isConnected() }
        assertEquals(listOf("192.168.0.0/16"), ShadowVpnBuilder.lastEstablished.routes)
        assertEquals(d.vip, LordaVik.status()["vip"])
        assertEquals(d.vip, ((LordaVik.devices()["list"] as List<*>)[0] as Map<*, *>)["ip"])
    }

    /**
     * The same start intent delivered twice while the first is still starting must open exactly
     * one interface, so the builder's counter rises by one.
     */
    @Test fun aSecondStartWhileStartingOpensOneTunnel() {
        val before = ShadowVpnBuilder.established.get()
        assertEquals(true to null, result { LordaVik.connect("team-42", null, it) })
        val start = sys.deliver()
        sys.svc.withIntent(start).startCommand(0, 99)
        until("tunnel") { LordaVik.isConnected() }
        Thread.sleep(2500) // room for a second start's own core wait and interface
        assertEquals(before + 1, ShadowVpnBuilder.established.get())
    }

    /** The phone's underlying Wi-Fi network, with [last] as the last byte of its address. */
    private fun wifi(last: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
            // toByte on 192, because Kotlin bytes are signed and 192 does not fit as a literal.
            addLinkAddress(LinkAddress(InetAddress.getByAddress(byteArrayOf(192.toByte(), 0, 2, last.toByte())), 24))
        })
    }

    /**
     * Advances the main looper's fake clock by whole seconds, running every task due in that span
     * without waiting real time.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun watchdogHealsADeadCore() {
        wifi(10)
        connected()
        idle(10) // past the rebuild throttle
        // Stops every core instance behind the SDK's back; the service must start "lordavik" again
        // and reattach.
        QuavaTiaJNI.stopAllInstances()
        until("healed") { LordaVikCore.isInstanceRunning("lordavik") }
        until("attached") { LordaVik.isConnected() }
    }

    @Test fun carrierChangeRebuildsTheCore() {
        wifi(10)
        connected()
        idle(10)
        LordaVikCore.tunResult = -9 // only a heal attaches the TUN again
        wifi(11)
        // Each poll gives background threads 300 ms of real time and posted timers 1 s of fake
        // time.
        until("carrier seen") { Thread.sleep(300); idle(1); LordaVikCore.tunResult == 0 }
    }

    @Test fun peerLossRebuildsTheCore() {
        wifi(10)
        connected()
        val d = LordaVik.derive("team-42", 200)
        val entry = peerEntry(d, 88, "phone")
        idle(11)
        // The peer must first be counted before its loss means anything.
        until("peer seen") { Thread.sleep(300); idle(1); LordaVik.status()["peers"] == 1 }
        Thread.sleep(1500)
        entry.delete()
        LordaVikCore.tunResult = -9
        // 50 s of fake time with the peer gone must lead to a rebuild that reattaches the TUN.
        idle(50)
        until("rebuilt") { Thread.sleep(300); idle(1); LordaVikCore.tunResult == 0 }
    }

    @Test fun taskRemovalAndDestroyKeepTheTunnelWanted() {
        connected()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        sys.svc.get().onTaskRemoved(null)
        assertTrue(KeepAlive.wantOn(app))
        // No fake time passes between the two checks, so both alarm times are measured from this
        // reading.
        val now = android.os.SystemClock.elapsedRealtime()
        // Task removal keeps want_on and sets the next alarm 2000 ms ahead.
        assertEquals(now + 2000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        sys.svc.destroy(); sys.svc = null
        // Destroying the service moves the next alarm to 3000 ms ahead.
        assertEquals(now + 3000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }
}
