package com.pelnefen.mitten.protocol

import java.io.IOException

/**
 * 프레임을 읽을 수 없다. 끊긴 연결과 같이 다룬다.
 * [code] — 어디가 틀렸나: cut, header, size, kind, chunk.
 */
class FrameException(val code: String, message: String) : IOException(message)
