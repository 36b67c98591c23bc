package com.pelnefen.mitten

/**
 * A card's Mac/desktop hook: an optional one-line label, plus the action it
 * triggers on click.
 */
class MacAction(
  /** Short label describing the action; may be absent. */
  val label: String?,
  /** Runs on tap. */
  val onClick: () -> Unit,
)
