// Stands in for androidx.core.net's String.toUri (Google's Maven only).
package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
