package com.lordavik.sdk

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.quavatia.jni.QuavaTiaJNI
import com.quavatia.jni.QuavaTiaVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    private lateinit var app: Application
    private var svc: ServiceController<QuavaTiaVpnService>? = null

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        ShadowVpnService.setPrepareResult(null)
        LordaVik.init(app, LordaVik.Config().apply { relays = listOf("tcp://127.0.0.1:11010") })
    }

    @After fun tearDown() {
        svc?.destroy()
        QuavaTiaJNI.stopAllInstances()
        LordaVikCore.tunResult = -2
    }

    /** Runs the main looper until [done] holds (the SDK's worker threads post back to it). */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what ${LordaVik.status()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Plays the system: starts the service the SDK asked for. */
    private fun startRequestedService(): Intent {
        val i = shadowOf(app).nextStartedService
        svc = (svc ?: Robolectric.buildService(QuavaTiaVpnService::class.java, i).create())
        svc!!.withIntent(i).startCommand(0, 1)
        return i
    }

    @Test fun connectBringsTunnelUp() {
        var result: Pair<Boolean, String?>? = null
        LordaVik.connect("team-42", null) { ok, err -> result = ok to err }
        until("callback") { result != null }
        assertEquals(true to null, result)
        startRequestedService()
        until("tunnel") { LordaVik.isConnected() }
        val st = LordaVik.status()
        assertEquals(true, st["running"])
        assertEquals(LordaVik.derive("team-42").vip, st["vip"])
        assertEquals(true, st["tun_ok"])
    }
}
