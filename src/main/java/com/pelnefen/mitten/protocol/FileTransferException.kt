package com.pelnefen.mitten.protocol

/**
 * 파일 전송이 [code]로 끝났다. [FileCode]의 값이거나 mac_old, not_connected, expired, cancelled.
 *
 * IOException 이 아니다: 전송 쪽은 IOException 을 "연결이 끊김, 다시 시도"로 읽는다.
 */
class FileTransferException(val code: String, message: String) : Exception(message)
