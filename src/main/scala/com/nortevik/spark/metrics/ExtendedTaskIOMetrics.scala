/*
 * Times a read call and adds its duration, plus the byte count it returns when that count is
 * positive, to the current Spark task's input metrics. The task's InputMetrics, the sampling
 * setting and the sampler are captured once when the mixing object is constructed.
 * withTimeAndBytesReadMetric builds a measured version of the read and hands both versions to the
 * sampler, which picks one to run. When the object is built outside a task, no metrics are
 * updated.
 */
package com.nortevik.spark.metrics

import scala.math.Numeric

import org.apache.spark.TaskContext
import org.apache.spark.executor.InputMetrics
import org.apache.spark.internal.Logging
import org.apache.spark.shims.ShimSparkContext
import org.apache.spark.shims.ShimInputMetrics._

/**
 * Adds a method to measure time and bytes read to Spark.
 */
trait ExtendedTaskIOMetrics extends Logging {
  // Spark InputMetrics for the current task
  private val taskInputMetrics: Option[InputMetrics] = if (TaskContext.get != null) {
    Some(TaskContext.get().taskMetrics().inputMetrics)
  } else None

  private val spark = ShimSparkContext.getActive

  /**
   * Sampling counts as enabled when no Spark context is active.
   */
  private val isSamplingEnabled = spark.map { sc =>
    sc.getConf.getBoolean(
      FileSystemWithMetrics.FILESYSTEM_METRICS_SAMPLING_KEY,
      FileSystemWithMetrics.FILESYSTEM_METRICS_SAMPLING_DEFAULT
    )
  }.getOrElse(true)

  /**
   * When sampling is disabled, SamplerAlways runs the measured version on every call.
   */
  private val sampler: Sampler = if (isSamplingEnabled) {
    new SamplerWithPeriod()
  } else {
    new SamplerAlways()
  }

  private def withTimeMetric[T](f: => T, updateMetrics: Long => Unit): T = {
    val startTime = System.nanoTime()
    val ret = f
    val endTime = System.nanoTime()
    val timeTaken = endTime - startTime
    updateMetrics(timeTaken)
    ret
  }

  private def withTimeAndBytesMetric[T: Numeric](f: => T,
                                                 updateTimeMetrics: Long => Unit,
                                                 updateBytesMetrics: T => Unit): T = {
    val ret = withTimeMetric(f, updateTimeMetrics)
    updateBytesMetrics(ret)
    ret
  }

  // Update "sampled" time metrics
  private def updateSampledTimeRead(time: Long): Unit = {
    taskInputMetrics.map(_.incSampledTimeRead(time))
  }

  // Update "sampled" size metrics
  private def updateSampledBytesRead(bytes: Int): Unit = {
    // A return of 0 or a negative count, such as -1 at end of stream, adds no bytes.
    if (bytes > 0) {
      taskInputMetrics.map(_.incSampledBytesRead(bytes))
    }
  }

  def withTimeAndBytesReadMetric(f: => Int): Int = {
    // Time the function and update "sampled" input metrics
    def fSampled: Int =
      withTimeAndBytesMetric[Int](f, updateSampledTimeRead, updateSampledBytesRead)

    // f is by-name, so the read runs only inside the version the sampler evaluates, once per call.
    sampler.sample(fSampled, f)
  }
}
