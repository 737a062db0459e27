package org.apache.spark.shims

import org.apache.spark.SparkConf
import org.apache.spark.internal.config.{ConfigBuilder, ConfigEntry}

/** Reaches SparkConf's private[spark] typed entries from code outside Spark's packages. */
object ShimSparkConf {
  def configBuilder(key: String): ConfigBuilder = ConfigBuilder(key)

  implicit class ConfigEntryAccess(conf: SparkConf) {
    def get[T](entry: ConfigEntry[T]): T = conf.get(entry)
  }
}
