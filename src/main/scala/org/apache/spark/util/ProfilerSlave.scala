package org.apache.spark.util

import com.nortevik.spark.profiler.RunParameters

/** Represents an individual profiler process in an executor. */
trait ProfilerSlave {
  /**
   * Declared without a result type, so it returns Unit, like stop.
   */
  def start(parameters: RunParameters)
  def stop(): Unit
}
