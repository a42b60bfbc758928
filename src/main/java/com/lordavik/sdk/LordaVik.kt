/*
 * Exposes a singleton facade that turns a network ID into a virtual-LAN configuration and drives a
 * native networking instance plus a VPN foreground service. init must run first, because every
 * other call reads the application context it stores; before that, most calls return empty values
 * or report failure. connect and startWithConfig persist the session and schedule keep-alive. They
 * then start the native instance on a worker thread and, back on the main thread, ask for VPN
 * consent through GrantActivity, which answers via deliverGrant. The connecting flag and the
 * pending intent and callback are the state shared across these steps.
 */
package com.lordavik.sdk

import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.quavatia.jni.QuavaTiaJNI
import com.quavatia.jni.QuavaTiaVpnService
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * LordaVik 包对外门面（单例 object）。
 *
 * - 外部先调 [init]，再调 [connect]/[disconnect]/[status] 等。
 * - 底层状态由 LordaVikCore 提供；LordaVik 负责业务入口和 SharedPreferences 持久化。
 * - 保活与会话持久化由 [KeepAlive] 负责。
 *
 * 可选的 [Config]：调用方可覆盖默认中继节点。
 */
object LordaVik {

    private const val TAG = "LordaVik"

    /** SDK 版本号 */
    const val VERSION: String = "2.6.16-sdk.1"

    /** SDK 对外可调用的初始配置 */
    class Config {
        /**
         * Each entry becomes one [[peer]] block in buildConfigToml; an empty list produces a
         * config with no peers.
         */
        var relays: List<String> = DEFAULT_RELAYS
        /**
         * Used for both the TCP and the UDP listener in the generated TOML.
         */
        var port: Int = 11010
        /** 是否显示常驻通知。 */
        var showNotification: Boolean = true
        /** 通知标题；默认取 app 名称。 */
        var notifyTitle: String? = null
        /** 会话名称；默认同通知标题。 */
        var sessionName: String? = null
        /** 前台通知点击回到哪个 Activity；默认为应用启动入口。 */
        var launchTarget: Class<out Activity>? = null
    }

    /** 默认中继节点。 */
    val DEFAULT_RELAYS: List<String> = listOf(
        "tcp://203.0.113.10:11010",
        "tcp://relay1.example:11010",
        "tcp://relay2.example:11010",
        "tcp://relay3.example:11010",
    )

    /**
     * Replaced wholesale by init when a config is passed, so fields set on an earlier Config
     * object stop applying once another one is supplied.
     */
    private var cfg = Config()
    /**
     * Volatile so a context set by init on one thread is seen by connect or status on another; a
     * null value is what isInited and ctx() treat as "not initialised".
     */
    @Volatile private var appCtx: Context? = null

    /**
     * 初始化：只需调用一次即可。可选 [config]。
     * 本方法不强制拉起任何服务/通知，也不触发 VPN 授权弹窗；
     * 授权询问在 [connect] 时进行。
     */
    fun init(context: Context, config: Config? = null) {
        // Keeps the application context rather than the passed one, so holding it in a singleton
        // does not pin an Activity.
        appCtx = context.applicationContext
        // A null config keeps whatever cfg already holds, either the defaults or a config from an
        // earlier init.
        config?.let { cfg = it }
        // 把初始配置写入 SharedPreferences，供保活体系使用
        val prefs = KeepAlive.prefs(appCtx!!)
        // Only the first init ever writes these values; later init calls leave the stored
        // preferences as they are, even if a different config with another showNotification is
        // passed.
        if (!prefs.getBoolean(K_INITED, false)) {
            prefs.edit()
                .putBoolean(K_INITED, true)
                .putBoolean("", cfg.showNotification)
                .apply()
        }
        Log.i(TAG, "")
    }

    /** 供外部判断是否已 init */
    val isInited: Boolean get() = appCtx != null

    /** 返回当前设备稳定 ID（uuid），可能返回空串。 */
    fun deviceId(): String {
        // Returns an empty string both before init and when the core yields null, so callers
        // cannot tell those two cases apart.
        val c = ctx() ?: return ""
        return LordaVikCore.deviceId(c) ?: ""
    }

    /** 返回当前主机名，可能返回空串。 */
    fun hostname(): String {
        val c = ctx() ?: return ""
        return LordaVikCore.hostname(c) ?: ""
    }

    // ===== 内部工具 ==========================================================

    private fun ctx(): Context? = appCtx

    /**
     * Each digest byte is formatted as two lowercase hex digits, so the result is always 64
     * characters, which the fixed substring offsets in derive rely on.
     */
    private fun sha256Hex(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bs = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(64)
        for (b in bs) sb.append("%02x".format(b))
        return sb.toString()
    }

    /**
     * 根据 [networkId] 派生 vip / ipv4_address / instance_id / host。
     * 规则：10.<A>.<B>.<H>，A=100+sha[26..28]%100，B=1+sha[28..30]%254，host in [10,249]
     *
     * @param hostOverride 调用方自定义末段主机号（10..249），为 null 或不合法时走哈希自动派生。
     */
    fun derive(networkId: String, hostOverride: Int? = null): Derived {
        // Without a context, the host number is hashed from a fixed hostname, so every
        // uninitialised caller gets the same host for a given network.
        val c = ctx()
        val hostname = if (c != null) LordaVikCore.hostname(c) else "android-device"
        // The network ID is trimmed before hashing, so " abc " and "abc" derive the same subnet,
        // name and secret.
        val h = sha256Hex("$PHONE_SALT${networkId.trim()}")
        // Two hex chars give 0..255, so a is 100..199; for example "ff" is 255, 255 % 100 = 55,
        // and a = 155.
        val a = 100 + (h.substring(26, 28).toInt(16) % 100)
        // b lands in 1..254; for example "ff" is 255, 255 % 254 = 1, and b = 2, so 0 and 255 never
        // appear.
        val b = 1 + (h.substring(28, 30).toInt(16) % 254)
        val subnet = "10.$a.$b"
        // 主机号默认由 sha256(hostname) 派生
        val hostHex = sha256Hex(hostname)
        // The full 256-bit hostname hash is taken modulo 240 and shifted by 10, giving 10..249,
        // the same range HOST_MIN..HOST_MAX accepts for overrides.
        val autoHost = BigInteger(hostHex, 16).remainder(BigInteger.valueOf(240)).toInt() + 10
        // An out-of-range override is silently dropped rather than rejected, so
        // Derived.hostOverride is null and the hashed host is used instead.
        val validOverride = hostOverride?.takeIf { isValidHost(it) }
        val finalHost = validOverride ?: autoHost
        val vip = "$subnet.$finalHost"
        // Formats the first 32 hex digits of the hostname hash in 8-4-4-4-12 groups, so the
        // instance ID stays fixed for a given hostname across networks.
        val iid = hostHex.substring(0, 8) + "-" +
                  hostHex.substring(8, 12) + "-" +
                  hostHex.substring(12, 16) + "-" +
                  hostHex.substring(16, 20) + "-" +
                  hostHex.substring(20, 32)
        // Name, secret and subnet come from separate slices of one digest: chars 0..10 for the
        // name, 10..26 for the secret, and 26..30 for the subnet octets.
        return Derived(
            networkId = networkId,
            networkName = "" + h.substring(0, 10),
            networkSecret = h.substring(10, 26),
            subnet = subnet,
            vip = vip,
            instanceId = iid,
            hostOverride = validOverride,
        )
    }

    /**
     * Holds all the values derived from one network ID; connect, connectAfterGranted and
     * buildConfigToml read from it and do not recompute anything.
     */
    class Derived(
        val networkId: String,
        val networkName: String,
        val networkSecret: String,
        val subnet: String,
        val vip: String,
        val instanceId: String,
        val hostOverride: Int?,
    ) {
        /**
         * Takes the last dotted part of vip; since derive always ends vip with a number, the
         * fallback of 10 only matters for hand-built instances.
         */
        val host: Int = vip.split('.').last().toIntOrNull() ?: 10
        /** 是否为手动主机（非免配置）。 */
        val isCustom: Boolean get() = hostOverride != null
    }

    /**
     * Produces the configuration string handed both to runNetworkInstance and to the VPN service
     * intent. It reads cfg at call time, so a later init with a new config changes the output for
     * the same Derived.
     */
    fun buildConfigToml(d: Derived): String {
        val sb = StringBuilder()
        sb.append("instance_name = \"").append("lordavik").append("\"\n")
        sb.append("instance_id = \"").append(d.instanceId).append("\"\n")
        sb.append("ipv4 = \"").append(d.vip).append("\"\n")
        sb.append("")
        sb.append("listeners = [\"tcp://0.0.0.0:").append(cfg.port)
          .append("\", \"udp://0.0.0.0:").append(cfg.port).append("\"]\n")
        sb.append("\n[network_identity]\n")
        sb.append("network_name = \"").append(d.networkName).append("\"\n")
        sb.append("network_secret = \"").append(d.networkSecret).append("\"\n")
        // Relay strings are written inside quotes unescaped, so each must already be a valid TOML
        // string body.
        for (r in cfg.relays) {
            sb.append("\n[[peer]]\n")
            sb.append("uri = \"").append(r).append("\"\n")
        }
        return sb.toString()
    }

    /**
     * 合法化用户输入的主机号（仅支持客户端段 [HOST_MIN]~[HOST_MAX]；不允许 0/1 网关段）。
     * 返回合法数字；不合法返回 null。
     */
    fun parseHostInput(raw: String, subnet: String): Int? {
        val v = raw.trim()
        if (v.isEmpty()) return null
        val tail = if (v.contains('.')) {
            val parts = v.split('.')
            if (parts.size != 4) return null
            val head = parts.subList(0, 3).joinToString(".")
            if (head != subnet) return null
            parts[3]
        } else v
        val n = tail.toIntOrNull() ?: return null
        // Values outside 10..249, such as "250", "1" or "0", return null.
        return if (n in HOST_MIN..HOST_MAX) n else null
    }

    /** 上次连接的组网 ID（若有） */
    fun lastNetworkId(): String? {
        val c = ctx() ?: return null
        return KeepAlive.prefs(c).getString(K_NET_ID, null)
    }

    /** 上次保存的主机末段（0=来自自动派生） */
    fun lastHostOverride(): Int {
        // Returns 0 both before init and when the host was auto-derived; 0 fails isValidHost, so
        // passing it back into derive falls back to hashing.
        val c = ctx() ?: return 0
        return KeepAlive.prefs(c).getInt(K_HOST_OVERRIDE, 0)
    }

    /** 异步结果回调接口。 */
    fun interface ResultCallback {
        /** ok 为 true 时 error 为 null；为 false 时 error 为错误描述 */
        fun onResult(ok: Boolean, error: String?)
    }

    // ===== 核心方法 1：connect ===============================================

    private const val REQ_GRANT = 24065
    /**
     * Set only while GrantActivity is showing; deliverGrant takes the value and clears it. A
     * second startWithGrant before then overwrites the earlier pending callback.
     */
    private var pendingCallback: ((Boolean, String?) -> Unit)? = null
    private var pendingStartIntent: Intent? = null

    /**
     * Every connect-path callback is posted here, so results arrive on the main thread even when
     * produced on the worker thread.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Guards against overlapping connects. It is set in connect and cleared on every failure path,
     * in startWithGrant's direct-start branch, in the failure and pending callbacks, and in
     * deliverGrant.
     */
    private var connecting = false

    /**
     * 连接到指定虚拟局域网。
     *
     * 背后做的事：
     *  1. 用 [KeepAlive] 的 prefs 把组网 ID / 末段主机号 持久化
     *  2. core 未在运行时跑 runNetworkInstance 并等待上线
     *  3. 授权弹窗走 [GrantActivity] 代理（SDK 不需要宿主 Activity）
     *  4. 授权通过后拉起 QuavaTiaVpnService
     *  5. 同时注册 [KeepAlive] 保活 + 持久化会话到 prefs
     */
    fun connect(networkId: String, hostOverride: Int? = null, callback: ResultCallback? = null) {
        // Each early rejection posts its callback instead of calling it inline, so the caller
        // always receives the result asynchronously on the main thread.
        val c = ctx()
        if (c == null) {
            mainHandler.post { callback?.onResult(false, "") }
            return
        }
        val id = networkId.trim()
        if (id.isBlank()) {
            mainHandler.post { callback?.onResult(false, "组网 ID 不能为空") }
            return
        }
        // This check rejects a concurrent call without touching the flag, so only the call that
        // set connecting is responsible for clearing it.
        if (connecting) {
            mainHandler.post { callback?.onResult(false, "上一次连接还在进行中") }
            return
        }
        connecting = true

        // derive receives the untrimmed ID, so Derived.networkId keeps any whitespace, while the
        // persisted K_NET_ID is the trimmed id.
        val d = derive(networkId, hostOverride)
        val toml = buildConfigToml(d)
        // 持久化意图和派生参数
        val p = KeepAlive.prefs(c)
        // The host is stored as 0 when auto-derived; lastHostOverride and changeHost read these
        // values back.
        p.edit().putString(K_NET_ID, id)
            .putInt(K_HOST_OVERRIDE, d.hostOverride ?: 0)
            .apply()
        // Session and keep-alive schedule are saved before the native instance starts, so they
        // persist even if the later steps fail.
        KeepAlive.saveSession(c, toml, d.vip, "lordavik")
        // 立刻注册保活
        KeepAlive.schedule(c)

        // 启动 core + 检查授权
        thread(name = "lordavik-connect") {
            try {
                // When the instance already runs in this process it is reused: no restart and no
                // wait loop.
                val runningNow = LordaVikCore.isInstanceRunning("lordavik")
                // 若 core 已在跑（同进程复用），直接拉前台服务；跳过 runNetworkInstance
                if (!runningNow) {
                    // Clears any other instances before starting, so the single "lordavik" name is
                    // the only one running.
                    QuavaTiaJNI.stopAllInstances()
                    val rc = QuavaTiaJNI.runNetworkInstance(toml)
                    if (rc != 0) {
                        val err = QuavaTiaJNI.getLastError() ?: "runNetworkInstance 失败($rc)"
                        connecting = false
                        mainHandler.post { callback?.onResult(false, err) }
                        return@thread
                    }
                    // 简单等上线，最多 6s
                    for (i in 0 until 12) {
                        // Polls every 500 ms for at most 12 rounds, about 6 s. It goes on to start
                        // the service even if the instance never reports running; an interrupt
                        // just ends the wait.
                        if (LordaVikCore.isInstanceRunning("lordavik")) break
                        try { Thread.sleep(500) } catch (_: InterruptedException) { break }
                    }
                }
                // 拉起 VPN 服务
                val intent = Intent(c, QuavaTiaVpnService::class.java).apply {
                    // The same address and TOML are passed to the service that the native instance
                    // was started with. reattach is true when this call started the instance and
                    // false when it reused one.
                    putExtra("ipv4_address", d.vip)
                    putExtra("instance_name", "lordavik")
                    putExtra("vpn_config", toml)
                    putExtra("reattach", !runningNow)
                }
                // The consent check and startService run on the main thread, the path that may
                // launch GrantActivity.
                mainHandler.post {
                    startWithGrant(c, intent, callback)
                }
            } catch (t: Throwable) {
                // Any exception in the worker clears the flag, so a later connect is not blocked;
                // the message combines the exception class name and text.
                connecting = false
                mainHandler.post { callback?.onResult(false, "${t.javaClass.simpleName}: ${t.message}") }
            }
        }
    }

    /**
     * 给 Activity 场景用。内部代理转发到 [connect]（SDK 本身不持有 Activity）。
     */
    fun connect(activity: Activity, networkId: String, hostOverride: Int? = null, callback: ResultCallback? = null) {
        // The activity argument is unused; behaviour is identical to the context-only connect.
        connect(networkId, hostOverride, callback)
    }

    /**
     * 授权已通过，直接用当前 config 把前台服务拉起来（绕开授权弹窗）。
     */
    fun connectAfterGranted(networkId: String, hostOverride: Int? = null, callback: ResultCallback? = null) {
        // Unlike connect, this does not check or set connecting, does not schedule keep-alive or
        // persist the network ID, and invokes the callback synchronously on the calling thread.
        val c = ctx()
        if (c == null) { callback?.onResult(false, ""); return }
        val d = derive(networkId, hostOverride)
        val toml = buildConfigToml(d)
        // Overwrites the stored session even if startService below fails.
        KeepAlive.saveSession(c, toml, d.vip, "lordavik")
        val intent = Intent(c, QuavaTiaVpnService::class.java).apply {
            putExtra("ipv4_address", d.vip)
            putExtra("instance_name", "lordavik")
            putExtra("vpn_config", toml)
        }
        // Assumes VPN consent was already given; no prepare check is made here.
        try {
            c.startService(intent)
            callback?.onResult(true, null)
        } catch (t: Throwable) {
            callback?.onResult(false, t.message)
        }
    }

    /**
     * 用自定义 TOML 配置启动（当 [connect] 不够用时，给进阶用户用）。
     * 同样保留前台服务 + 保活 + 会话持久化。
     */
    fun startWithConfig(toml: String, ipv4: String, callback: ResultCallback? = null) {
        // Before init, and for blank input below, the callback gets an empty error string and
        // nothing is stored.
        val c = ctx() ?: run { callback?.onResult(false, ""); return }
        if (toml.isBlank() || ipv4.isBlank()) { callback?.onResult(false, ""); return }
        KeepAlive.saveSession(c, toml, ipv4, "lordavik")
        KeepAlive.schedule(c)
        // Follows the same start-and-wait sequence as connect, but with the caller's TOML and
        // address; it neither checks nor sets connecting.
        thread(name = "lordavik-start-raw") {
            try {
                val runningNow = LordaVikCore.isInstanceRunning("lordavik")
                if (!runningNow) {
                    QuavaTiaJNI.stopAllInstances()
                    val rc = QuavaTiaJNI.runNetworkInstance(toml)
                    if (rc != 0) {
                        val err = QuavaTiaJNI.getLastError() ?: "runNetworkInstance 失败($rc)"
                        mainHandler.post { callback?.onResult(false, err) }
                        return@thread
                    }
                    for (i in 0 until 12) {
                        if (LordaVikCore.isInstanceRunning("lordavik")) break
                        try { Thread.sleep(500) } catch (_: InterruptedException) { break }
                    }
                }
                val intent = Intent(c, QuavaTiaVpnService::class.java).apply {
                    putExtra("ipv4_address", ipv4)
                    putExtra("instance_name", "lordavik")
                    putExtra("vpn_config", toml)
                    putExtra("reattach", !runningNow)
                }
                // startWithGrant clears connecting on every path, including for calls that came
                // from here.
                mainHandler.post { startWithGrant(c, intent, callback) }
            } catch (t: Throwable) {
                mainHandler.post { callback?.onResult(false, "${t.javaClass.simpleName}: ${t.message}") }
            }
        }
    }

    /** 内部：检查授权，未授权则走 GrantActivity。 */
    private fun startWithGrant(c: Context, intent: Intent, cb: ResultCallback?) {
        // VpnService.prepare returns null when this app already holds VPN consent. An exception is
        // treated the same way, so the service is started directly.
        val prep = try { VpnService.prepare(c) } catch (_: Throwable) { null }
        // On the direct path the callback is invoked inline, since this method already runs on the
        // main thread.
        if (prep == null) {
            // 已授权直接拉
            try { c.startService(intent); connecting = false; cb?.onResult(true, null) }
            catch (t: Throwable) { connecting = false; cb?.onResult(false, "${t.javaClass.simpleName}: ${t.message}") }
            return
        }
        // 走 GrantActivity 代理授权，结果由 deliverGrant 回传
        pendingStartIntent = intent
        // The stored callback clears connecting itself, so deliverGrant's result and the flag
        // reset stay together. The start intent is also passed to GrantActivity as an extra.
        pendingCallback = { ok, err -> connecting = false; cb?.onResult(ok, err) }
        try {
            // NEW_TASK is required because the context here is the application context, not an
            // Activity.
            c.startActivity(
                Intent(c, GrantActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("lordavik.start_intent", intent)
            )
        } catch (t: Throwable) {
            // If the consent screen cannot be shown, the pending state is cleared at once, so a
            // later deliverGrant finds nothing to run.
            connecting = false
            pendingCallback = null; pendingStartIntent = null
            cb?.onResult(false, "无法弹出 VPN 授权框: ${t.message}")
        }
    }

    /** 由 GrantActivity 在授权结束后回调。内部使用，不应由外部手工调。 */
    internal fun deliverGrant(granted: Boolean) {
        // Reads and clears the pending state before acting, so a repeated delivery finds null
        // values and only clears the flag.
        val c = ctx()
        val intent = pendingStartIntent
        val cb = pendingCallback
        pendingStartIntent = null
        pendingCallback = null
        connecting = false
        // Before init the pending state is still discarded, but the callback is never invoked.
        if (c == null) return
        if (granted && intent != null) {
            try { c.startService(intent); mainHandler.post { cb?.invoke(true, null) } }
            catch (t: Throwable) { mainHandler.post { cb?.invoke(false, "${t.javaClass.simpleName}: ${t.message}") } }
        } else {
            // The native instance was started before consent was asked, so refusal, or a missing
            // intent, tears it down.
            try { QuavaTiaJNI.stopAllInstances() } catch (_: Throwable) {}
            mainHandler.post { cb?.invoke(false, "用户拒绝了 VPN 授权") }
        }
    }

    /**
     * 主动断开连接并停止所有保活。
     * 会同时：停掉 core 实例、关闭前台服务、取消保活定时、清除持久化会话。
     */
    fun disconnect(callback: ResultCallback? = null) {
        val c = ctx() ?: run { callback?.onResult(false, ""); return }
        // Want-on, the keep-alive schedule and the stored session are cleared before the service
        // is stopped, so keep-alive finds nothing to restore. The callback runs synchronously on
        // the caller's thread.
        try {
            // 清掉 want_on，并撤销保活定时
            KeepAlive.setWantOn(c, false)
            KeepAlive.cancel(c)
            KeepAlive.clearSession(c)
            // 优先让前台服务走正常断开流程；兜底 stopAllInstances
            if (QuavaTiaVpnService.alive) {
                // A live service is asked to run its own DISCONNECT handling; only if that start
                // fails is it stopped directly and the instances killed.
                try {
                    c.startService(
                        Intent(c, QuavaTiaVpnService::class.java)
                            .setAction("com.quavatia.jni.action.DISCONNECT")
                    )
                } catch (_: Throwable) {
                    c.stopService(Intent(c, QuavaTiaVpnService::class.java))
                    QuavaTiaJNI.stopAllInstances()
                }
            } else {
                c.stopService(Intent(c, QuavaTiaVpnService::class.java))
                QuavaTiaJNI.stopAllInstances()
            }
            // Success is reported once the stop has been requested, not after the service has
            // actually ended.
            callback?.onResult(true, null)
        } catch (t: Throwable) {
            callback?.onResult(false, t.message)
        }
    }

    /**
     * 切换主机号（末段）为指定值，并重新连接。
     * [host] 必须在 [10,249]；非法时不改动。
     */
    fun changeHost(host: Int, callback: ResultCallback? = null) {
        val c = ctx() ?: run { callback?.onResult(false, ""); return }
        // The range is checked here first, so connect never silently falls back to a hashed host
        // for a rejected value.
        if (host !in HOST_MIN..HOST_MAX) {
            callback?.onResult(false, "末段必须在 $HOST_MIN-$HOST_MAX 之间")
            return
        }
        val id = lastNetworkId()
        // Without a prior network, the host is only saved; the next connect still uses its own
        // hostOverride argument, not this value.
        if (id.isNullOrEmpty()) {
            // 没有已连过的组网，只保存偏好，不重连
            KeepAlive.prefs(c).edit().putInt(K_HOST_OVERRIDE, host).apply()
            callback?.onResult(true, null)
            return
        }
        // 复用 connect 重新派生 + 重拉
        connect(id, host, callback)
    }

    /**
     * 清理当前会话的路由，不停止前台服务。
     */
    fun purge(callback: ResultCallback? = null) {
        // Reads the session values that KeepAlive stored; an empty address or config rules out the
        // direct call below.
        val c = ctx() ?: run { callback?.onResult(false, ""); return }
        val p = KeepAlive.prefs(c)
        val ipv4 = runCatching { p.getString("", "") }.getOrNull() ?: ""
        val toml = p.getString("vpn_config", "") ?: ""
        try {
            // 服务实例存在时直接调用其公开方法
            val svc = QuavaTiaVpnService.instance
            // With a live service instance and both values present, the purge is called
            // in-process; otherwise an intent carries the action.
            if (svc != null && ipv4.isNotEmpty() && toml.isNotEmpty()) {
                svc.requestPurge(ipv4, toml)
                callback?.onResult(true, null); return
            }
            // This path runs even when the stored values are empty and passes them through
            // unchanged; success only means the intent was sent.
            c.startService(
                Intent(c, QuavaTiaVpnService::class.java)
                    .setAction("com.quavatia.jni.action.PURGE_ROUTES")
                    .putExtra("ipv4_address", ipv4)
                    .putExtra("vpn_config", toml)
            )
            callback?.onResult(true, null)
        } catch (t: Throwable) {
            callback?.onResult(false, t.message)
        }
    }

    // ===== 核心方法 2：状态查询 ===============================================

    /** 返回当前连接状态快照。 */
    fun status(): Map<String, Any?> {
        // Before init this returns a fixed map with running false instead of calling into the
        // core.
        val c = ctx() ?: return mapOf("running" to false, "error_msg" to "")
        return LordaVikCore.statusSnapshot(c)
    }

    /** 返回组网内设备列表。 */
    fun devices(): Map<String, Any?> {
        // Before init this returns an empty device list with count 0.
        if (ctx() == null) return mapOf("count" to 0, "list" to emptyList<Map<String, Any?>>(), "error" to "")
        return LordaVikCore.devicesSnapshot()
    }

    /** 快速判定是否在线且 TUN 已就绪。 */
    fun isConnected(): Boolean = try {
        // Requires both the named instance to run and getTunResult() to return 0; any exception
        // yields false.
        LordaVikCore.isInstanceRunning("lordavik") &&
            LordaVikCore.getTunResult() == 0
    } catch (_: Throwable) { false }

    // ===== 核心方法 3：保活状态 / 后台权限 =====================================

    /** 返回保活体系当前状态：前台服务、精确闹钟、耗电白名单等。 */
    fun keepAliveState(): Map<String, Any?> {
        // Before init only want_on is reported, as false.
        val c = ctx() ?: return mapOf("want_on" to false)
        // Any failure querying the power manager is reported as not whitelisted.
        val power = try {
            (c.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(c.packageName)
        } catch (_: Throwable) { false }
        // Exact-alarm permission only exists from API 31, so earlier versions report true; a
        // failed query reports false.
        val alarm = try {
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
            } else true
        } catch (_: Throwable) { false }
        // Combines persisted keep-alive flags with live service and core state, so entries can
        // disagree, for example want_on true while service_alive is false.
        return mapOf(
            "want_on" to KeepAlive.wantOn(c),
            "" to KeepAlive.fgsOn(c),
            "has_session" to KeepAlive.hasSession(c),
            "service_alive" to QuavaTiaVpnService.alive,
            "tun_ready" to QuavaTiaVpnService.tunReady,
            "instance_running" to LordaVikCore.isInstanceRunning("lordavik"),
            "battery_ok" to power,
            "exact_alarm" to alarm,
            "manufacturer" to (android.os.Build.MANUFACTURER ?: ""),
        )
    }

    /** 设置是否显示前台通知。 */
    fun setShowNotification(show: Boolean) {
        val c = ctx() ?: return
        // The preference is saved even when no service runs, so it takes effect on the next start.
        KeepAlive.setFgsOn(c, show)
        // 对正在运行的前台服务即时刷新形态
        if (QuavaTiaVpnService.alive) {
            // A running service receives a SET_FGS action to apply the change now; any failure to
            // send it is ignored.
            try {
                c.startService(
                    Intent(c, QuavaTiaVpnService::class.java)
                        .setAction("com.quavatia.jni.action.SET_FGS")
                )
            } catch (_: Throwable) {}
        }
    }

    /**
     * 拉起系统"后台运行"弹窗，引导用户把本 App 设为无耗电限制。
     */
    fun openBatteryWhitelist(): Boolean {
        // Returns true as soon as any settings screen launches; this says nothing about whether
        // the user granted the exemption.
        val c = ctx() ?: return false
        val pkg = c.packageName
        // If the check fails, the app is treated as not exempt, so the request dialog is tried
        // first.
        val ignoring = try {
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(pkg)
        } catch (_: Throwable) { false }
        // 首选：ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS (弹一张同意框)，已在白名单时跳过
        if (!ignoring) {
            // The direct request dialog is skipped when the app is already exempt, so the general
            // list page opens instead.
            val i1 = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:$pkg"))
            if (startCompat(c, i1)) return true
        }
        // 兜底：ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS (打开列表页)
        val i2 = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // If neither battery screen can be launched, the app's details page is the final fallback.
        if (startCompat(c, i2)) return true
        // 兜底：应用详情页
        return startCompat(c, appDetails(c))
    }

    /**
     * 打开各主流厂商的"自启动管理"页面（MIUI / HUAWEI / OPPO / vivo / Samsung）。
     * 未知 ROM 兜底到系统应用详情页。返回是否成功拉起某个页面。
     */
    fun openAutoStartSettings(): Boolean {
        // Candidates are vendor-specific activities that may not exist on a given device; each is
        // tried in order and the first that launches wins.
        val c = ctx() ?: return false
        val candidates = listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            ComponentName("", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        )
        for (cn in candidates) {
            val i = Intent().setComponent(cn)
            if (startCompat(c, i)) return true
        }
        // Reached only when no candidate launched; the result then depends solely on the app
        // details page.
        return startCompat(c, appDetails(c))
    }

    private fun appDetails(c: Context): Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${c.packageName}"))

    /**
     * Adds NEW_TASK because the stored context is not an Activity, and turns any launch failure,
     * such as a missing activity, into false.
     */
    private fun startCompat(c: Context, i: Intent): Boolean = try {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        c.startActivity(i); true
    } catch (_: Throwable) { false }

    // ===== SDK 内部使用 ======================================================

    internal fun notifyTitle(c: Context): String =
        cfg.notifyTitle ?: c.applicationInfo.loadLabel(c.packageManager).toString()

    /**
     * Fallback order is configured session name, then configured notify title, then the app label.
     */
    internal fun sessionName(c: Context): String =
        cfg.sessionName ?: notifyTitle(c)

    /**
     * A configured launchTarget takes precedence; otherwise the package's launcher intent is used,
     * and null is returned if none exists or the lookup throws.
     */
    internal fun launchIntent(c: Context): Intent? = cfg.launchTarget?.let {
        Intent(c, it).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    } ?: try {
        c.packageManager.getLaunchIntentForPackage(c.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    } catch (_: Throwable) { null }

    /**
     * Exposes the private request code for the grant screen.
     */
    internal fun grantRequestCode(): Int = REQ_GRANT

    /**
     * Shared by derive, which drops invalid overrides, and by callers checking user input.
     */
    fun isValidHost(v: Int) = v in HOST_MIN..HOST_MAX

    /**
     * Preference keys stored in KeepAlive's preferences; renaming one makes previously stored
     * values unreadable.
     */
    private const val K_INITED = "sdk_inited"
    private const val K_NET_ID = "net_id"
    private const val K_HOST_OVERRIDE = "host_override"
    private const val PHONE_SALT = ""

    /**
     * Bounds for client host numbers; the hash in derive maps onto exactly 10..249, so these
     * constants and the 240 modulus must change together.
     */
    const val HOST_MIN = 10
    const val HOST_MAX = 249
}
