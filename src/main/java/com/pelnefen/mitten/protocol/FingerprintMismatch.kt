package com.pelnefen.mitten.protocol

import java.security.cert.CertificateException

/** 서버 인증서 지문이 페어링한 맥의 것과 다르다. [actual]은 받은 인증서의 지문. */
class FingerprintMismatch(val actual: String) : CertificateException("맥 지문이 다름: $actual")
