/*
 * Unpacks the async-profiler native tools for the current OS from classpath resources into a
 * private temp directory, then controls profiling of this same JVM by running jattach with text
 * commands. Output files go to a separate temp directory under caller-chosen names, so stop must
 * be given the name passed to start to get that run's result. Construction throws if the PID can't
 * be parsed, the OS is neither macOS nor Linux, or a resource is missing; tryCreate turns any such
 * failure into None.
 */
package com.nortevik.spark.profiler

import java.nio.file.{Files, Path}

import scala.collection.JavaConverters._
import scala.sys.process.{Process, ProcessLogger}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

import org.apache.commons.lang3.SystemUtils
import org.apache.spark.SparkException
import org.apache.spark.internal.Logging
import org.apache.spark.shims.{ShimUtils => Utils}
import org.sparkproject.guava.io.Closeables

class AsyncProfiler extends Logging {

  /**
   * A process name such as "4321@host" gives "4321"; a name not starting with digits followed by
   * "@" fails construction.
   */
  private val pid = Utils.getProcessName() match {
    case AsyncProfiler.PID_REGEX(p) => p
    case _ => throw new SparkException("Could not extract PID of the process")
  }
  private val profileDir = Utils.createTempDir().toPath
  private val profilerDir = Utils.createTempDir().toPath
  private val os = if (SystemUtils.IS_OS_MAC_OSX) {
    "mac"
  } else if (SystemUtils.IS_OS_LINUX) {
    "linux"
  } else {
    throw new SparkException("Current platform is not supported.")
  }
  /**
   * These must stay below os and profilerDir: fields initialise in textual order, so moving them
   * up would make unpackFile see null values.
   */
  private val jattach = unpackFile("jattach")
  private val profiler = unpackFile("libasyncProfiler.so")

  private def unpackFile(name: String): String = {
    val resource = s"/async-profiler/$os/$name"
    val stream = this.getClass.getResourceAsStream(resource)
    if (stream == null) {
      throw new SparkException(s"Cannot find required profiler resource: " +
        s"$resource. Are you sure you have included the native libraries in your Spark " +
        s"build?")
    }
    val path = profilerDir.resolve(name)
    try {
      // Without copy options this throws if the target exists, so each name is unpacked once into
      // the fresh directory.
      Files.copy(stream, path)
    } finally {
      Closeables.close(stream, false)
    }
    Utils.chmod700(path.toFile)
    path.toString
  }

  lazy val supportedEvents: Set[String] = {
    val file = profileDir.resolve("supportedEvents")
    // Being lazy, the profiler is run only on first access; the temporary list file is deleted
    // after parsing.
    runInProfiler(s"list,file=$file")
    // Drop the section header lines ("Basic events:", "Java method calls:"), keep the event names
    val events = Files.readAllLines(file).asScala
      .filterNot(_.trim.endsWith(":"))
      .map(_.trim)
      .toSet
    Files.delete(file)
    events
  }

  def start(name: String, event: String, interval: Long,
            separateThreads: Boolean): Unit = {
    val file = profileDir.resolve(name)
    val threads = if (separateThreads) ",threads" else ""
    runInProfiler(s"start,event=$event,file=$file,interval=$interval$threads")
  }

  def stop(name: String, format: String, minWidth: Double): Path = {
    val file = profileDir.resolve(name)
    runInProfiler(s"stop,file=$file,$format,minWidth=$minWidth")
    file
  }

  /**
   * Non-fatal errors are logged rather than rethrown, so cleanup paths can call this
   * unconditionally.
   */
  def abort(): Unit = {
    try {
      runInProfiler("stop")
    } catch {
      case NonFatal(e) =>
        logError("Failure while aborting profiler run", e)
    }
  }

  private def runInProfiler(action: String): Unit = {
    // exitValue blocks until jattach exits; its stdout is logged at debug level and stderr at
    // error level.
    val code = Process(Seq(jattach, pid, "load", profiler, "true", action))
      .run(ProcessLogger(logDebug(_), logError(_)))
      .exitValue()
    if (code == 255) {
      throw new SparkException(s"Profiler cannot be injected into process '$pid'.")
    } else if (code != 0) {
      throw new SparkException(s"Profiler exited with non-zero return code '$code'.")
    }
  }
}

object AsyncProfiler extends Logging {

  val PID_REGEX = "(\\d+)@.*".r

  def tryCreate(): Option[AsyncProfiler] = Try(new AsyncProfiler) match {
    case Success(instance) =>
      Some(instance)
    case Failure(throwable) =>
      if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
        logError("Cannot create AsyncProfiler instance", throwable)
      } else {
        logInfo("Cannot create AsyncProfiler instance (unsupported platform)")
      }
      None
  }
}
