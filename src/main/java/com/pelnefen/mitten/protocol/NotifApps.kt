/*
 * Holds package-name sets: SMS apps, dialers, and DEFAULT_ON, which adds several messenger
 * packages to both. ordered merges the recent and launchable apps into one list with each package
 * once.
 */
package com.pelnefen.mitten.protocol

/** 알림 앱 패키지 분류와 정렬. */
object NotifApps {
    const val OWN = "com.pelnefen.mitten"
    const val KAKAO = "com.kakao.talk"
    const val SAMSUNG_MESSAGES = "com.samsung.android.messaging"
    const val GOOGLE_MESSAGES = "com.google.android.apps.messaging"
    val SMS = setOf(SAMSUNG_MESSAGES, GOOGLE_MESSAGES)
    /** 전화 앱 패키지. */
    val DIALERS = setOf(
        "com.skt.prod.dialer",
        "com.samsung.android.dialer",
        "com.samsung.android.incallui",
        "com.google.android.dialer"
    )
    val DEFAULT_ON = SMS + DIALERS + setOf(
        "com.kakao.talk", "com.Slack", "org.telegram.messenger",
        "jp.naver.line.android", "com.whatsapp", "com.discord", "com.microsoft.teams"
    )

    /**
     * 최근 시각이 있는 앱을 최신순으로 앞에 두고,
     * 나머지 설치 앱을 라벨순으로 뒤에 붙인다. 자체 패키지는 제외한다.
     * [recent]=앱→최근 시각, [launchable]=설치 앱 집합, [label]=앱 라벨(정렬 키).
     */
    fun ordered(
        recent: Map<String, Long>,
        launchable: Collection<String>,
        label: (String) -> String
    ): List<String> {
        val recentApps = recent.entries
            .filter { it.key != OWN }
            .sortedByDescending { it.value }
            .map { it.key }
        // This set keeps recent apps out of rest, so an app with a time appears once, at its
        // recency position.
        val seen = recentApps.toSet()
        // distinct drops repeats, and the stable sort keeps equal labels in input order. Example:
        // recent {a:5, b:9} with launchable [c, a] gives [b, a, c].
        val rest = launchable
            .filter { it != OWN && it !in seen }
            .distinct()
            .sortedBy(label)   // 앱 라벨순
        return recentApps + rest
    }
}
