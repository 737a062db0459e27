package org.apache.spark.util

/** Represents a service that aggregate profiling results from slaves (executors). */
trait ProfilerMaster {
  /**
   * Declared without a result type, so it returns Unit.
   */
  def result(executorId: String, runId: String, path: Option[String], done: Boolean)
  /**
   * Called once per executor whose slave can profile.
   */
  def add(executorId: String, slave: ProfilerSlave): Unit
}
