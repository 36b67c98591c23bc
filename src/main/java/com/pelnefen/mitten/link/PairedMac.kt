package com.pelnefen.mitten.link

/** 저장된 페어 정보. 맥 신원은 핀(fp)으로 판별하고, 이름은 표시용일 뿐이다. */
data class PairedMac(
    val fp: String,
    val name: String,
    /** 맥의 블루투스 주소. 없으면 null. */
    val bt: String?,
    /** 마지막으로 붙었던 호스트 후보(최근 것이 앞). */
    val hosts: List<String>,
    /** 마지막으로 붙은 포트 */
    val port: Int,
    /** 이 맥이 이 폰을 거절해 둔 상태. */
    val rejectedByMac: Boolean = false,
    /** 원격 경로 호스트 후보(RemoteRoute로 거른 것). */
    val remoteHosts: List<String> = emptyList(),
)
