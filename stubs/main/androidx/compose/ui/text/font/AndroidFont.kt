// Stands in for Android Compose's Font(resId) (absent from Compose desktop): the font file read through the app's Resources when text first needs it.
package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(
    resId: Int,
    weight: FontWeight = FontWeight.Normal,
    variationSettings: FontVariation.Settings = FontVariation.Settings(weight, FontStyle.Normal),
): Font = androidx.compose.ui.text.platform.Font(
    "res:$resId",
    { ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() } },
    weight,
    FontStyle.Normal,
    variationSettings,
)
