// Stands in for androidx.activity.result.contract.ActivityResultContracts' permission contracts (Google's Maven only).
package androidx.activity.result.contract

/** What a launcher asks the system for, and how the answer reads. */
abstract class ActivityResultContract<I, O> {
    internal abstract fun permissions(input: I): Array<String>

    /** [grants] is empty when the request was cancelled. */
    internal abstract fun result(grants: Map<String, Boolean>): O
}

class ActivityResultContracts private constructor() {

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun permissions(input: String) = arrayOf(input)
        override fun result(grants: Map<String, Boolean>) = grants.values.firstOrNull() == true
    }

    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun permissions(input: Array<String>) = input
        override fun result(grants: Map<String, Boolean>) = grants
    }
}
