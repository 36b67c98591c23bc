/*
 * Turns raw phone readings into display values: a numeric data type and an optional override
 * become a generation label, a signal level can be refined by a text dump, and a battery level and
 * scale become a percentage. Each function is pure and independent, and no state is shared.
 */
package com.pelnefen.mitten.protocol

object PhoneStateRules {
    private const val GPRS = 1
    private const val EDGE = 2
    private const val UMTS = 3
    private const val CDMA = 4
    private const val EVDO_0 = 5
    private const val EVDO_A = 6
    private const val RTT_1X = 7
    private const val HSDPA = 8
    private const val HSUPA = 9
    private const val HSPA = 10
    private const val IDEN = 11
    private const val EVDO_B = 12
    private const val LTE = 13
    private const val EHRPD = 14
    private const val HSPAP = 15
    private const val GSM = 16
    private const val TD_SCDMA = 17
    private const val IWLAN = 18
    private const val NR = 20
    private const val OVERRIDE_LTE_CA = 1
    private const val OVERRIDE_LTE_ADVANCED_PRO = 2
    private const val OVERRIDE_NR_NSA = 3
    private const val OVERRIDE_NR_NSA_MMWAVE = 4
    private const val OVERRIDE_NR_ADVANCED = 5

    /**
     * Overrides are checked before dataType, so networkName(13, 3) is "5G" and networkName(13, 1)
     * is "LTE+", while networkName(13) is "LTE". Unlisted types such as IWLAN give null.
     */
    fun networkName(dataType: Int, override: Int = 0): String? {
        if (override == OVERRIDE_NR_NSA || override == OVERRIDE_NR_NSA_MMWAVE || override == OVERRIDE_NR_ADVANCED) return "5G"
        if (override == OVERRIDE_LTE_CA || override == OVERRIDE_LTE_ADVANCED_PRO) return "LTE+"
        return when (dataType) {
            NR -> "5G"
            LTE -> "LTE"
            in setOf(UMTS, HSDPA, HSUPA, HSPA, HSPAP, EVDO_0, EVDO_A, EVDO_B, EHRPD, TD_SCDMA) -> "3G"
            in setOf(GPRS, EDGE, CDMA, RTT_1X, IDEN, GSM) -> "2G"
            else -> null
        }
    }

    // Prefers the highest valid level found in a SignalBarInfo{...} dump, else the plain level (0..4).
    fun signal(level: Int, text: String? = null): Int? {
        // A null text returns early from the elvis with the plain level, so signal(3) is 3 and
        // signal(5) is null. Only the first SignalBarInfo block is read.
        val samsungBars = Regex("SignalBarInfo\\{([^}]*)\\}").find(text ?: return level.takeIf { it in 0..4 })
            ?.groupValues?.get(1).orEmpty()
        // Every letters-then-Level=digits field counts. With "aLevel=2, bLevel=7", 7 is dropped as
        // out of range and 2 is returned even when the plain level is 4.
        val samsungMax = Regex("[A-Za-z]+Level=(\\d+)").findAll(samsungBars)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
            .filter { it in 0..4 }
            .maxOrNull()
        return samsungMax ?: level.takeIf { it in 0..4 }
    }

    /**
     * Integer division truncates, so level 45 with scale 200 gives 22. A negative level or a
     * non-positive scale gives null.
     */
    fun battery(level: Int, scale: Int): Int? =
        if (level < 0 || scale <= 0) null else (level * 100 / scale).coerceIn(0, 100)
}
