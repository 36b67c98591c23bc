/*
 * Stores per-step permission consent in the "perm_consent" prefs file under the keys
 * "<step>_consent_version", "_at" and "_migrated". Every read or write goes through migrate first,
 * which runs a one-time backfill per install for legacy users. needsCard, allowed and callsOn all
 * reduce to the stored version, and PermDisclosureRules makes the actual decision from it.
 */
package com.pelnefen.mitten

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.pelnefen.mitten.link.CallLogSync
import com.pelnefen.mitten.link.LinkLog
import com.pelnefen.mitten.link.PairingStore
import com.pelnefen.mitten.protocol.PermDisclosureRules

/**
 * 权限同意的持久化:每个步骤记录同意版本、时间与是否为补记,判定交给 PermDisclosureRules。
 *
 * 遗留用户补记:首次查询时做一次性迁移,依据是否升级安装(lastUpdateTime>firstInstallTime)、
 * 是否已配对以及各权限是否已授予,由 PermDisclosureRules 决定哪些步骤记为已同意。
 */
object PermConsent {
    private const val PREFS = "perm_consent"
    /**
     * This flag is kept in the "onboarding" prefs file, not in PREFS. It is written once the
     * backfill has run.
     */
    private const val MIGRATED = "perm_consent_migrated" // 一次性标记
    /**
     * This older flag is only read, from PREFS. If either it or MIGRATED is true, the backfill is
     * skipped.
     */
    private const val MIGRATED_OLD = "migrated" // 旧键名
    /**
     * This is a per-process fast path. It is volatile so the unlocked check in migrate sees the
     * write made at the end of the synchronized block.
     */
    @Volatile
    private var migrateChecked = false

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun version(context: Context, step: String): Int {
        migrate(context)
        // 0 means no consent has been recorded, since record and migrate only ever write 1.
        return prefs(context).getInt("${step}_consent_version", 0)
    }

    fun needsCard(context: Context, step: String): Boolean =
        PermDisclosureRules.showCard(step, version(context, step))

    fun allowed(context: Context, step: String, granted: Boolean): Boolean =
        PermDisclosureRules.allowed(granted, version(context, step))

    /**
     * migrate runs first so that a later backfill cannot overwrite this entry's timestamp and
     * migrated flag with its own values.
     */
    fun record(context: Context, step: String, migrated: Boolean = false) {
        migrate(context)
        prefs(context).edit()
            .putInt("${step}_consent_version", 1)
            .putLong("${step}_consent_at", System.currentTimeMillis())
            .putBoolean("${step}_consent_migrated", migrated)
            .apply()
    }

    /** 遗留用户补记(详见类注释),结果写入诊断日志。 */
    fun migrate(context: Context) {
        if (migrateChecked) return
        synchronized(this) {
            // This is the second check of double-checked locking, so only one thread performs the
            // backfill.
            if (migrateChecked) return
            val p = prefs(context)
            val onb = context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)
            if (!onb.getBoolean(MIGRATED, false) && !p.getBoolean(MIGRATED_OLD, false)) {
                val pi = runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }.getOrNull()
                // A fresh install has lastUpdateTime equal to firstInstallTime, which gives false.
                // A failed package lookup also counts as not upgraded.
                val upgraded = pi != null && pi.lastUpdateTime > pi.firstInstallTime
                // The inputs are: whether a pairing exists, SMS, either call-answer or call-phone
                // permission, and call log only when CallLogSync supports it.
                val keys = PermDisclosureRules.migrate(
                    upgraded,
                    PairingStore.load(context) != null,
                    granted(context, Manifest.permission.READ_SMS),
                    granted(context, Manifest.permission.ANSWER_PHONE_CALLS) ||
                        granted(context, Manifest.permission.CALL_PHONE),
                    CallLogSync.supported &&
                        granted(context, Manifest.permission.READ_CALL_LOG),
                )
                // 同步提交
                val now = System.currentTimeMillis()
                val ed = p.edit()
                keys.forEach { step ->
                    ed.putInt("${step}_consent_version", 1)
                        .putLong("${step}_consent_at", now)
                        .putBoolean("${step}_consent_migrated", true)
                }
                // The consent entries are committed synchronously before the flag on the next
                // line. If the process dies in between, the backfill simply runs again.
                ed.commit()
                onb.edit().putBoolean(MIGRATED, true).commit()
                LinkLog.i(
                    "CONSENT 이주 업데이트=$upgraded 기록=${keys.joinToString(",").ifEmpty { "없음" }}"
                )
            }
            // This is set even when a flag was already present, so later calls skip all prefs
            // reads.
            migrateChecked = true
        }
    }

    private fun granted(ctx: Context, perm: String): Boolean =
        ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /** 通话提醒是否可启用:按 "call" 步骤的同意判定。 */
    fun callsOn(context: Context, callAlerts: Boolean): Boolean = allowed(context, "call", callAlerts)
}
