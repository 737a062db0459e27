package org.apache.spark.shims

import org.apache.spark.broadcast.Broadcast

/** Reaches Broadcast's private[spark] isValid from code outside Spark's packages. */
object ShimBroadcast {
  implicit class BroadcastValidity(broadcast: Broadcast[_]) {
    def isValid: Boolean = broadcast.isValid
  }
}
