/*
 * Exposes a bound MainActivity's endGuide as a zero-argument function returning Unit.
 */
package com.pelnefen.mitten

private class GuideHostEndGuide2(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, MainActivity::class.java, "endGuide", "endGuide()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    /**
     * Throws ClassCastException unless the receiver is a MainActivity.
     */
    override fun invoke() {
        (receiver as MainActivity).endGuide()
    }
}
