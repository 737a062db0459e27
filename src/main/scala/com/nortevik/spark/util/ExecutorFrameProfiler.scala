package com.nortevik.spark.util

object ExecutorFrameProfiler {
  /**
   * Marks the start of a profiled method (named `name`) in the `group` profiling category.
   * This implementation records nothing.
   */
  def recordStart(group: String, name: String): Unit = {}

  /**
   * Marks the end of a profiled method in the `group` profiling category.
   * This implementation records nothing.
   */
  def recordEnd(group: String, name: String): Unit = {}

  /**
   * Profiles `thunk` in the `group` category.
   * Returns the value returned by `thunk`.
   */
  def record[T](group: String, name: String)(thunk: => T): T = {
    // The by-name thunk is evaluated exactly once here, so results and exceptions pass through
    // unchanged.
    thunk
  }

}
