/*
 * Sends the user to a vendor screen that lists apps kept awake, falling back to the app's own
 * settings page, and records the visit in the "onboarding" prefs. done treats the step as finished
 * after any visit, or when the system already exempts the app from battery optimisation. Neither
 * check looks at what the user actually chose.
 */
package com.pelnefen.mitten.link

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** 배터리 설정 안내 화면을 열고, 다녀왔는지 기억합니다. */
object Battery {

    /**
     * 방문만으로 done 이다.
     */
    fun openNeverSleeping(context: Context) {
        // 삼성 기기 관리의 '잠자지 않는 앱' 화면을 열고, 없으면 앱 정보 화면으로 간다.
        val intent = Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
            .setPackage("com.samsung.android.lool")
            .putExtra("activity_type", 2)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no activity handles the intent, startActivity throws, and runCatching turns that
        // into false.
        val samsung = runCatching { context.startActivity(intent) }.isSuccess
        LinkLog.i("BATTERY 잠자지 않는 앱 화면 ${if (samsung) "열림" else "없음 → 앱 정보"}")
        if (!samsung) {
            // This fallback is not wrapped, so if it throws the visit flag below is never written.
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // The flag is written once either screen has opened, whatever the user does there, and
        // apply saves it in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("neverSleepingVisited", true)
            .apply()
    }

    /**
     * This stays false until openNeverSleeping has reached its final step at least once.
     */
    fun visited(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("neverSleepingVisited", false)

    /** 방문 또는 최적화 제외 중 하나면 done. */
    fun done(context: Context): Boolean =
        visited(context) ||
            context.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(context.packageName) == true

    private const val PREFS = "onboarding"
}
