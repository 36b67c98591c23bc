/*
 * Suspends to return UpdateCheck's cached Android release for the activity, which may be null.
 */
package com.pelnefen.mitten

import com.pelnefen.mitten.protocol.AndroidRelease
import com.pelnefen.mitten.update.UpdateCheck

internal class UnpairedCachedUpdate(private val activity: MainActivity) {

    suspend operator fun invoke(): AndroidRelease? = UpdateCheck.cached(activity)
}
