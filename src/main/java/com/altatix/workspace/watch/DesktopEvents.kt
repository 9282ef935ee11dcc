package com.altatix.workspace.watch

import app.git.DirWatcher
import app.git.FallbackWatchSource
import app.git.PathFilter
import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * [DirWatcher] that asks the desktop app to watch a directory and relays the events it answers
 * with to the listener.
 *
 * If the desktop does not answer within [answerMs], the watch is handed to [fallback] and the
 * listener is told once to rescan everything.
 *
 * @param send sends a text message to the desktop app.
 * @param fallback the local watcher used when the desktop does not answer.
 * @param answerMs how long to wait for the desktop's answer, in milliseconds.
 */
class DesktopEvents(
  private val send: (text: String) -> Unit,
  private val fallback: DirWatcher = FallbackWatchSource(),
  private val answerMs: Long = 2_000,
) : DirWatcher {

  /**
   * The watch in progress; messages for any other root are ignored.
   *
   * @property root path the desktop was asked to watch
   * @property listener gets what the desktop reports for that root
   * @property ready counted down once the desktop says it is watching
   * @property device device the desktop named in its `watching` answer
   */
  private class PendingWatch(
    val root: Path,
    val listener: (Heard) -> Unit,
  ) {
    val ready = CountDownLatch(1)

    @Volatile
    var device: String? = null
  }

  private val pending = AtomicReference<PendingWatch?>(null)

  /** Body of a watch message; all fields null asks the desktop to stop watching. */
  private data class Request(
    val watch: String?,
    val since: Long?,
    val device: String?,
  )

  override fun watch(
    path: Path,
    mark: WatchMark?,
    filter: PathFilter,
    listener: (Heard) -> Unit,
  ) {
    // Runs before the new watch is stored, because unwatch clears pending and would otherwise drop
    // it.
    unwatch()
    val watching = PendingWatch(path, listener)
    // The pending watch must be set before sending, so an answer that arrives before send returns
    // still finds it.
    pending.set(watching)
    send(PREFIX + Json.write(Request(watch = path.toString(), since = mark?.id, device = mark?.device)))

    // True only if a "watching" answer for this root counted down the latch in time; the desktop
    // then keeps the watch.
    if (watching.ready.await(answerMs, TimeUnit.MILLISECONDS)) return

    // No answer in time: hand the watch to the local fallback and tell the listener once to
    // rescan everything.
    pending.compareAndSet(watching, null)
    // The fallback starts with no mark, so the Everything that follows covers whatever it cannot
    // replay.
    fallback.watch(path, null, filter, listener)
    listener(Heard.Everything("The desktop app did not answer."))
  }

  /**
   * Handles a message from the desktop app for the current watch. Anything that is not a JSON
   * object about the watched root is ignored.
   *
   * @param message the message text
   */
  fun handleMessage(message: String) {
    val value = runCatching { Json.mapper.readTree(message) }.getOrNull() ?: return
    if (!value.isObject) return
    val watching = pending.get() ?: return
    // Drops messages for any other root, such as late events from a previous watch.
    if (readString(value, key = "root") != watching.root.toString()) return

    when (readString(value, key = "type")) {
      "watching" -> {
        // The desktop is watching the root; remember its device for later marks.
        watching.device = readString(value, key = "device")
        watching.ready.countDown()
      }

      "replayed" -> {
        readMark(watching, value)?.let { watching.listener(Heard.UpTo(mark = it)) }
      }

      "changes" -> {
        val events = value.get("events")
        if (events != null) {
          for (item in events) {
            // Items without a string path are skipped.
            val path = readString(item, key = "path") ?: continue
            val what = readString(item, key = "kind") ?: "modified"
            watching.listener(Heard.Change(path = Path.of(path), kind = what, directory = item.get("dir")?.asBoolean() ?: false))
          }
        }
        val mark = readMark(watching, value)
        if (mark != null) watching.listener(Heard.UpTo(mark))
      }

      "everything" -> {
        val reason = readString(value, key = "reason") ?: "The desktop app could not say what changed."
        watching.listener(Heard.Everything(reason = reason))
      }
    }
  }

  /**
   * The mark a message reports, with the message's device or else the one from [watching];
   * null when the message has no mark or no device is known.
   */
  private fun readMark(watching: PendingWatch, node: JsonNode): WatchMark? {
    // Only an integral upTo counts; a string or fractional value gives no mark.
    val id = node.get("upTo")?.takeIf { it.isIntegralNumber }?.asLong() ?: return null
    // Without a device from the message or the earlier "watching" answer, no mark is made and no
    // UpTo is reported.
    return WatchMark(id = id, device = readString(node, key = "device") ?: watching.device ?: return null)
  }

  private fun readString(
    node: JsonNode,
    key: String,
  ): String? = node.get(key)?.takeIf { it.isString }?.asString()

  override fun unwatch() {
    // getAndSet sends the stop message once, even if unwatch is called again.
    val was = pending.getAndSet(null)
    // Tell the desktop to stop sending events for the old watch.
    if (was != null) send(PREFIX + Json.write(Request(null, null, null)))
    // Stopped whether or not the desktop had the watch, since the fallback may have taken it over.
    fallback.unwatch()
  }

  override fun close() {
    unwatch()
    fallback.close()
  }

  companion object {
    /** Prefix of the watch messages sent to the desktop app. */
    private const val PREFIX = "wtfcode-watch "
  }
}
