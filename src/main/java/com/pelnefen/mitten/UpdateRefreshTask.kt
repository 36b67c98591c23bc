/*
 * Delegates to UpdateCheck.refresh for the activity and returns its nullable AndroidRelease.
 */
package com.pelnefen.mitten

import com.pelnefen.mitten.update.UpdateCheck

internal class UpdateRefreshTask(private val activity: MainActivity) {
    suspend fun run(): com.pelnefen.mitten.protocol.AndroidRelease? =
        UpdateCheck.refresh(activity)
}
