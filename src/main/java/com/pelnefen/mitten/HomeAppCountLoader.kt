/*
 * Fills a shared Compose state with the activity's enabled app count, skipping the work unless
 * navigation's top route is HOME.
 */
package com.pelnefen.mitten

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HomeAppCountLoader(
    private val nav: MittenNav,
    private val activity: MainActivity,
    private val appCount: androidx.compose.runtime.MutableState<Int?>,
) {
    suspend fun load() {
        // Only refresh the count while the home screen is on top
        if (nav.top == Route.HOME) {
            // Counting runs on the IO dispatcher; the value is assigned after the coroutine
            // resumes in its calling context.
            appCount.value = withContext(Dispatchers.IO) { activity.enabledAppCount() }
        }
    }
}
