/*
 * Checks the rules the SDK's jobs build on, with no service running: deriving a network from an
 * id, the config TOML, parsing host input, TUN result messages and KeepAlive's session
 * preferences. setUp configures two loopback relays and port 11999, so the TOML test can count one
 * peer block per relay and match the listener port.
 */
package com.lordavik.sdk

import android.app.AlarmManager
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the SDK's jobs rest on: address derivation, config, host input, messages, keep-alive. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    private lateinit var app: Application

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LordaVik.init(app, LordaVik.Config().apply { relays = listOf("tcp://127.0.0.1:1", "tcp://127.0.0.1:2"); port = 11999 })
    }

    /**
     * Surrounding spaces are ignored, different ids give different secrets, and for every id
     * tried, including non-ASCII text and a 200-character one, the subnet is 10.x.y with x in
     * 100..199 and y in 1..254.
     */
    @Test fun deriveIsStableAndInRange() {
        val a = LordaVik.derive("team-42")
        val b = LordaVik.derive(" team-42 ")
        assertEquals(a.subnet, b.subnet)
        assertEquals(a.networkName, b.networkName)
        assertEquals(a.networkSecret, b.networkSecret)
        assertTrue(LordaVik.derive("other").networkSecret != a.networkSecret)
        for (id in listOf("a", "team-42", "办公室", "x".repeat(200))) {
            val (ten, x, y) = LordaVik.derive(id).subnet.split('.').map { it.toInt() }
            assertEquals(10, ten)
            assertTrue(x in 100..199)
            assertTrue(y in 1..254)
        }
        // instanceId must have the lowercase hex 8-4-4-4-12 form; the automatic host is in 10..249
        // and not marked custom.
        assertTrue(a.instanceId.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        assertTrue(a.host in 10..249)
        assertFalse(a.isCustom)
    }

    /**
     * Override 77 gives subnet + ".77" and marks it custom; 9 and 250 fall outside 10..249, so
     * derive ignores them and returns the automatic vip.
     */
    @Test fun hostOverrideIsUsedOnlyWhenValid() {
        val auto = LordaVik.derive("team-42")
        assertEquals(auto.subnet + ".77", LordaVik.derive("team-42", 77).vip)
        assertTrue(LordaVik.derive("team-42", 77).isCustom)
        assertEquals(auto.vip, LordaVik.derive("team-42", 9).vip)
        assertEquals(auto.vip, LordaVik.derive("team-42", 250).vip)
    }

    @Test fun configTomlCarriesTheIdentityAndOnePeerPerRelay() {
        val d = LordaVik.derive("team-42", 50)
        val toml = LordaVik.buildConfigToml(d)
        assertTrue(toml.contains("instance_name = \"lordavik\"\n"))
        assertTrue(toml.contains("instance_id = \"${d.instanceId}\"\n"))
        assertTrue(toml.contains("ipv4 = \"${d.vip}\"\n"))
        // Both TCP and UDP listeners bind all interfaces on the configured port 11999.
        assertTrue(toml.contains("listeners = [\"tcp://0.0.0.0:11999\", \"udp://0.0.0.0:11999\"]"))
        assertTrue(toml.contains("[network_identity]\nnetwork_name = \"${d.networkName}\"\nnetwork_secret = \"${d.networkSecret}\"\n"))
        // Each relay becomes one [[peer]] block with a uri line, so two relays give a count of 2.
        assertEquals(2, Regex("\\[\\[peer]]\nuri = ").findAll(toml).count())
    }

    /**
     * Accepts a bare number or a full address inside subnet 10.120.3; another subnet, a three-part
     * address, an out-of-range host, a non-number and empty input all give null.
     */
    @Test fun hostInputIsParsedAgainstTheSubnet() {
        assertEquals(42, LordaVik.parseHostInput(" 42 ", "10.120.3"))
        assertEquals(42, LordaVik.parseHostInput("10.120.3.42", "10.120.3"))
        assertNull(LordaVik.parseHostInput("10.120.4.42", "10.120.3"))
        assertNull(LordaVik.parseHostInput("10.120.42", "10.120.3"))
        assertNull(LordaVik.parseHostInput("9", "10.120.3"))
        assertNull(LordaVik.parseHostInput("250", "10.120.3"))
        assertNull(LordaVik.parseHostInput("abc", "10.120.3"))
        assertNull(LordaVik.parseHostInput("", "10.120.3"))
    }

    @Test fun tunMessagesFollowTheCode() {
        try {
            val msgs = mapOf(
                0 to "隧道已挂接（TUN OK）", -1 to "TUN 设置失败：核心实例名不匹配或未就绪",
                -2 to "隧道尚未设置（服务未启动）", -3 to "VPN 接口创建失败：系统授权未通过，或已有其他 VPN 占用",
                -5 to "正在建立 VPN 隧道…", -9 to "隧道尚未设置（服务未启动）")
            // Each code has a fixed message; -2 and -9 share one.
            for ((code, msg) in msgs) {
                LordaVikCore.setTunResult(code)
                assertEquals(msg, LordaVikCore.tunMsg())
            }
            LordaVikCore.setTunResult(-4)
            LordaVikCore.setTunErrorDetail("坏了")
            // For -4 the detail text is appended in parentheses.
            assertEquals("VPN 内部异常（坏了）", LordaVikCore.tunMsg())
        } finally {
            // Restores the static state to -2 and an empty detail, the same tunResult that
            // SystemDriver.reset leaves, so later tests start clean.
            LordaVikCore.setTunResult(-2)
            LordaVikCore.setTunErrorDetail("")
        }
    }

    @Test fun keepAliveSessionRules() {
        KeepAlive.schedule(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Without a saved session, schedule sets no alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        KeepAlive.saveSession(app, "cfg", "10.1.1.1", "lordavik")
        assertTrue(KeepAlive.wantOn(app))
        assertTrue(KeepAlive.hasSession(app))
        KeepAlive.schedule(app)
        KeepAlive.schedule(app, 5000)
        // Scheduling twice, once with a 5000 ms delay, still leaves one alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
        KeepAlive.clearSession(app)
        // clearSession drops the session but keeps want_on.
        assertTrue(KeepAlive.wantOn(app))
        assertFalse(KeepAlive.hasSession(app))
        KeepAlive.prefs(app).edit().putString("vpn_config", "cfg").apply()
        // A vpn_config alone is not a session; hasSession needs more of what saveSession stores.
        assertFalse(KeepAlive.hasSession(app))
    }
}
