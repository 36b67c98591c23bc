/*
 * Maps each feature-row symbol to the Int resource from its matching Ph token, exposed as res.
 */
package com.pelnefen.mitten

/** Symbol slot of a feature row. Drawn via the [Ph] token set. */
enum class FeatureIcon(val res: Int) {
  BELL(Ph.bell),
  PHONE(Ph.phone),
  CHAT(Ph.chat),
  OTP(Ph.otp),
  GLOBE(Ph.globe),
  SWAP(Ph.swap),
  LAPTOP(Ph.laptop),
  SEND(Ph.send),
  CLIPBOARD(Ph.clipboard),
  IMAGE(Ph.image),
}
