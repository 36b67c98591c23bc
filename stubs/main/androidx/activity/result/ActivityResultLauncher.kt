// Stands in for androidx.activity.result.ActivityResultLauncher and ActivityResultCallback (Google's Maven only).
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}
