/*
 * Keeps the VPN connection alive from the client by storing the user's wish to stay connected,
 * plus the session needed to restart, in one private SharedPreferences file. saveSession must run
 * before ensureRunning can restart anything, because restarting needs a stored config and IPv4. A
 * self-repeating wake-up alarm reaches KeepAliveReceiver, which calls schedule again and then
 * ensureRunning. ensureRunning reads the service's static alive, lastBeat, tunReady and starting
 * fields, and when a restart is needed startService rebuilds the service Intent from the stored
 * session.
 */
package com.lordavik.sdk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.quavatia.jni.QuavaTiaVpnService

/**
 * SDK 内置保活，完全在客户端侧完成。
 *
 *  - 本地 AlarmManager 周期自检，命中死亡态则拉起服务；
 *  - 开机/升级后恢复连接，并延后再兜底拉起一次。
 *
 * 意图持久化在 SharedPreferences（want_on/session/FGS 开关）。
 */
object KeepAlive {

    const val PREFS = "lordavik_sdk"
    const val ACTION_TICK = "com.lordavik.sdk.action.KEEPALIVE_TICK"
    const val ACTION_DISCONNECT = "com.lordavik.sdk.action.DISCONNECT"
    const val ACTION_BOOT_RESTORE = "com.lordavik.sdk.action.BOOT_RESTORE"

    private const val TAG = "OneKeyKeepAlive"
    private const val TICK_MS = 30_000L          // 守护自检周期
    private const val BEAT_TIMEOUT_MS = 15_000L  // 心跳超时判定死亡
    private const val REQ_TICK = 19201           // 闹钟 PendingIntent 的 request code
    private const val REQ_BOOT = 19202           // 开机兜底闹钟 request code

    // ---- 意图/会话 ----
    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 用户是否希望保持接入。 */
    fun wantOn(ctx: Context): Boolean = prefs(ctx).getBoolean("want_on", false)
    fun setWantOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("want_on", on).apply()

    /** 前台服务开关（默认开）。 */
    fun fgsOn(ctx: Context): Boolean = prefs(ctx).getBoolean("fgs_on", true)
    fun setFgsOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("fgs_on", on).apply()

    /** 持久化组网身份并置 want_on，供保活与开机/杀进程后恢复。 */
    fun saveSession(ctx: Context, config: String, ipv4: String, instance: String) {
        // want_on is set in the same edit, so saving a session also enables the alarms and
        // restarts.
        prefs(ctx).edit().putString("vpn_config", config).putString("vpn_ipv4", ipv4)
            .putString("vpn_instance", instance).putBoolean("want_on", true).apply()
    }

    /** 清除持久化的组网会话。 */
    fun clearSession(ctx: Context) {
        // want_on is left as is; with the session gone, hasSession turns false and ensureRunning
        // stops before starting anything.
        prefs(ctx).edit().remove("vpn_config").remove("vpn_ipv4").remove("vpn_instance").apply()
    }

    fun hasSession(ctx: Context): Boolean {
        val p = prefs(ctx)
        return !p.getString("vpn_config", null).isNullOrEmpty() &&
            !p.getString("vpn_ipv4", null).isNullOrEmpty()
    }

    // ---- 闹钟自检 ----
    private fun broadcast(ctx: Context, action: String, req: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, req, Intent(ctx, KeepAliveReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** 排定 [delayMs] 后的自检；delayMs≤0 时用默认周期。需 wantOn。 */
    fun schedule(ctx: Context, delayMs: Long = -1L) {
        if (!wantOn(ctx)) return
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Example: delayMs = -1 gives elapsedRealtime() + 30000, and delayMs = 5000 gives
        // elapsedRealtime() + 5000. Elapsed time keeps counting in deep sleep and ignores
        // wall-clock changes.
        val trigger = SystemClock.elapsedRealtime() + if (delayMs > 0) delayMs else TICK_MS
        // The same action and request code yield an equal PendingIntent, so each call replaces the
        // pending tick instead of adding one, and cancel can match it.
        val pi = broadcast(ctx, ACTION_TICK, REQ_TICK)
        try {
            // From API 31, exact alarms need a special permission and setExactAndAllowWhileIdle
            // throws without it, so an inexact alarm is used and the tick may fire late.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "安排自检闹钟失败", t)
        }
    }

    /** 排定一次"开机/升级后的兜底恢复"。 */
    fun scheduleBootRestore(ctx: Context, delayMs: Long = 20_000L) {
        if (!wantOn(ctx)) return
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Its own action and request code let it coexist with the periodic tick.
        val pi = broadcast(ctx, ACTION_BOOT_RESTORE, REQ_BOOT)
        val trigger = SystemClock.elapsedRealtime() + delayMs
        try {
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "安排开机兜底失败", t)
        }
    }

    fun cancel(ctx: Context) {
        // Rebuilds equal PendingIntents to cancel both alarms; want_on is not cleared, so a later
        // schedule call can restart the loop.
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        try {
            am.cancel(broadcast(ctx, ACTION_TICK, REQ_TICK))
            am.cancel(broadcast(ctx, ACTION_BOOT_RESTORE, REQ_BOOT))
        } catch (_: Throwable) {}
    }

    // ---- 客户端自愈 ----
    fun serviceAlive(): Boolean =
        QuavaTiaVpnService.alive &&
            SystemClock.elapsedRealtime() - QuavaTiaVpnService.lastBeat < BEAT_TIMEOUT_MS

    /**
     * 确保接入运行。需 wantOn：无持久会话→跳过，不拉起；
     *  服务存活且隧道就绪（或正在启动）→放行；隧道僵尸（alive 但 tunReady=false、
     *  不在 starting）或服务死亡→重拉；未授权→跳过。
     */
    fun ensureRunning(ctx: Context, reason: String): Boolean {
        if (!wantOn(ctx)) return false
        if (!hasSession(ctx)) {
            Log.i(TAG, "无持久化组网配置，跳过恢复($reason)")
            return false
        }
        // Example: with alive set and lastBeat 10 s ago serviceAlive passes; at 16 s it fails, and
        // the service is handled as dead.
        if (serviceAlive()) {
            // 服务"存活"但隧道实际已死（僵尸态：alive=true 但 tunReady=false 且不在 starting）：重拉
            if (QuavaTiaVpnService.tunReady || QuavaTiaVpnService.starting) return true
            Log.i(TAG, "服务存活但隧道未就绪（僵尸态），重新拉起($reason)")
            return startService(ctx, reason, false)
        }
        val prepare = try {
            VpnService.prepare(ctx)
        } catch (_: Throwable) {
            null
        }
        // A non-null Intent means consent is missing; the dialog needs a foreground activity, so
        // no restart is tried here.
        if (prepare != null) {
            Log.i(TAG, "VPN 尚未授权，等用户在 App 内授权($reason)")
            return false
        }
        return startService(ctx, reason, false)
    }

    /** 后台拉起服务（优先 startService，被拒降级前台服务）。 */
    fun startService(ctx: Context, reason: String, mustFg: Boolean): Boolean {
        // Rereads the stored session itself, so any caller is checked for a missing config or
        // IPv4.
        val p = prefs(ctx)
        val ip = p.getString("vpn_ipv4", null)
        val cfg = p.getString("vpn_config", null)
        if (ip.isNullOrEmpty() || cfg.isNullOrEmpty()) {
            Log.w(TAG, "配置缺失，无法拉起服务($reason)")
            return false
        }
        // Extras are the stored IPv4, the instance name (INSTANCE_DEFAULT if none stored), the
        // config and resume = true.
        val intent = Intent(ctx, QuavaTiaVpnService::class.java)
            .putExtra("ipv4_address", ip)
            .putExtra("instance_name", p.getString("vpn_instance", KeepAlive.INSTANCE_DEFAULT))
            .putExtra("vpn_config", cfg)
            .putExtra("resume", true)
        if (!mustFg) {
            try {
                // From API 26, a plain startService from the background throws
                // IllegalStateException; that is caught and the foreground path below is tried.
                ctx.startService(intent)
                Log.i(TAG, "已拉起 VPN 服务($reason)")
                return true
            } catch (t: Throwable) {
                Log.w(TAG, "startService 被拒，改用前台服务方式($reason): ${t.javaClass.simpleName}")
            }
        }
        return try {
            // Copies the intent with its extras and adds must_fg = true; startForegroundService
            // exists only from API 26.
            val fg = Intent(intent).putExtra("must_fg", true)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(fg) else ctx.startService(fg)
            Log.i(TAG, "已以前台服务方式拉起($reason)")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "拉起 VPN 服务失败($reason)", t)
            false
        }
    }

    /**
     * The K_ keys repeat the literal preference keys used above; changing one without the other
     * splits reads from writes.
     */
    const val INSTANCE_DEFAULT = "lordavik_sdk"
    const val K_WANT_ON = "want_on"
    const val K_FGS_ON = "fgs_on"
    const val K_CFG = "vpn_config"
    const val K_IPV4 = "vpn_ipv4"
    const val K_INST = "vpn_instance"
}
