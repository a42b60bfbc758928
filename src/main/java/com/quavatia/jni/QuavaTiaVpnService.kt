/*
 * Runs an Android VPN service that builds a TUN interface for one QuavaTia instance and hands its
 * file descriptor to the core through QuavaTiaJNI.setTunFd. onStartCommand routes each start:
 * disconnect, route purge, foreground toggle, a rebuild when the address or config changed, a
 * reattach, or a fresh start on a worker thread. A fresh start may relaunch the core, then
 * setupVpnInterface establishes the interface, attaches the fd and registers a network callback,
 * and ensureWatchLoop starts a one-second watchdog. The watchdog, the network callback and
 * rebuildInPlace share the volatile flags healSuppressed, disconnecting, netDirty and
 * ignoreNetUntil, and lastReinitAt throttles every core rebuild. Status reaches other classes only
 * through the companion fields and the LordaVikCore result setters.
 */
package com.quavatia.jni

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.lordavik.sdk.KeepAlive
import com.lordavik.sdk.KeepAliveReceiver
import com.lordavik.sdk.LordaVik
import com.lordavik.sdk.LordaVikCore
import kotlin.concurrent.thread

/**
 * VPN 服务：持有 TUN 接口，把 fd 交给 QuavaTia 核心接管；
 * 核心掉线、承载网络切换、对端长时间为 0 时由看门狗原地重建核心并重新挂接 TUN。
 * 只有用户主动“断开”或 VPN 授权被回收时才拆除隧道并停止服务。
 */
class QuavaTiaVpnService : VpnService() {
    
    /**
     * The established TUN descriptor. It is non-null only between a successful establish() and
     * cleanup or a rebuild, and the watchdog does nothing while it is null.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Set only by a successful setupVpnInterface and cleared by rebuildInPlace and cleanup.
     * Together with vpnInterface it decides whether a new start request is compared against the
     * live tunnel or starts from scratch.
     */
    private var isRunning = false
    private var vpnIpv4: String? = null
    private var instanceName: String? = null
    // 连接时携带的 QuavaTia 配置：核心需要重建时以它重新拉起
    private var vpnConfig: String? = null

    // 上次成功建立接口时使用的参数：用来判定再次启动时是否真有变更
    private var appliedIpv4: String? = null
    /**
     * Both applied values are cleared at the start of a rebuild, so a start that arrives
     * mid-rebuild never counts as "unchanged".
     */
    private var appliedConfig: String? = null
    // 上次重建核心的时间戳（节流）
    private var lastReinitAt = 0L
    // 看门狗线程
    private var watchThread: Thread? = null
    /**
     * Delayed work posted here runs on the main thread: the bootstrap recovery from onCreate and
     * the delayed drop of the foreground notification.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // 网络变化监听
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    // 承载网络是否发生过变化、待自愈
    @Volatile private var netDirty = false

    // 上次承载网络变化时刻（消抖）
    @Volatile private var netChangedAt = 0L

    // 当前承载网络的指纹（传输类型/接口名/地址列表）；""=无网络
    private var carrierSig = ""

    // 隧道建立后若未开启前台通知开关，延迟撤销前台通知
    @Volatile private var silentDropAfterUp = false

    // 是否正在显示前台通知
    @Volatile private var fgActive = false
    
    /**
     * These fields are static and volatile, so other components can read liveness, the heartbeat,
     * the tunnel state and the purge outcome without binding to the service. onCreate and
     * onDestroy set and clear alive and instance.
     */
    companion object {
        const val ACTION_DISCONNECT = "com.quavatia.jni.action.DISCONNECT"
        const val ACTION_PURGE = "com.quavatia.jni.action.PURGE_ROUTES"
        const val ACTION_SET_FGS = "com.quavatia.jni.action.SET_FGS"
        private const val CHANNEL_ID = "lordavik_vpn"
        const val EXTRA_MUST_FG = "must_fg"
        private const val INSTANCE_DEFAULT = "lordavik"
        // 承载网络变化后的消抖时长
        private const val NET_SETTLE_MS = 3000L
        private const val NOTIF_ID = 1001
        // 自愈节流窗口（毫秒）
        private const val REINIT_MIN_GAP_MS = 8000L
        private const val TAG = "QuavaTiaVpnService"

        // 对端掉线阶梯：第 N 轮重建前需等待的掉线时长（45s→2m→5m→10m），用尽后暂停自动重连
        private val PEER_LOSS_STEPS = longArrayOf(45_000L, 120_000L, 300_000L, 600_000L)

        // 服务是否存活
        @JvmStatic @Volatile var alive = false
        // 服务心跳时刻
        @JvmStatic @Volatile var lastBeat = 0L

        // 当前运行中的服务实例
        @JvmStatic @Volatile var instance: QuavaTiaVpnService? = null

        // 上次清理路由表请求的时刻与结果
        @JvmStatic @Volatile var purgeAt = 0L
        @JvmStatic @Volatile var purgeResult = ""

        // 是否正在建立/重建隧道
        @JvmStatic @Volatile var starting = false

        // TUN 接口是否已建立
        @JvmStatic @Volatile var tunReady = false
    }

    /**
     * The service may be recreated by the system with no start intent. This method records the
     * start time that markNetChanged uses for its 5 s startup grace and puts the service in the
     * foreground when the switch is on. It then arms a one-shot 1.2 s check that re-triggers a
     * start through KeepAlive if no tunnel exists and nothing is starting by then.
     */
    override fun onCreate() {
        super.onCreate()
        serviceDestroyed = false
        serviceStartedAt = SystemClock.elapsedRealtime()
        alive = true
        instance = this
        lastBeat = serviceStartedAt
        Log.d(TAG, "VPN Service created")
        if (KeepAlive.fgsOn(this)) startForegroundSafe()
        // 服务被系统重建但 onStartCommand 未投递时：1.2s 后若仍无隧道且未在启动，主动补一次恢复
        if (KeepAlive.wantOn(this) && KeepAlive.hasSession(this)) {
            mainHandler.postDelayed({
                if (!serviceDestroyed && !tunReady && !starting) {
                    Log.i(TAG, "服务被重建但无隧道（onStartCommand 未投递），主动补一次恢复")
                    KeepAlive.startService(this, "服务重建自举", false)
                }
            }, 1200L)
        }
    }

    /**
     * Builds the tunnel notification. Tapping it opens the launch intent when one exists. The "断开"
     * action sends a broadcast to KeepAliveReceiver instead of calling this service directly.
     * Request codes 1 and 2 keep the two PendingIntents distinct.
     */
    private fun buildNotification(text: String): Notification {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT lets each rebuilt notification refresh the existing intents.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openApp = LordaVik.launchIntent(this)?.let {
            PendingIntent.getActivity(this, 1, it, flags)
        }
        val disconnect = PendingIntent.getBroadcast(this, 2,
            Intent(this, KeepAliveReceiver::class.java).setAction("com.lordavik.sdk.action.DISCONNECT"), flags)
        b.setContentTitle(LordaVik.notifyTitle(this))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .addAction(0, "断开", disconnect)
        if (openApp != null) b.setContentIntent(openApp)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_LOW)
        return b.build()
    }

    /**
     * Creates the low-importance channel on Android O and later, then enters the foreground. On
     * Android Q and later it declares the data-sync service type. Any failure is only logged, so
     * callers never need their own guard.
     */
    private fun startForegroundSafe() {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, LordaVik.notifyTitle(this), NotificationManager.IMPORTANCE_LOW)
                )
            }
            val notification = buildNotification("VPN 隧道运行中")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                @Suppress("DEPRECATION") startForeground(NOTIF_ID, notification)
            }
            Log.d(TAG, "startForeground OK")
            // fgActive is set only after startForeground returns. Until then updateNotification
            // stays a no-op, so no stray notification is posted while the service is not in the
            // foreground.
            fgActive = true
        } catch (e: Throwable) {
            // 前台服务可能被系统拒绝；吞掉异常，不影响建隧道
            Log.e(TAG, "startForeground 失败（不影响建隧道）", e)
        }
    }

    /**
     * Replaces the text of the foreground notification under the same id. It is skipped entirely
     * when the service is not in the foreground, which keeps status updates from resurrecting a
     * dropped notification.
     */
    private fun updateNotification(text: String) {
        if (!fgActive) return
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(text))
        } catch (e: Throwable) {
            Log.d(TAG, "更新通知失败（忽略）", e)
        }
    }

    /**
     * 按前台通知开关切换前台模式：force 或开关开 → 显示前台通知；否则撤销（隧道继续运行）。
     */
    private fun applyForegroundMode(force: Boolean) {
        if (force || KeepAlive.fgsOn(this)) startForegroundSafe()
        else dropForeground()
    }

    /**
     * Removes the notification and leaves the foreground state while the tunnel and the watchdog
     * keep running. fgActive goes false, so later status updates stay silent.
     */
    private fun dropForeground() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
            fgActive = false
            Log.i(TAG, "免通知模式：已撤销前台通知（隧道继续运行）")
        } catch (e: Throwable) {
            Log.d(TAG, "撤销前台通知失败（忽略）", e)
        }
    }

    /**
     * Every path returns START_STICKY except disconnect and missing parameters. Those two return
     * START_NOT_STICKY so the system does not restart a service that was meant to stop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A purge is treated as a wish to stay connected: it clears the disconnecting flag and
            // sets want_on. The address and config fall back from the intent extra, to the applied
            // value, to the persisted preference, and empty extras count as missing.
            ACTION_PURGE -> {
                lastBeat = SystemClock.elapsedRealtime()
                disconnecting = false
                KeepAlive.setWantOn(this, true)
                val p = KeepAlive.prefs(this)
                // 清理路由：按最新 IP 重建实例；extra 缺失时回落到已应用值或持久化值
                val ip = intent?.getStringExtra("ipv4_address")?.takeIf { it.isNotEmpty() }
                    ?: appliedIpv4 ?: p.getString("vpn_ipv4", null)
                val cfg = intent?.getStringExtra("vpn_config")?.takeIf { it.isNotEmpty() }
                    ?: appliedConfig ?: p.getString("vpn_config", null)
                purgeAt = SystemClock.elapsedRealtime()
                if (ip.isNullOrEmpty() || cfg.isNullOrEmpty()) {
                    purgeResult = "缺少地址或配置（ip=${ip ?: "null"}）"
                    Log.w(TAG, "清理路由失败：$purgeResult")
                } else {
                    Log.i(TAG, "清理路由表：重建实例（ip=$ip），丢弃已下线/旧 IP 的对端记录")
                    purgeResult = "正在重建"
                    // rebuildInPlace itself refuses to overlap with another rebuild.
                    thread { rebuildInPlace(ip, cfg) }
                }
                return START_STICKY
            }
            ACTION_DISCONNECT -> {
                // 用户主动断开：清掉保活意图与会话，停止核心与隧道
                Log.i(TAG, "收到断开指令：清掉保活意图并停止隧道")
                // Setting disconnecting first makes reinitCore and the watchdog skip self-healing
                // while the core and the interface are torn down. want_on is cleared so onDestroy
                // schedules no restart.
                disconnecting = true
                KeepAlive.setWantOn(this, false)
                KeepAlive.cancel(this)
                KeepAlive.clearSession(this)
                try { QuavaTiaJNI.stopAllInstances() } catch (_: Throwable) {}
                cleanup()
                stopSelf()
                return START_NOT_STICKY
            }
            // Reapplies the foreground switch without force. The tunnel is untouched either way.
            ACTION_SET_FGS -> { applyForegroundMode(false); return START_STICKY }
        }

        // 任何启动投递都视为保活确认：记录心跳、置 want_on 并续排下一次保活调度
        lastBeat = SystemClock.elapsedRealtime()
        disconnecting = false
        KeepAlive.setWantOn(this, true)
        KeepAlive.schedule(this)

        // A caller that sets EXTRA_MUST_FG gets an immediate foreground notification. If the
        // switch is off, silentDropAfterUp asks setupVpnInterface to drop the notification again
        // once the tunnel is up.
        if (intent != null && intent.getBooleanExtra(EXTRA_MUST_FG, false)) {
            startForegroundSafe()
            silentDropAfterUp = !KeepAlive.fgsOn(this)
        }

        // extra 缺失时回落到持久化参数
        val p = KeepAlive.prefs(this)
        val extraIp = intent?.getStringExtra("ipv4_address")
        val ipv4Address = extraIp ?: p.getString("vpn_ipv4", null)
        val extraInstance = intent?.getStringExtra("instance_name")
        val instanceName = extraInstance ?: p.getString("vpn_instance", INSTANCE_DEFAULT)
        val extraConfig = intent?.getStringExtra("vpn_config")
        val vpnConfig = extraConfig ?: p.getString("vpn_config", null)
        // Reattach is honoured only when the tunnel is already running with the same address and
        // config. On a fresh start the fd is attached anyway.
        val reattach = intent?.getBooleanExtra("reattach", false) ?: false

        // The instance name defaults to INSTANCE_DEFAULT, so in practice only a missing address
        // from both the intent and the preferences ends the service here.
        if (ipv4Address == null || instanceName == null) {
            Log.e(TAG, "缺少必要参数且无历史配置，无法恢复: ipv4=$ipv4Address, instance=$instanceName")
            stopSelf()
            return START_NOT_STICKY
        }
        this.instanceName = instanceName

        if (isRunning && this.vpnInterface != null) {
            val ipChanged = ipv4Address != appliedIpv4
            // 仅当带了非空配置且与已应用的不同时才算配置变更
            val configChanged = !vpnConfig.isNullOrEmpty() && vpnConfig != appliedConfig
            if (ipChanged || configChanged) {
                Log.i(TAG, "配置变更 → 原地重建隧道（$appliedIpv4 → $ipv4Address）")
                thread { rebuildInPlace(ipv4Address, vpnConfig) }
            } else if (reattach) {
                // 核心已重建：把现有 TUN fd 重新挂给新核心
                Log.i(TAG, "服务在跑、核心已重建 → 重新挂接 TUN")
                thread { attachTun(true) }
            } else {
                Log.i(TAG, "VPN 已在运行，忽略重复启动请求（保持现状，不重连）")
            }
            return START_STICKY
        }

        // A repeat of the fresh start or rebuild still running would launch the core again and
        // leave the first interface open; the one running already brings this tunnel up.
        if (starting && ipv4Address == vpnIpv4 && vpnConfig == this.vpnConfig) {
            Log.i(TAG, "VPN 正在按相同参数启动，忽略重复启动请求")
            return START_STICKY
        }
        starting = true
        vpnIpv4 = ipv4Address
        this.vpnConfig = vpnConfig

        Log.i(TAG, "启动 VPN Service - IPv4: $ipv4Address, Instance: $instanceName, 恢复模式=${intent == null}")

        // Clears any error text left by an earlier attempt before the new start reports its own
        // result.
        LordaVikCore.setTunErrorDetail("")

        // startFresh blocks for core start-up and the fd attach, so it runs off the main thread.
        thread {
            startFresh(ipv4Address, instanceName, vpnConfig)
        }
        return START_STICKY
    }

    /**
     * 全新拉起：核心未运行时按配置重建核心，再建接口，最后启动看门狗。
     */
    private fun startFresh(ipv4Address: String, instanceName: String, config: String?) {
        // starting stays true for the whole attempt, which stops onCreate's bootstrap from firing
        // a second start. Every failure writes -4 through setTunResult and stops the service.
        starting = true
        try {
            vpnConfig = config
            vpnIpv4 = ipv4Address

            if (!LordaVikCore.isInstanceRunning(instanceName)) {
                if (config.isNullOrEmpty()) {
                    LordaVikCore.setTunErrorDetail("无持久化配置，无法重建 QuavaTia 实例")
                    Log.e(TAG, "无持久化配置，放弃重建")
                    LordaVikCore.setTunResult(-4)
                    stopSelf()
                    return
                }
                Log.i(TAG, "核心实例未运行，按持久化配置重建")
                // All instances are stopped before the core is launched, so only the instance from
                // this config is running.
                QuavaTiaJNI.stopAllInstances()
                val rc = QuavaTiaJNI.runNetworkInstance(config)
                if (rc != 0) {
                    // 取不到具体错误时显示返回码
                    val err = QuavaTiaJNI.getLastError() ?: rc
                    LordaVikCore.setTunErrorDetail("重建实例失败: $err")
                    LordaVikCore.setTunResult(-4)
                    Log.e(TAG, "重建 QuavaTia 实例失败 r=$rc")
                    stopSelf()
                    return
                }
                // 等核心初始化（最多 ~8s）
                var waited = 0
                // The loop polls at most 16 times at 500 ms, which is about 8 s. If the core is
                // still not reported running, the method goes on to build the interface anyway and
                // lets attachTun retry. An interrupt ends the wait early.
                while (waited < 16 && !LordaVikCore.isInstanceRunning(instanceName)) {
                    try { Thread.sleep(500) } catch (_: InterruptedException) { break }
                    waited++
                }
            }

            // The watchdog starts only after the interface attempt. ensureWatchLoop is idempotent,
            // so repeated fresh starts never spawn a second loop.
            setupVpnInterface(ipv4Address)
            ensureWatchLoop()
        } catch (e: Throwable) {
            LordaVikCore.setTunErrorDetail("${e.javaClass.simpleName}: ${e.message}")
            Log.e(TAG, "VPN 设置失败(外层)", e)
            LordaVikCore.setTunResult(-4)
            stopSelf()
        } finally {
            // The finally block clears starting on every return path, including the early stopSelf
            // returns.
            starting = false
        }
    }

    /**
     * 清理路由表：用指定 IP + 配置在后台线程原地重建核心与接口，丢弃已下线/旧 IP 的对端记录。
     */
    fun requestPurge(ipv4Address: String, config: String?) {
        // Does the same as the ACTION_PURGE intent but with the caller's values and no fallback.
        // An empty address or config only records the failure in purgeResult.
        lastBeat = SystemClock.elapsedRealtime()
        disconnecting = false
        KeepAlive.setWantOn(this, true)
        purgeAt = SystemClock.elapsedRealtime()
        if (ipv4Address.isEmpty() || config.isNullOrEmpty()) {
            purgeResult = "缺少地址或配置"
            Log.w(TAG, "清理路由失败：$purgeResult")
            return
        }
        purgeResult = "正在重建"
        Log.i(TAG, "清理路由表（直接调用）：重建实例 ip=$ipv4Address")
        thread { rebuildInPlace(ipv4Address, config) }
    }

    // 重建进行中（防重入，同时暂停看门狗自愈）
    @Volatile private var healSuppressed = false
    // 正在主动断开：抑制自愈
    @Volatile private var disconnecting = false

    /**
     * 原地重建：关闭旧接口、停止全部核心实例，按新地址与配置重建核心和 TUN 接口。
     */
    private fun rebuildInPlace(ipv4Address: String, config: String?) {
        // healSuppressed is the re-entry guard and also pauses the watchdog's self-healing. The
        // check and the set are one step under the service's lock.
        synchronized(this) {
            if (healSuppressed) {
                Log.i(TAG, "已有重建在进行，忽略重复请求")
                return
            }
            healSuppressed = true
        }
        starting = true
        try {
            Log.i(TAG, "原地重建隧道：新 IPv4=$ipv4Address")
            updateNotification("正在重建隧道…")
            // The tunnel state is torn down before the core is stopped. The watchdog then skips
            // its rounds because isRunning is false and vpnInterface is null, and a start arriving
            // now takes the fresh-start path unless it repeats this rebuild's address and config.
            isRunning = false
            tunReady = false
            try { vpnInterface?.close() } catch (_: Throwable) {}
            vpnInterface = null
            appliedIpv4 = null
            appliedConfig = null

            QuavaTiaJNI.stopAllInstances()

            vpnConfig = config
            vpnIpv4 = ipv4Address
            val instance = instanceName ?: INSTANCE_DEFAULT

            // With no config there is nothing to relaunch, so the service stops. The finally block
            // still resets the flags and throttle.
            if (config.isNullOrEmpty()) { Log.e(TAG, "无配置，无法按新地址重建"); stopSelf(); return }
            // 首次失败等待 1.2s 再试一次
            var r = QuavaTiaJNI.runNetworkInstance(config)
            if (r != 0) { Thread.sleep(1200); r = QuavaTiaJNI.runNetworkInstance(config) }
            if (r != 0) {
                Log.e(TAG, "原地重建失败 r=$r err=${QuavaTiaJNI.getLastError()}")
                updateNotification("重建失败，请手动重连")
                stopSelf(); return
            }
            // 等核心初始化（最多 ~10s）
            var waited = 0
            // Polls up to 20 times at 500 ms, about 10 s, then builds the interface whether or not
            // the core reports running.
            while (waited < 20 && !LordaVikCore.isInstanceRunning(instance)) { Thread.sleep(500); waited++ }

            setupVpnInterface(ipv4Address)
        } catch (e: Throwable) {
            Log.e(TAG, "原地重建异常", e)
            LordaVikCore.setTunResult(-4)
        } finally {
            // The finally block runs after success, failure and exceptions. It reopens
            // self-healing and drops any pending network change. It ignores network callbacks for
            // 6 s and restarts the 8 s reinit throttle, so the rebuild's own network churn does
            // not trigger another heal. purgeResult is updated only when a purge started this
            // rebuild.
            healSuppressed = false
            starting = false
            netDirty = false
            ignoreNetUntil = SystemClock.elapsedRealtime() + 6000L // 重建引发的网络回调在期内忽略
            lastReinitAt = SystemClock.elapsedRealtime()           // 重置节流窗口，防紧接着再自愈一次
            if (purgeResult == "正在重建") purgeResult = if (tunReady) "已重建" else "重建未完成"
        }
    }

    /**
     * 任务被划走：保持隧道运行，置 want_on 并在 2s 后安排一次保活自检。
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the task leaves the tunnel up. want_on stays set, and a KeepAlive check is
        // scheduled 2 s later in case the process goes away.
        Log.i(TAG, "任务被移除，保持 VPN 隧道运行（2s 后自检兜底）")
        KeepAlive.setWantOn(this, true)
        KeepAlive.schedule(this, 2000L)
        super.onTaskRemoved(rootIntent)
    }

    override fun onRevoke() {
        // VPN 授权被回收：取消保活意图并停止隧道
        Log.w(TAG, "VPN 授权被回收，停止隧道并取消保活")
        // Revocation clears want_on, so onDestroy schedules no restart. Unlike ACTION_DISCONNECT,
        // it leaves the session and the core instances alone.
        KeepAlive.setWantOn(this, false)
        KeepAlive.cancel(this)
        cleanup()
        stopSelf()
        super.onRevoke()
    }
    
    /**
     * 设置 VPN 接口
     */
    private fun setupVpnInterface(ipv4Address: String) {
        // The -5 result marks the interface as being created, and every outcome overwrites it. Any
        // exception, including a bad prefix in the address string, becomes -4 with the exception
        // text as detail.
        LordaVikCore.setTunResult(-5)   // 接口创建中
        LordaVikCore.setTunErrorDetail("")
        try {
            val (address, prefixLength) = parseIpv4Address(ipv4Address)

            // 网络地址：按前缀长度清零主机位，例如 192.168.7.9/16 → 192.168.0.0
            val bits = address.split('.').fold(0L) { acc, p -> (acc shl 8) or p.toLong() } and
                (0xFFFFFFFFL shl (32 - prefixLength))
            val networkAddress = LordaVikCore.intToIpv4(bits.toInt())

            val builder = Builder()
                .setSession(LordaVik.sessionName(this))
                .setMtu(1400)
                .addAddress(address, prefixLength)

            try {
                builder.addDnsServer("223.5.5.5")
            } catch (e: Exception) {
                Log.w(TAG, "addDnsServer 223.5.5.5 失败（跳过）", e)
            }

            try {
                builder.addDnsServer("114.114.114.114")
            } catch (e: Exception) {
                Log.w(TAG, "addDnsServer 114.114.114.114 失败（跳过）", e)
            }

            // 添加虚拟网络路由
            try {
                builder.addRoute(networkAddress, prefixLength)
                Log.d(TAG, "addRoute: $networkAddress/$prefixLength")
            } catch (e: Exception) {
                Log.w(TAG, "addRoute 失败: $networkAddress/$prefixLength（跳过）", e)
            }
            // establish() returns null when the app holds no VPN consent. That case reports -3 and
            // leaves isRunning false, so the watchdog stays idle.
            vpnInterface = builder.establish()

            if (vpnInterface == null) {
                Log.e(TAG, "创建 VPN 接口失败 (establish=null，多为系统 VPN 授权未通过或已有其他 VPN 占用)")
                LordaVikCore.setTunResult(-3)
                return
            }

            Log.i(TAG, "VPN 接口创建成功")
            // State is committed before the attach: the applied values feed the change check in
            // onStartCommand. The 6 s ignore window and the fresh carrier fingerprint stop the new
            // interface's own callbacks from triggering a heal. Resetting lastPeerSeenAt and
            // peerProbeAt restarts peer-loss timing from now.
            isRunning = true
            tunReady = true
            appliedIpv4 = ipv4Address
            appliedConfig = vpnConfig
            // 接口建立引发的网络回调在 6s 内忽略
            ignoreNetUntil = SystemClock.elapsedRealtime() + 6000L
            netDirty = false
            carrierSig = underlyingSig()
            lastPeerSeenAt = SystemClock.elapsedRealtime()
            peerProbeAt = 0L

            // The forced attach can block this thread for up to about 30 s of retries.
            // Registration of the network callback waits until it finishes.
            attachTun(true)
            registerNetworkWatch()
            lastBeat = SystemClock.elapsedRealtime()

            updateNotification("VPN 隧道运行中")
            // The flag is consumed once. The drop runs 8 s later on the main thread and rechecks
            // the switch, so turning the switch on in the meantime keeps the notification.
            if (silentDropAfterUp) {
                silentDropAfterUp = false
                // 8s 后若前台通知开关仍关闭，撤销前台通知
                mainHandler.postDelayed({ if (!KeepAlive.fgsOn(this)) dropForeground() }, 8000L)
            }
        } catch (e: Throwable) {
            LordaVikCore.setTunErrorDetail("${e.javaClass.simpleName}: ${e.message}")
            Log.e(TAG, "VPN 接口设置过程中发生错误", e)
            LordaVikCore.setTunResult(-4)
        }
    }

    // 串行化 TUN 挂接
    private val attachLock = Object()

    /**
     * 把 TUN fd 交给核心接管：
     *  - force=true：无条件挂接
     *  - force=false：核心 TUN 状态已为 0 时直接返回 true
     * 失败时每秒重试，最多 30 次。返回是否挂接成功。
     */
    private fun attachTun(force: Boolean): Boolean {
        // attachLock serialises callers from setupVpnInterface, reinitCore and the reattach
        // thread, so two threads never hand the fd to the core at once. Returns false at once when
        // there is no instance name or no interface.
        synchronized(attachLock) {
        val instance = instanceName ?: return false
        val pfd = vpnInterface ?: return false
        if (!force) {
            // With force false, a stored result of 0 is taken as "already attached", and no JNI
            // call is made.
            if (LordaVikCore.getTunResult() == 0) return true
        }
        val fd = try {
            pfd.fd
        } catch (e: Throwable) {
            Log.e(TAG, "取 TUN fd 失败", e); return false
        }
        var ok = false
        var i = 1
        // Up to 30 attempts one second apart. Each result, including -1 for a thrown exception, is
        // published through setTunResult, so observers see the latest attempt. An interrupt during
        // the sleep ends the retries with a false result.
        while (i < 31) {
            val r = try { QuavaTiaJNI.setTunFd(instance, fd) } catch (e: Throwable) { Log.e(TAG, "setTunFd 抛异常 attempt=$i", e); LordaVikCore.setTunErrorDetail("setTunFd: ${e.javaClass.simpleName}: ${e.message}"); -1 }
            LordaVikCore.setTunResult(r)
            if (r == 0) {
                ok = true; Log.i(TAG, "TUN 文件描述符挂接成功: fd=$fd, attempt=$i"); break
            }
            val err = try { QuavaTiaJNI.getLastError() } catch (_: Throwable) { null }
            Log.w(TAG, "TUN 挂接失败 attempt=$i result=$r err=$err, 1s 后重试")
            try { Thread.sleep(1000) } catch (e: InterruptedException) { break }
            i++
        }
        if (!ok) Log.e(TAG, "TUN 文件描述符最终挂接失败 (核心未就绪或实例名不匹配)")
        return ok
        }
    }

    /** 注册底层（非 VPN）网络变化监听，变化时比较承载指纹。 */
    private fun registerNetworkWatch() {
        // Only one callback is kept. A second call while one is registered does nothing until
        // unregisterNetworkWatch clears it.
        if (netCallback != null) return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // VPN 自身的网络事件不参与判定
                    if (isVpnNetwork(network)) return
                    checkCarrierChange("底层网络接入")
                }
                override fun onLost(network: Network) {
                    if (isVpnNetwork(network)) return
                    checkCarrierChange("底层网络断开")
                }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    if (isVpnNetwork(network)) return
                    checkCarrierChange("底层能力刷新")
                }
            }
            // The request matches every network with internet capability. Events from the VPN's
            // own network are dropped in the callbacks, and all real decisions go through the
            // fingerprint comparison in checkCarrierChange.
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // 监听前先记录当前承载，之后只在变化时自愈
            carrierSig = underlyingSig()
            // The baseline fingerprint is taken before registering, so the first callback for the
            // already-present network compares equal and is ignored.
            cm.registerNetworkCallback(req, cb)
            netCallback = cb
            netDirty = false
            netChangedAt = SystemClock.elapsedRealtime()
            Log.i(TAG, "已注册底层网络监听，当前承载=${if (carrierSig.isEmpty()) "无网络" else carrierSig}")
        } catch (e: Throwable) {
            // 注册失败时仍有看门狗的承载指纹轮询
            Log.w(TAG, "注册网络监听失败（自愈降级为承载指纹轮询）", e)
        }
    }

    /** 是否 VPN 自身网络 */
    private fun isVpnNetwork(network: Network): Boolean = try {
        // Any failure to read the capabilities counts as "not VPN", so such an event still reaches
        // the fingerprint check.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    } catch (_: Throwable) { false }

    /**
     * 当前底层承载网络的指纹："传输类型/接口名/地址列表"。
     * 在有 INTERNET 能力、有地址的非 VPN 网络中按评分选最优：WiFi 30 > 蜂窝 20 > 有线 10 > 蓝牙 5 > 其它 1，
     * 已验证的再加 50。无可用网络时返回 ""。
     */
    private fun underlyingSig(): String {
        // Candidates with no usable address are skipped. For example, a validated Wi-Fi network
        // scores 80 and a validated cellular one 70, so Wi-Fi wins. An unvalidated Wi-Fi network
        // at 30 loses to validated cellular at 70. Addresses are sorted and joined with "|", so
        // the same address set in a different order gives the same fingerprint.
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var best: Triple<NetworkCapabilities, LinkProperties?, String>? = null
            var bestScore = -1
            for (n in cm.allNetworks) {
                val nc = cm.getNetworkCapabilities(n) ?: continue
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                val lp = cm.getLinkProperties(n)
                val addrs = lp?.linkAddresses?.mapNotNull { it.address?.hostAddress }?.filter { it.isNotEmpty() }?.sorted()?.joinToString("|") ?: ""
                if (addrs.isEmpty()) continue
                var score = when {
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 10
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> 5
                    else -> 1
                }
                if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) score += 50
                // The comparison is strictly greater, so on a tied score the network listed first
                // by allNetworks wins.
                if (score > bestScore) { bestScore = score; best = Triple(nc, lp, addrs) }
            }
            val (nc, lp, addrs) = best ?: return ""
            val trans = when {
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bt"
                else -> "other"
            }
            val ifName = lp?.interfaceName ?: "-"
            "$trans/$ifName/$addrs"
        } catch (_: Throwable) { "" }
    }

    // 是否有底层（非 VPN）网络
    private fun hasUnderlyingNetwork(): Boolean = underlyingSig().isNotEmpty()

    private fun unregisterNetworkWatch() {
        val cb = netCallback ?: return
        netCallback = null
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
            Log.i(TAG, "已注销默认网络监听")
        } catch (e: Throwable) {
            Log.d(TAG, "注销网络监听失败（忽略）", e)
        }
    }

    /**
     * 比较承载指纹，只在真正变化时处理：断网只更新通知；换网标记待自愈。
     */
    private fun checkCarrierChange(why: String) {
        // Called from the network callback threads and from the watchdog every second tick, so a
        // change is seen even if callbacks never fire. Only a real fingerprint difference does
        // anything. Losing all networks clears any pending heal instead of rebuilding on nothing.
        val old = carrierSig
        val now = underlyingSig()
        if (now == old) return
        carrierSig = now
        val a = if (old.isEmpty()) "无网络" else old
        val b = if (now.isEmpty()) "无网络" else now
        Log.i(TAG, "承载变化：$a → $b（$why）")
        if (now.isEmpty()) {
            // 断网：不重建，等网络恢复后再判定
            netDirty = false
            updateNotification("网络已断开 · 等待恢复")
        } else {
            // 承载变化：由看门狗消抖后自愈
            markNetChanged("$why $a → $b")
        }
    }

    /**
     * Records the change and lets the watchdog act once NET_SETTLE_MS has passed. Repeated changes
     * keep pushing netChangedAt forward, so a burst of switches leads to a single heal.
     */
    private fun markNetChanged(why: String) {
        val now = SystemClock.elapsedRealtime()
        // 启动后 5s 内且有底层网络时，忽略网络事件
        if (now - serviceStartedAt < 5000L && hasUnderlyingNetwork()) {
            Log.d(TAG, "忽略启动期网络事件($why)")
            return
        }
        // 隧道重建期忽略
        if (now < ignoreNetUntil) {
            Log.d(TAG, "忽略隧道重建期网络事件($why)")
            return
        }
        netChangedAt = now
        netDirty = true
        Log.i(TAG, "承载网络变化($why) → 标记待自愈")
        updateNotification("网络已切换 · 正在自动恢复")
    }

    // 在此时刻之前忽略网络变化事件
    @Volatile private var ignoreNetUntil = 0L

    /**
     * 自愈：停止全部核心实例并按配置重建，再强制重挂 TUN fd。带节流；返回是否挂接成功。
     */
    private fun reinitCore(reason: String): Boolean {
        // Runs on the watchdog thread and blocks it, with no interface rebuild. It restarts the
        // core from vpnConfig, waits up to 10 s, then force-attaches the existing fd. Returns
        // false when disconnecting, when there is no config, when it is throttled, or when the
        // launch fails.
        if (disconnecting) {
            Log.i(TAG, "正在断开，跳过自愈($reason)"); return false
        }
        val instance = instanceName ?: INSTANCE_DEFAULT
        val cfg = vpnConfig
        if (cfg.isNullOrEmpty()) { Log.w(TAG, "无持久化配置，无法自愈($reason)"); return false }
        val now = SystemClock.elapsedRealtime()
        // The throttle timestamp is taken before the work starts. For example, a heal at t=20 s
        // blocks any other reinit until t=28 s, even if the first one fails.
        if (now - lastReinitAt < REINIT_MIN_GAP_MS) { Log.i(TAG, "自愈节流：跳过本次($reason)"); return false }
        lastReinitAt = now
        Log.i(TAG, "开始自愈重建核心：$reason")
        updateNotification("正在自动恢复连接…")
        return try {
            QuavaTiaJNI.stopAllInstances()
            // 首次失败等待 1.2s 再试一次
            var r = QuavaTiaJNI.runNetworkInstance(cfg)
            if (r != 0) { Thread.sleep(1200); r = QuavaTiaJNI.runNetworkInstance(cfg) }
            if (r != 0) { Log.e(TAG, "自愈重建失败 r=$r err=${QuavaTiaJNI.getLastError()}"); updateNotification("自动恢复失败，请手动重连"); return false }
            var waited = 0
            while (waited < 20 && !LordaVikCore.isInstanceRunning(instance)) { Thread.sleep(500); waited++ }
            // The new core does not inherit the old fd, so it is attached again unconditionally.
            val ok = attachTun(true) // 强制重挂 fd 给新核心
            // Rebaselines the carrier and peer timers after the heal, so the heal itself counts
            // neither as a carrier change nor as peer downtime.
            carrierSig = underlyingSig(); lastPeerSeenAt = SystemClock.elapsedRealtime(); peerProbeAt = 0L
            Log.i(TAG, "自愈完成 ok=$ok（$reason）")
            updateNotification(if (ok) "VPN 隧道运行中" else "隧道挂接失败，请手动重连")
            ok
        } catch (e: Throwable) { Log.e(TAG, "自愈过程异常($reason)", e); updateNotification("自动恢复异常，请手动重连"); false }
    }

    // 是否曾探测到对端（只有“曾有过、又掉了”才触发重连）
    private var everHadPeer = false
    // 上次探测到对端的时刻、上次探测的时刻
    private var lastPeerSeenAt = 0L
    private var peerProbeAt = 0L
    // 连续触发的重建轮次（阶梯退避用）
    private var peerLossLevel = 0

    /**
     * 对端掉线检测（每 10s 一次）：曾有对端而现在为 0，且掉线时长达到当前阶梯阈值时重建核心。
     */
    private fun checkPeerLoss(now: Long) {
        // Probes at most every 10 s. A positive count resets the whole ladder. A failing peer
        // never seen before never triggers anything. For example, with a peer last seen at t=0, a
        // probe at t≥45 s rebuilds and moves to level 1, and the next rebuild then needs another
        // 120 s of zero peers.
        if (now - peerProbeAt < 10_000L) return
        peerProbeAt = now
        val live = LordaVikCore.livePeerCount()
        if (live > 0) {
            if (!everHadPeer) Log.i(TAG, "检测到对端在线：$live 个")
            everHadPeer = true
            lastPeerSeenAt = now
            peerLossLevel = 0
            return
        }
        // Only an exact 0 counts as loss. Any negative count is skipped without touching the
        // timers.
        if (live != 0) return // 负值不判定
        if (!everHadPeer) return

        // 阶梯用尽时暂停自动重连
        val lvl = peerLossLevel
        // After four rebuilds without a peer, level 4 runs past the table. Auto-reconnect pauses
        // by clearing everHadPeer, and it resumes only once a peer is seen again.
        val threshold = if (lvl < PEER_LOSS_STEPS.size) PEER_LOSS_STEPS[lvl]
                        else { Log.i(TAG, "连续 $lvl 次重建仍无对端，暂停自动重连"); everHadPeer = false; peerLossLevel = 0; return }
        val gap = now - lastPeerSeenAt
        if (gap < threshold) return
        if (now - lastReinitAt < REINIT_MIN_GAP_MS) return

        val netOk = hasUnderlyingNetwork()
        // With no underlying network, the downtime clock restarts instead of spending a ladder
        // step.
        if (!netOk) { Log.i(TAG, "对端为 0 但当前无底层网络，跳过重建"); lastPeerSeenAt = now; return }
        // The level rises before reinitCore runs, so a throttled or failed heal still uses up its
        // step.
        peerLossLevel = lvl + 1
        Log.i(TAG, "对端掉线 ${gap / 1000}s（阈值 ${threshold / 1000}s），重建核心重连")
        lastPeerSeenAt = now
        reinitCore("对端掉线重连")
    }

    /**
     * Written by onCreate and onDestroy and polled by the watchdog. The watchdog re-reads it after
     * each sleep, so it exits within about a second of destruction.
     */
    @Volatile private var serviceDestroyed = false
    private var serviceStartedAt = 0L

    /**
     * 看门狗线程（每秒一轮，服务销毁后退出）：
     *  - 记录心跳，每 30 轮续排一次保活调度
     *  - 每 2 轮检查承载指纹，承载变化消抖后自愈
     *  - 核心未运行时自愈；运行中则检测对端掉线
     *  - 每 30 轮输出一次状态日志
     */
    private fun ensureWatchLoop() {
        // Only one watchdog thread is kept alive. The KeepAlive reschedule every 30 ticks runs
        // even while rebuilding or disconnected. The skip checks below stop the carrier, core and
        // peer handling, and also the status log, whenever no tunnel is up.
        if (watchThread?.isAlive == true) return
        watchThread = thread(name = "et-watchdog") {
            var tick = 0
            while (!serviceDestroyed) {
                try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
                if (serviceDestroyed) break
                tick++; lastBeat = SystemClock.elapsedRealtime()
                if (tick % 30 == 0) KeepAlive.schedule(this)
                // While a rebuild runs, this round skips healing, so the watchdog never stops the
                // core under rebuildInPlace.
                if (healSuppressed) continue   // 重建进行中，暂停自愈
                if (disconnecting || !isRunning || vpnInterface == null) continue
                val now = SystemClock.elapsedRealtime()
                if (tick % 2 == 0) checkCarrierChange("轮询")
                // 承载变化消抖后自愈
                if (netDirty && now - netChangedAt >= NET_SETTLE_MS) {
                    netDirty = false
                    if (hasUnderlyingNetwork()) reinitCore("网络切换")
                    else Log.i(TAG, "当前无底层网络，等待恢复后再自愈")
                }
                val instance = instanceName ?: INSTANCE_DEFAULT
                // A missing core triggers a heal only when an underlying network exists. Peer
                // checks run only while the core reports running.
                if (!LordaVikCore.isInstanceRunning(instance)) {
                    if (hasUnderlyingNetwork()) reinitCore("核心未运行")
                } else {
                    checkPeerLoss(now)
                }
                if (tick % 30 == 0) {
                    val running = LordaVikCore.isInstanceRunning(instance)
                    val tun = LordaVikCore.getTunResult()
                    Log.d(TAG, "看门狗 tick=$tick instanceRunning=$running tun=$tun dirty=$netDirty addr=$appliedIpv4 carrier=${carrierSig.ifEmpty { "无" }} peerLoss=$peerLossLevel peers=${LordaVikCore.livePeerCount()}")
                }
            }
            Log.i(TAG, "看门狗退出（服务结束）")
        }
    }
    
    /**
     * Text after "/" must parse as an integer, or toInt throws. The caller catches that and
     * reports -4. An address without a slash gets prefix 24.
     */
    private fun parseIpv4Address(ipv4Address: String): Pair<String, Int> {
        return if (ipv4Address.contains("/")) {
            val parts = ipv4Address.split("/")
            Pair(parts[0], parts[1].toInt())
        } else {
            Pair(ipv4Address, 24) // 默认 /24
        }
    }
    
    /**
     * Releases the interface and the network callback and marks the tunnel down. Core instances
     * are left running here, and the disconnect path stops them itself.
     */
    private fun cleanup() {
        isRunning = false
        tunReady = false
        unregisterNetworkWatch()
        
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            // Ignore
        }
        vpnInterface = null

        Log.i(TAG, "VPN 接口已清理")
    }
    
    /**
     * serviceDestroyed ends the watchdog loop and the onCreate bootstrap check. cleanup releases
     * the interface. If want_on is still set, as after a system kill or a task removal, KeepAlive
     * is asked to restart the service after 3 s.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceDestroyed = true   // 通知看门狗退出
        alive = false
        instance = null
        Log.d(TAG, "VPN Service destroyed")
        cleanup()
        // 仍需保持连接时，3s 后安排保活拉起
        if (KeepAlive.wantOn(this)) {
            KeepAlive.schedule(this, 3000L)
        }
    }
}
