package com.nortevik.spark.metrics

import java.util.concurrent.atomic.AtomicLong

/** Executes the instrumented function once in each period of calls, the plain one otherwise. */
class SamplerWithPeriod(period: Long = 100) extends Sampler {
  private val calls = new AtomicLong()

  override def sample[T](funInstrumented: => T, fun: => T): T = {
    if (calls.getAndIncrement() % period == 0) funInstrumented else fun
  }
}
