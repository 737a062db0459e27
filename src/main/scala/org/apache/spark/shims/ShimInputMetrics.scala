package org.apache.spark.shims

import java.util.{Collections, WeakHashMap}
import java.util.concurrent.atomic.AtomicLong

import org.apache.spark.executor.InputMetrics

/**
 * Sampled read time and bytes of a task, which Spark 3.5's InputMetrics has no place for; they
 * are kept beside the task's InputMetrics for as long as it lives.
 */
object ShimInputMetrics {
  private class Sampled {
    val timeRead = new AtomicLong
    val bytesRead = new AtomicLong
  }

  private val sampled = Collections.synchronizedMap(new WeakHashMap[InputMetrics, Sampled])

  private def of(metrics: InputMetrics): Sampled =
    sampled.computeIfAbsent(metrics, _ => new Sampled)

  implicit class SampledInputMetrics(metrics: InputMetrics) {
    def incSampledTimeRead(v: Long): Unit = of(metrics).timeRead.addAndGet(v)
    def incSampledBytesRead(v: Long): Unit = of(metrics).bytesRead.addAndGet(v)
    def sampledTimeRead: Long = of(metrics).timeRead.get
    def sampledBytesRead: Long = of(metrics).bytesRead.get
  }
}
