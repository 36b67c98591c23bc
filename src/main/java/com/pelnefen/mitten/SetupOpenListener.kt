/*
 * Delegates straight to the activity's openListener when invoked.
 */
package com.pelnefen.mitten

internal class SetupOpenListener(private val activity: MainActivity) {

    operator fun invoke() { activity.openListener() }
}
