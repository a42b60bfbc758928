/*
 * Routes alarm, boot, package-update and disconnect broadcasts to KeepAlive. Alarm and boot events
 * restart the connection when it is wanted, while disconnect turns keep-alive off and stops the
 * service.
 */
package com.lordavik.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.quavatia.jni.QuavaTiaJNI
import com.quavatia.jni.QuavaTiaVpnService

/** 承接：自检闹钟 / 开机自启 / 升级后自启 → 恢复连接；通知栏断开 → 停止保活。 */
class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            KeepAlive.ACTION_TICK -> {
                // 每次自检都排下一次（自举闭环：周期保活不依赖任何外部触发）
                KeepAlive.schedule(context)
                KeepAlive.ensureRunning(context, "定时自检")
            }
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                if (!KeepAlive.wantOn(context)) {
                    Log.i(TAG, "无保活意图，忽略 ${intent.action}")
                    return
                }
                Log.i(TAG, "收到 ${intent.action} → 恢复连接")
                KeepAlive.schedule(context)
                KeepAlive.ensureRunning(context, intent.action ?: "boot")
                // Gives a second ensureRunning attempt 20 s later through ACTION_BOOT_RESTORE, in
                // case the first one returned false.
                KeepAlive.scheduleBootRestore(context) // 兜底：延后再拉一次
            }
            KeepAlive.ACTION_BOOT_RESTORE -> {
                KeepAlive.ensureRunning(context, "开机兜底恢复")
            }
            KeepAlive.ACTION_DISCONNECT -> {
                // 通知栏「断开」：用户主动断开 → 清除保活意图，不再续连
                Log.i(TAG, "通知栏断开：清除保活意图")
                // want_on is cleared first so schedule and ensureRunning refuse to act, and then
                // the alarms and session are removed. Each stop call runs in runCatching so a
                // failure in one does not skip the other.
                KeepAlive.setWantOn(context, false)
                KeepAlive.cancel(context)
                KeepAlive.clearSession(context)
                runCatching { QuavaTiaJNI.stopAllInstances() }
                runCatching { context.stopService(Intent(context, QuavaTiaVpnService::class.java)) }
            }
            else -> Log.d(TAG, "忽略未知广播: ${intent.action}")
        }
    }

    companion object {
        private const val TAG = "OneKeyKeepAlive"
    }
}
