/*
 * Tests `DesktopEvents`, with the test itself playing the desktop app. The `send` callback records
 * each outgoing message in `sent`, and replies come in through `handleMessage`. Whatever the
 * watcher reports reaches the listener as `Heard` values in the blocking queue `heard`. The first
 * test checks the watch request, how each reply kind is translated and the stop message. The
 * second checks that a silent desktop hands the watch to local file watching.
 */
package com.altatix.workspace.watch

import app.git.PathFilter
import com.altatix.client.Json
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Watches handed to the desktop app, played by the test, and to the local fallback. */
class DesktopEventsTest {
  @TempDir
  lateinit var dir: Path

  private val sent = mutableListOf<String>()
  private val heard = LinkedBlockingQueue<Heard>()

  @Test
  fun `relays what the desktop reports for the watched root`() {
    // `lateinit` lets the `send` lambda call back into `desktop` before the constructor has
    // returned.
    lateinit var desktop: DesktopEvents
    val root = dir.toString()
    // Replies only to the first message, the watch request, so the later stop message gets no
    // answer.
    desktop = DesktopEvents(send = { text ->
      sent += text
      if (sent.size == 1) desktop.handleMessage("""{"type":"watching","root":"$root","device":"d1"}""")
    })
    desktop.watch(dir, WatchMark(3, "d0"), PathFilter(dir)) { heard.put(it) }
    // Messages are the `wtfcode-watch ` prefix followed by JSON; here `since` is 3 and `device` is
    // "d0", both read back as strings.
    val request = Json.mapper.readTree(sent.single().removePrefix("wtfcode-watch "))
    assertEquals(listOf(root, "3", "d0"), listOf("watch", "since", "device").map { request.get(it).asString() })

    // Expected results: `a.kt` comes out as created; `b`, which has no kind and `dir` true, comes
    // out as a modified folder; the entry without a path is dropped. `upTo` 5 takes device "d1"
    // from the earlier `watching` reply.
    desktop.handleMessage("""{"type":"changes","root":"$root","events":[{"path":"$root/a.kt","kind":"created"},{"path":"$root/b","dir":true},{"kind":"x"}],"upTo":5}""")
    // A device on the reply overrides the one from `watching`, which gives mark (7, "d2").
    desktop.handleMessage("""{"type":"replayed","root":"$root","upTo":7,"device":"d2"}""")
    // An `upTo` sent as a string, another root and text that is not JSON are all expected to yield
    // nothing and not to throw.
    desktop.handleMessage("""{"type":"replayed","root":"$root","upTo":"8"}""")
    desktop.handleMessage("""{"type":"everything","root":"/elsewhere"}""")
    desktop.handleMessage("""{"type":"everything","root":"$root"}""")
    desktop.handleMessage("not json")
    assertEquals(
      listOf(
        Heard.Change(dir.resolve("a.kt"), "created", false),
        Heard.Change(dir.resolve("b"), "modified", true),
        Heard.UpTo(WatchMark(5, "d1")),
        Heard.UpTo(WatchMark(7, "d2")),
        Heard.Everything("The desktop app could not say what changed."),
      ),
      heard.toList(),
    )

    desktop.unwatch()
    desktop.unwatch()
    // The second `unwatch` sends nothing, so exactly one stop message follows the request, and its
    // `watch`, `since` and `device` are all null.
    val stop = Json.mapper.readTree(sent.drop(1).single().removePrefix("wtfcode-watch "))
    assertEquals(setOf("watch", "since", "device"), stop.propertyNames().filter { stop.get(it).isNull }.toSet())
  }

  @Test
  fun `hands the watch to the fallback when the desktop does not answer`() {
    // Nothing ever replies, so the 100 ms wait for an answer runs out.
    val desktop = DesktopEvents(send = { sent += it }, answerMs = 100)
    desktop.use {
      it.watch(dir, null, PathFilter(dir)) { event -> heard.put(event) }
      // `poll()` does not wait, so the fallback's `Everything` must already be queued when `watch`
      // returns.
      assertEquals(Heard.Everything("The desktop app did not answer."), heard.poll())
      dir.resolve("new.kt").writeText("class New\n")
      // Local watching may take a while to see the new file, hence the 10-second wait.
      assertEquals(Heard.Change(dir.resolve("new.kt"), "created", false), heard.poll(10, TimeUnit.SECONDS))
      it.unwatch()
      // After the fallback takes over, `unwatch` sends no stop message; only the watch request was
      // sent.
      assertEquals(1, sent.size)
    }
  }
}
