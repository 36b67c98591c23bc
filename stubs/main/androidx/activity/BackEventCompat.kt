// Stands in for androidx.activity.BackEventCompat (Google's Maven only): one event of a predictive back gesture.
package androidx.activity

class BackEventCompat(
    val touchX: Float,
    val touchY: Float,
    /** How far the gesture has gone, 0 to 1. */
    val progress: Float,
    val swipeEdge: Int,
) {
    companion object {
        const val EDGE_LEFT = 0
        const val EDGE_RIGHT = 1
    }
}
