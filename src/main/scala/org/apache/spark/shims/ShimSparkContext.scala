package org.apache.spark.shims

import org.apache.spark.SparkContext

/** Forwards SparkContext's private[spark] members to code outside Spark's packages. */
object ShimSparkContext {
  def getActive: Option[SparkContext] = SparkContext.getActive

  val SPARK_JOB_GROUP_ID: String = SparkContext.SPARK_JOB_GROUP_ID
}
