package com.nortevik.spark.util

object FrameProfiler {
  /**
   * Profiles `thunk` in the `group` category.
   * Returns the value returned by `thunk`.
   */
  def record[T](group: String, name: String)(thunk: => T): T = {
    // Evaluates the by-name thunk exactly once; exceptions propagate unchanged.
    thunk
  }
}
