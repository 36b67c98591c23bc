package com.pelnefen.mitten.notif

/** 앱 목록 한 줄 — 패키지, 이름, 버전. */
data class CatalogApp(val pkg: String, val label: String, val version: Long)
