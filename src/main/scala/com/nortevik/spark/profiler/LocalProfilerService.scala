package com.nortevik.spark.profiler

import java.io.{Closeable, IOException}
import java.nio.file.Files.exists
import java.nio.file.{Files, Path => NioPath}
import java.util.zip.GZIPOutputStream

import scala.util.Try
import scala.util.control.NonFatal

import org.apache.hadoop.fs.{FileSystem, Path}
import org.sparkproject.guava.io.Closeables

import org.apache.spark.SparkConf
import org.apache.spark.shims.{ShimSparkHadoopUtil => SparkHadoopUtil}
import org.apache.spark.shims.ShimSparkConf._
import org.apache.spark.internal.Logging
import org.apache.spark.util.{ProfilerSlave, ProfilerMaster}

import com.nortevik.spark.DatabricksSparkConf._

/**
 * Implementation of the local profiling services.
 */
class LocalProfilerService(
   executorId: String,
   master: ProfilerMaster,
   conf: SparkConf,
   profiler: Option[AsyncProfiler],
   worker: ProfilerWorker) extends ProfilerSlave with Closeable with Logging {

  private lazy val configuration = SparkHadoopUtil.get.newConfiguration(conf)

  def canProfile: Boolean = profiler.isDefined

  def supportedEvents(): Set[String] = profiler.map(_.supportedEvents).getOrElse(Set.empty)

  // Profile results are saved under the 'profiler path'. If the cluster id is defined,
  // it is used as a sub directory.
  lazy val resultDir: Option[Path] =
    Option(conf.get(Profiler.PROFILER_PATH)).map { p =>
      // Adds the cluster id when set, e.g. "/p" with "c1" becomes "/p/c1".
      conf.get(Profiler.CLUSTER_ID).foldLeft(new Path(p)) { case (parent, child) =>
        new Path(parent, child)
      }
    }

  override def start(parameters: RunParameters): Unit =  profiler.foreach { p =>
    // Start a new profiling run.
    if (worker.isRunning) {
      // If the worker is still running, then signal to the master that this run has
      // finished, without any results.
      master.result(executorId, parameters.runId, None, true)
    } else {
      worker.submit { await =>
        // Profile until done or until instructed to stop.
        var isRunning = false

        // Aborts only a profiler that was started and not yet stopped, then sends a final empty
        // result so the master does not wait on this run.
        def abortOnException(): Unit = {
          if (isRunning) {
            p.abort()
          }
          worker.stop()
          master.result(executorId, parameters.runId, None, true)
        }

        try {
          val isSingleRun = parameters.sleepTimeInMs <= 0
          var done = false
          while (!done) {
            val name = generateName(parameters)
            isRunning = true
            p.start(
              name,
              parameters.event,
              parameters.samplingInterval,
              parameters.separateThreads)
            // If this is just a warm-up run then skip straight away
            done = parameters.warmUp || await(parameters.profilingTimeInMs) || isSingleRun
            val location = p.stop(name, parameters.format, parameters.minWidth)
            isRunning = false
            val result = saveResult(name, location, parameters.location, parameters.warmUp)
            // A worker still running would refuse the next start, so its session ends first.
            if (done) worker.stop()
            master.result(executorId, parameters.runId, result, done)
            if (!done) {
              // ... wait until the next run, or until instructed to stop.
              done = await(parameters.sleepTimeInMs)
              if (done) {
                // The stop came during the sleep, so no new profile exists. An empty final result
                // closes the run.
                master.result(executorId, parameters.runId, None, done)
              }
            }
          }
        } catch {
          // NonFatal does not match InterruptedException, so this case is needed for the abort and
          // the report. It is rethrown so the worker still sees the interrupt.
          case t: InterruptedException =>
            abortOnException()
            throw t
          case NonFatal(t) =>
            abortOnException()
            logError("Error in Profiler.", t)
        }
      }
    }
  }

  override def stop(): Unit = {
    // Signal the profiler that it should stop running.
    worker.stop()
  }

  /**
   * Save the profile results to the result directory (if defined). Otherwise, the
   * original result path is returned. Results are compressed
   * using the 'gzip' codec
   *
   * The original result is removed once it has been copied, or when noOp is set.
   *
   * @param name the name of the profile.
   * @param path path to original result.
   * @return new location, the original if no result directory is defined, or None.
   */
  private def saveResult(
      name: String, path: NioPath, primaryResultDir: Option[String], noOp: Boolean): Option[String] = {
    val resultDir = resolveFsAndDir(primaryResultDir)
    if (!exists(path)) {
      logWarning(s"Profile '$path' does not seem to exist.")
      return None
    }
    if (noOp) {
      Files.delete(path)
      return None
    }
    resultDir match {
      case Some((fs, dir)) =>
        val dest = new Path(dir, s"$name.gz")
        var os: GZIPOutputStream = null
        try {
          os = new GZIPOutputStream(fs.create(dest), 8192)
          Files.copy(path, os)
          // Closing inside the try writes the gzip trailer, so a failed flush still reaches the
          // cleanup below.
          Closeables.close(os, false)
          Option(dest.toString)
        } catch {
          case NonFatal(e: IOException) =>
            logError(s"Cannot move the compressed profile '$path' " +
              s"to the output location '$dir'.", e)
            Closeables.close(os, true)
            // Remove the partially written target.
            if (fs.exists(dest)) {
              fs.delete(dest, false)
            }
            None
        } finally {
          // The local file is removed whether or not the copy succeeded.
          Files.delete(path)
        }
      case None =>
        Option(path.toString)
    }
  }

  private def resolveFsAndDir(dirOpt: Option[String]): Option[(FileSystem, Path)] = {
    def toFsAndDir(dir: Path): Option[(FileSystem, Path)] = {
      Try(dir.getFileSystem(configuration) -> dir).toOption
    }
    // The per-run location wins. It falls back to resultDir when absent or when its filesystem
    // cannot be resolved.
    dirOpt.flatMap(dir => toFsAndDir(new Path(dir))).orElse(resultDir.flatMap(toFsAndDir))
  }

  /**
   * Generate a unique name for the profile.
   */
  private def generateName(parameters: RunParameters): String = {
    // A comma-separated format yields several outputs, so a generic extension is used.
    val extension = if (parameters.format.contains(",")) {
      "profile"
    } else if (parameters.format.startsWith("tree")) {
      "html"
    } else if (parameters.format == "flamegraph") {
      "html"
    } else {
      parameters.format
    }
    // For example "exec1-7-<millis>.html". The millisecond stamp separates repeated runs of one
    // runId.
    s"$executorId-${parameters.runId}-${System.currentTimeMillis()}.$extension"
  }

  override def close(): Unit = {
    worker.shutdown()
  }
}
