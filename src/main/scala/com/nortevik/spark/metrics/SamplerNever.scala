package com.nortevik.spark.metrics

/** Never execute the instrumented function in the sample. */
class SamplerNever() extends Sampler {
  /**
   * Ignores `funInstrumented`; being by-name, it is never evaluated here.
   */
  override def sample[T](funInstrumented: => T, fun: => T): T = {
    fun
  }
}
