/*
 * Lists the file.* message types that the file bridge takes from the control session.
 */
package com.pelnefen.mitten.protocol

/** 파일 전송 메시지 타입. */
object FileType {
    /** 세션이 FileBridge.handle 로 넘기는 타입 전부. */
    val ALL = setOf(
        "file.offer", "file.accept", "file.reject", "file.progress", "file.done", "file.cancel",
    )
}
