package com.altatix.workspace.watch

/**
 * A point in the desktop app's stream of changes, sent back when asking to watch again so the
 * desktop can replay what came after it.
 *
 * @property id position in the desktop's stream
 * @property device the device the desktop named for this stream
 */
data class WatchMark(
  val id: Long,
  val device: String,
)
