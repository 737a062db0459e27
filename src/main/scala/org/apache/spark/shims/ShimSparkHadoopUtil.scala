package org.apache.spark.shims

import org.apache.hadoop.conf.Configuration

import org.apache.spark.SparkConf
import org.apache.spark.deploy.SparkHadoopUtil

/** Forwards Spark's private[spark] SparkHadoopUtil to code outside Spark's packages. */
object ShimSparkHadoopUtil {
  def get: ShimSparkHadoopUtil.type = this

  def newConfiguration(conf: SparkConf): Configuration = SparkHadoopUtil.get.newConfiguration(conf)
}
