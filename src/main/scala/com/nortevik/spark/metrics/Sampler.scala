package com.nortevik.spark.metrics

/**
 * If `funInstrumented` should be measured, execute `funInstrumented`.
 * Otherwise, execute `fun`.
 */
trait Sampler {
  /**
   * Both parameters are by-name, so the branch not chosen need not run.
   */
  def sample[T](funInstrumented: => T, fun: => T): T
}
