/*
 * Sorts a recording into wait, skip or send by age and size. The settle check runs first, so a
 * file changed under four seconds ago always waits.
 */
package com.pelnefen.mitten.protocol

// 自动录制上传的判定（纯逻辑）。
// 查不到 size 时不当硬失败，而按新近与否归为 WAIT（等下一轮）/ SKIP。
object RecordingRules {
    const val RECENT_SEC = 60L   // 查不到 size 且此秒数内录的，等下一轮再判；更早的跳过
    const val SETTLE_SEC = 4L    // 修改后未满此秒数时一律等待
    enum class Decision { WAIT, SKIP, SEND }

    fun decide(nowSec: Long, modifiedSec: Long, size: Long?): Decision {
        if (nowSec - modifiedSec < SETTLE_SEC) return Decision.WAIT
        return when {
            // Example: a null size at age 90 s skips, and size 3 at age 10 s sends.
            size == null || size == 0L -> if (nowSec - modifiedSec < RECENT_SEC) Decision.WAIT else Decision.SKIP
            size < 0 || size > FileRules.MAX_BYTES -> Decision.SKIP   // 长度上限 2^31 字节
            else -> Decision.SEND
        }
    }
}
