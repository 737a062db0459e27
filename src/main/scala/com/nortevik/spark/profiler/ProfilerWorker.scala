/*
 * Declares a worker that runs one submitted action at a time, stoppable and shut down separately.
 */
package com.nortevik.spark.profiler

trait ProfilerWorker {
  def submit(action: (Long => Boolean) => Unit): Unit
  def isRunning: Boolean
  def stop(): Unit
  def shutdown(): Unit
}
