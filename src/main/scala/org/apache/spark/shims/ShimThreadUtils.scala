package org.apache.spark.shims

import java.util.concurrent.ThreadFactory

import org.apache.spark.util.ThreadUtils

/** Forwards Spark's private[spark] ThreadUtils to code outside Spark's packages. */
object ShimThreadUtils {
  def namedThreadFactory(prefix: String): ThreadFactory = ThreadUtils.namedThreadFactory(prefix)
}
