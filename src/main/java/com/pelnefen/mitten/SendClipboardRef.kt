/*
 * Wraps a MainActivity's sendClipboard as a zero-argument function value bound to that activity.
 */
package com.pelnefen.mitten

private class SendClipboardRef(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, MainActivity::class.java, "sendClipboard", "sendClipboard()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    /**
     * Throws ClassCastException if the receiver is not a MainActivity.
     */
    override fun invoke() {
        (receiver as MainActivity).sendClipboard()
    }
}
