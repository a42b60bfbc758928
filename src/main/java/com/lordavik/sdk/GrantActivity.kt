/*
 * Headless activity that gets the user's VPN consent and reports one true/false answer through
 * LordaVik.deliverGrant before finishing. onCreate checks for the start extra and calls
 * VpnService.prepare. It then either reports at once or opens the system consent screen, whose
 * answer arrives in onActivityResult. Every path that calls finish() reports a result first.
 */
package com.lordavik.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * VPN 授权"中继"Activity。
 *
 * - 系统授权弹窗**必须用 startActivityForResult**（系统限制，无法走 Service/通道）。
 * - 本 Activity 无界面、自身 finish()；结果立刻转交 [LordaVik.deliverGrant]。
 */
class GrantActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val start = intent?.let { readStartIntent(it) }
        // Without the start extra the caller is told false and the activity closes without showing
        // anything.
        if (start == null) {
            Log.w(TAG, "缺少启动参数，直接结束")
            LordaVik.deliverGrant(false)
            finish()
            return
        }

        val prepare = try {
            VpnService.prepare(this)
        } catch (t: Throwable) {
            Log.e(TAG, "VpnService.prepare 异常", t)
            null
        }

        // prepare returns null when consent is already held, otherwise an Intent for the system
        // dialog.
        if (prepare == null) {
            // 已授权：直接交付，无需弹窗
            LordaVik.deliverGrant(true)
            finish()
        } else {
            try {
                startActivityForResult(prepare, LordaVik.grantRequestCode())
            } catch (t: Throwable) {
                Log.e(TAG, "无法启动授权界面", t)
                LordaVik.deliverGrant(false)
                finish()
            }
        }
    }

    /**
     * API 33 added the typed getParcelableExtra; older versions need the deprecated form, and any
     * read error counts as a missing extra.
     */
    private fun readStartIntent(src: Intent): Intent? {
        return try {
            if (Build.VERSION.SDK_INT >= 33) {
                src.getParcelableExtra(EXTRA_START, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                src.getParcelableExtra(EXTRA_START)
            }
        } catch (_: Throwable) {
            null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored and do not finish the activity; only RESULT_OK counts as
        // consent, so backing out of the dialog reports false.
        if (requestCode == LordaVik.grantRequestCode()) {
            val ok = resultCode == RESULT_OK
            Log.i(TAG, "授权结果：${if (ok) "已同意" else "已拒绝"}")
            LordaVik.deliverGrant(ok)
            finish()
        }
    }

    companion object {
        private const val TAG = "LordaVikGrant"
        const val EXTRA_START = "lordavik.start_intent"
    }
}
