package com.pelnefen.mitten

/** A row's icon resource, title and subtitle. */
internal class OptionalRow(val icon: Int, val title: String, val sub: String)
