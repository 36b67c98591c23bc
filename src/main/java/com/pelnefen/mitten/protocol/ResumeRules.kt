package com.pelnefen.mitten.protocol

/**
 * Downloader 续传决策（纯函数）。
 *
 * 本地 .part 大小必须跟
 *   - 206 的 Content-Range 起点比对（一致才追加），
 *   - 416 说明 .part 已 ≥ 服务器实体。
 * 最坏退化“每次从头"。
 */
object ResumeRules {

    sealed interface Decision {
        /** 从字节 offset 写入；total 为总长（未知为 null） */
        data class Write(val offset: Long, val total: Long?) : Decision
        /** 丢弃现有 .part 从 0 开始 */
        data object Restart : Decision
        /** 放弃本次下载 */
        data class Fail(val code: Int) : Decision
    }

    /** 本地已有大小 >0 才发 Range；0 不发 */
    fun rangeHeader(partLength: Long): String? =
        if (partLength > 0) "bytes=$partLength-" else null

    /**
     * 决策矩阵：
     *   200 → 服务器没给 Range → 从 0 覆盖写（total 取 Content-Length）
     *   206 → (partLength>0 && Content-Range 起点==partLength) ? 追加(total 取分母)
     *          : Restart
     *   416 → partLength>0（已 ≥ 实体）→ Restart ; ==0 → Fail(416)
     *   其他 → Fail(code)
     */
    private val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")

    fun decide(partLength: Long, code: Int, contentRange: String?, contentLength: Long?): Decision {
        return when (code) {
            200 -> Decision.Write(0, contentLength?.takeIf { it >= 0 })
            206 -> {
                val m = contentRange?.trim()?.let { CONTENT_RANGE.matchEntire(it) }
                val start = m?.groupValues?.get(1)?.toLongOrNull()
                val total = m?.groupValues?.get(3)?.toLongOrNull()
                when {
                    partLength > 0 && start == partLength -> Decision.Write(partLength, total)  // 紧接 .part = 追加
                    else -> Decision.Restart                       // 无 .part 或起点不符
                }
            }
            416 -> if (partLength > 0) Decision.Restart else Decision.Fail(code)
            else -> Decision.Fail(code)
        }
    }
}
