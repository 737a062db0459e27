/*
 * Drives a TimeBasedRotatingEventLogFilesWriter with a manual clock and checks which files its
 * event log directory holds. Writing goes to an in-progress event file beside a status file.
 * Rotated events_N files appear once both the 10 s interval and the 100-byte minimum are reached.
 * The oldest rotated files beyond the two retained are deleted once old enough, and the names
 * change when the writer stops.
 */
package org.apache.spark.deploy.history

import java.io.{File, IOException}
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.util.ManualClock

/** The test plays the part of Spark's event logging listener, which drives the writer. */
class TimeBasedRotatingEventLogFilesWriterTest {
  private val base = Files.createTempDirectory("eventlogs").toFile
  private val conf = new SparkConf()
    .set("spark.eventLog.rotation.interval", "10s")
    .set("spark.eventLog.rotation.minFileSize", "100b")
    .set("spark.eventLog.rotation.maxFilesToRetain", "2")
  private val clock = new ManualClock(System.currentTimeMillis())

  private def writer(conf: SparkConf = conf) = new TimeBasedRotatingEventLogFilesWriter(
    "app-1", None, base.toURI, conf, new Configuration(), clock)

  private def files(): Set[String] = new File(base, "eventlog_v2_app-1").list().toSet
    .filterNot(_.endsWith(".crc"))

  /**
   * One event line is 62 characters plus a newline, 63 bytes, which is below the 100-byte minimum.
   * Two lines, 126 bytes, are above it.
   */
  private val event = "{\"Event\":\"" + ("x" * 50) + "\"}"

  @Test
  def rotatesByTimeAndSizeAndKeepsTheNewestFiles(): Unit = {
    val w = writer()
    w.start()
    assertEquals(Set("appstatus_app-1.inprogress", "app-1.inprogress"), files())
    w.writeEvent(event, flushLogger = true)
    clock.advance(11000)
    // The interval has passed but the file is still below the minimum size.
    w.writeEvent(event, flushLogger = true)
    assertEquals(Set("appstatus_app-1.inprogress", "app-1.inprogress"), files())
    // With 126 bytes written and the interval passed, the file is rotated to events_1, holding the
    // two lines already written.
    w.writeEvent(event, flushLogger = true)
    assertTrue(files().contains("events_1_app-1"))
    assertEquals(2, Files.readAllLines(new File(base, "eventlog_v2_app-1/events_1_app-1").toPath).size)

    // Each round fills the current file past 100 bytes, moves the clock 11 s and writes once more,
    // producing events_2 and then events_3.
    for (_ <- 2 to 3) {
      Seq(event, event).foreach(w.writeEvent(_, flushLogger = true))
      clock.advance(11000)
      w.writeEvent(event, flushLogger = true)
    }
    // Past the retained count, but too young to be deleted.
    assertTrue(Set("events_1_app-1", "events_2_app-1", "events_3_app-1").subsetOf(files()))
    clock.advance(70000)
    Seq(event, event).foreach(w.writeEvent(_, flushLogger = true))
    // 70 s later the writes rotate events_4, and only the two newest rotated files, events_3 and
    // events_4, remain.
    w.writeEvent(event, flushLogger = true)
    assertEquals(Set("appstatus_app-1.inprogress", "app-1.inprogress", "events_3_app-1",
      "events_4_app-1"), files())

    w.stop()
    // Stopping rotates the in-progress file to events_5, drops .inprogress from the status file
    // and keeps the two newest rotated files.
    assertEquals(Set("appstatus_app-1", "events_4_app-1", "events_5_app-1"), files())
  }

  @Test
  def anExistingDirectoryFailsTheStartUnlessOverwriteIsSet(): Unit = {
    writer().start()
    assertThrows(classOf[IOException], () => writer().start())
    // conf.clone leaves the shared conf without the overwrite setting.
    val overwriting = writer(conf.clone.set("spark.eventLog.overwrite", "true"))
    overwriting.start()
    assertEquals(Set("appstatus_app-1.inprogress", "app-1.inprogress"), files())
  }
}
