package com.pelnefen.mitten

/**
 * A card's Mac/desktop hook: an optional one-line reason, plus the action it
 * triggers on click.
 */
class MacAction(
  /** Short label describing the action; may be absent. */
  val reason: String?,
  /** Runs on tap. */
  val onClick: () -> Unit,
)
