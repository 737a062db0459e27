/*
 * Runs an ExternalLogAggregator on its own thread against a temporary log file and checks, through
 * the lines its callback adds to a queue, that only newline-terminated lines are delivered, that
 * over-long lines are cut, and that the byte offset it bookmarks lets a second aggregator resume
 * without repeating lines. The second run then appends, truncates and replaces the file to check
 * where reading restarts. Every check polls for up to ten seconds because lines arrive on the
 * aggregator thread.
 */
package com.nortevik.spark.util

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, StandardCopyOption, StandardOpenOption}
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExternalLogAggregatorTest {
  private val dir = Files.createTempDirectory("logs").toFile
  private val log = new File(dir, "fuse.log")
  private val bookmark = new File(dir, "bookmarks/fuse.offset")

  private def append(text: String): Unit = Files.write(log.toPath,
    text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)

  /**
   * Polls the file every 20 ms and passes 10, the length the truncated line below keeps. A daemon
   * thread keeps a stuck aggregator from holding the JVM open.
   */
  private def tail(lines: ConcurrentLinkedQueue[String]): Thread = {
    val thread = new Thread(new ExternalLogAggregator(log.getPath, bookmark.getPath,
      Duration.ofMillis(20), 10, line => lines.add(line)))
    thread.setDaemon(true)
    thread.start()
    thread
  }

  private def eventually(lines: ConcurrentLinkedQueue[String], expected: Seq[String]): Unit = {
    val deadline = System.currentTimeMillis() + 10000
    while (lines.asScala.toSeq != expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(expected, lines.asScala.toSeq)
  }

  @Test
  def tailsCompleteLinesAndResumesFromTheBookmark(): Unit = {
    val lines = new ConcurrentLinkedQueue[String]()
    val first = tail(lines)
    append("foo\nba")
    // "ba" has no newline yet, so only "foo" may arrive until the rest of that line is written.
    eventually(lines, Seq("foo"))
    append("r\nabcdefghijklmnop\n")
    // The 16-letter line keeps its first 10 letters, followed by the truncation marker.
    eventually(lines, Seq("foo", "bar", "abcdefghij...LONG LINE TRUNCATED..."))
    def bookmarked = new String(Files.readAllBytes(bookmark.toPath), StandardCharsets.UTF_8)
    val deadline = System.currentTimeMillis() + 10000
    // 25 is the byte length of "foo\nbar\nabcdefghijklmnop\n" (4 + 4 + 17), the offset just past
    // the last delivered line.
    while (bookmarked != "25" && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals("25", bookmarked)
    first.interrupt()
    // Joining before the second aggregator starts ensures the first has stopped and no longer
    // writes the bookmark.
    first.join()

    val resumed = new ConcurrentLinkedQueue[String]()
    val second = tail(resumed)
    append("next\n")
    // A 0xFF byte inside a line is data, not the end of the file.
    Files.write(log.toPath, Array[Byte]('x', -1, '\n'), StandardOpenOption.APPEND)
    append("y\n")
    // The resumed queue starts at "next", so nothing before offset 25 is read again, and the lone
    // 0xFF byte decodes as U+FFFD.
    eventually(resumed, Seq("next", "x\uFFFD", "y"))

    // A truncated file is read again from its start.
    Files.write(log.toPath, "a\n".getBytes(StandardCharsets.UTF_8))
    eventually(resumed, Seq("next", "x\uFFFD", "y", "a"))
    // So is a file recreated under the same name.
    val replacement = new File(dir, "new.log")
    Files.write(replacement.toPath, "b\nc\n".getBytes(StandardCharsets.UTF_8))
    Files.move(replacement.toPath, log.toPath, StandardCopyOption.REPLACE_EXISTING)
    eventually(resumed, Seq("next", "x\uFFFD", "y", "a", "b", "c"))
    second.interrupt()
  }
}
