/*
 * Holds the paging, size and filter rules for serving SMS threads. page and fill take a
 * newest-first list, clip each text, reverse to oldest-first and report hasMore; fresh drops known
 * or stale messages through storeId and newer; like and searchQuery prepare search input.
 */
package com.pelnefen.mitten.protocol

import kotlin.math.min

object SmsLimits {
    const val PAGE: Int = 50            // 一页消息条数
    const val SNIPPET_MAX: Int = 200    // 预览文本上限
    const val DELTA_SLACK_MS: Long = 300_000L // since 增量下界放宽 5 分钟（宽接，由 id 去重）
    const val SEND_MAX: Int = 1000      // 发送文本上限
    const val SEARCH: Int = 50          // 搜索结果条数上限
    const val CONTACTS: Int = 20        // 联系人条数上限
    const val SEND_TIMEOUT_MS: Long = 60_000L // 发送结果等待超时
    const val TEXT_MAX: Int = 2000      // 传输正文裁剪上限
    const val KNOWN_MAX: Int = 200      // 已知 id 集上限

    // 首页会话数上限
    const val INITIAL_THREADS: Int = 30

    const val FILL_MAX: Int = 500            // fill 单次回传条数上限
    const val FILL_BYTES: Int = 600_000      // fill 回传体积上限（字节，每条另计 64）
    const val THREADS_MAX: Int = 200         // 单页会话数上限

    /**
     * 取一页消息：hasMore = more 标志，或消息总数 > coerceIn(limit, 1, 50) 上限。
     */
    fun page(thread: Long, newestFirst: List<SmsMessage>, limit: Int, more: Boolean): SmsMessages {
        // Example: limit 0 gives 1 and limit 80 gives 50; with 60 messages and limit 80, hasMore
        // is true even when more is false.
        val take = limit.coerceIn(1, PAGE)
        val page = newestFirst.take(take).reversed() // 线上升序（旧→新）
        val messages = page.map { m -> m.copy(text = NotifRules.clip(m.text, TEXT_MAX)) }
        val hasMore = more || newestFirst.size > take
        return SmsMessages(thread = thread, messages = messages, more = hasMore)
    }

    /**
     * 加载到时间水位 until：取所有 time >= until 的消息，再多取 coerceIn(limit, 1, 50) 条，
     * 总数不超过 FILL_MAX；再按序列化体积预算 FILL_BYTES 截断，至少回 1 条。
     */
    fun fill(thread: Long, newestFirst: List<SmsMessage>, until: Long, limit: Int): SmsMessages {
        val overlap = newestFirst.count { it.time >= until }  // 不早于 until 的条数
        // Example: 120 messages at or after until plus limit 10 gives 130; 495 plus 50 is capped
        // at 500.
        var take = min(overlap + limit.coerceIn(1, PAGE), FILL_MAX)
        // 体积预算：按 UTF-8 正文字节数 + 每条 64 字节估算
        var bytes = 0
        val clipped = newestFirst.take(take)
            .map { m -> m.copy(text = NotifRules.clip(m.text, TEXT_MAX)) }
        var used = 0
        for (m in clipped) {
            // The clipped text is counted, so the estimate matches what is sent; the message that
            // pushes the total over the budget is left out.
            bytes += m.text.toByteArray().size + 64
            if (bytes > FILL_BYTES) break
            used++
        }
        // If the first message alone exceeds the budget, used is 0 and one message is still
        // returned.
        take = maxOf(used, 1)                                 // 至少回 1 条
        val messages = clipped.take(take).reversed()          // 线上升序（旧→新）
        // hasMore：是否还有未回传的更早消息
        val hasMore = newestFirst.size > take
        return SmsMessages(thread = thread, messages = messages, more = hasMore)
    }

    /** 增量筛选：排除 known 中的 id；since 非空时只放行 time > since - DELTA_SLACK_MS 或 id 新于本地高水位的消息。 */
    fun fresh(page: List<SmsMessage>, known: Set<String>, since: Long?,
              seenMax: Map<Char, Long> = emptyMap()): List<SmsMessage> =
        page.filter { it.id !in known &&
            (since == null || it.time > since - DELTA_SLACK_MS || newer(it.id, seenMax)) }

    /** id 解析为 (前缀字符, 序号)：首字符为前缀，其余为数字序号；id 为空或序号非法返回 null。 */
    fun storeId(id: String): Pair<Char, Long>? {
        val prefix = id.firstOrNull() ?: return null
        // An id of one character leaves an empty rest, which gives null, as does any non-numeric
        // rest; e.g. x42 gives ('x', 42).
        val seq = id.drop(1).toLongOrNull() ?: return null
        return prefix to seq
    }

    /** id 是否严格新于该前缀的本地高水位（无此前缀的高水位时为 false）。 */
    fun newer(id: String, seenMax: Map<Char, Long>): Boolean {
        val (prefix, seq) = storeId(id) ?: return false
        val max = seenMax[prefix] ?: return false
        return seq > max
    }

    /** 搜索 LIKE 模式：% _ \ 必须先转义（用户搜索词里的 _ 是字面量）。 */
    fun like(q: String): String {
        // The backslash is escaped first so the backslashes added for % and _ are not doubled;
        // e.g. 50%_off becomes %50\%\_off%.
        val esc = q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        return "%$esc%"
    }

    /** 搜索词规整：trim 后全空（含全空白）视为无搜索。 */
    fun searchQuery(raw: String): String? = raw.trim().ifEmpty { null }
}
