package com.nortevik.spark.metrics

/** Execute the instrumented function in the sample. */
class SamplerAlways() extends Sampler {
  /**
   * Ignores `fun`; being by-name, it is never evaluated here.
   */
  override def sample[T](funInstrumented: => T, fun: => T): T = {
    funInstrumented
  }
}
