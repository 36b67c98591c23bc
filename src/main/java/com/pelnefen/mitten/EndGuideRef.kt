/*
 * Wraps a MainActivity's endGuide as a zero-argument function value bound to that activity.
 */
package com.pelnefen.mitten

private class EndGuideRef(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, MainActivity::class.java, "endGuide", "endGuide()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    /**
     * Throws ClassCastException if the receiver is not a MainActivity.
     */
    override fun invoke() {
        (receiver as MainActivity).endGuide()
    }
}
