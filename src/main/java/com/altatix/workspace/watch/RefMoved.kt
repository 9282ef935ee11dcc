package com.altatix.workspace.watch

/**
 * A ref that moved.
 *
 * @property ref the ref that moved
 * @property old its value before the move, if any
 * @property new its value after the move, if any
 */
data class RefMoved(
  val ref: String,
  val old: String?,
  val new: String?,
)
