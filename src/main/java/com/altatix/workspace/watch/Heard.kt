package com.altatix.workspace.watch

import java.nio.file.Path

/**
 * Something a watcher reports to its listener.
 */
sealed interface Heard {
  /**
   * A single change.
   *
   * @property path the changed path
   * @property kind what kind of change it was, `modified` when the desktop does not say
   * @property directory whether the path is a directory
   */
  data class Change(
    val path: Path,
    val kind: String,
    val directory: Boolean,
  ) : Heard

  /**
   * Everything up to this mark has been reported.
   *
   * @property mark the desktop app's mark
   */
  data class UpTo(
    val mark: WatchMark,
  ) : Heard

  /**
   * The details are not known; the listener should rescan everything.
   *
   * @property reason why, so the listener can show it
   */
  data class Everything(
    val reason: String,
  ) : Heard
}
