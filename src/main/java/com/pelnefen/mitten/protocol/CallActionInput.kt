package com.pelnefen.mitten.protocol

// 来电通知按钮的"意图"判定输入
data class CallActionInput(
    val declineIntent: Boolean = false,
    val answerIntent: Boolean = false,
    val hangUpIntent: Boolean = false,
    val titles: List<String?> = emptyList(),
    // 动作的语义类型
    val semantics: List<Int> = emptyList(),
)
