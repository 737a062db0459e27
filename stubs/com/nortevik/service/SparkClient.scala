// Stand-in for the client product's SparkClient, which is not rebuilt here. Loading this object
// registers a SparkClientShim that works against the local SparkContext. Test and example
// classpath only; stubs/dbconnect/dbr_version.txt stands in for the client's version file.
package com.nortevik.service

import scala.reflect.ClassTag

import com.nortevik.spark.util.{SparkClientContext, SparkClientShim}
import org.apache.hadoop.conf.Configuration

import org.apache.spark.{SparkConf, TaskContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.shims.ShimSparkContext
import org.apache.spark.shims.ShimUtils.CallSite

object SparkClient {
  /** The session of a context that has none set. */
  val DEFAULT_SESSION_UUID = "00000000-0000-0000-0000-000000000000"

  /** Whether the client reports itself enabled. */
  @volatile var enabled = true

  private def context = ShimSparkContext.getActive.getOrElse(
    throw new IllegalStateException("No active SparkContext"))

  SparkClientContext.clientShim.set(new SparkClientShim {
    override def executeRDD[T: ClassTag, U: ClassTag](
        rdd: RDD[T],
        func: (TaskContext, Iterator[T]) => U,
        partitions: Seq[Int],
        callSite: CallSite): Seq[(Int, U)] =
      partitions.zip(rdd.sparkContext.runJob(rdd, func, partitions))

    override def clientEnabled: Boolean = enabled

    override def currentSessionUUID: String =
      Option(context.getLocalProperty(SparkClientContext.SESSION_UUID_PROP))
        .getOrElse(DEFAULT_SESSION_UUID)

    override def resolveRelation(table: Object, options: Object, plan: Option[Object]): Object =
      throw new UnsupportedOperationException("No catalog in the client stand-in")

    override def refreshTable(database: String, table: String): Unit = ()

    override def getServerHadoopConf(): Configuration = context.hadoopConfiguration

    override def getServerSparkConf(): SparkConf = context.getConf

    override def isCatalogRegistered(catalogName: String): Boolean = false

    override def resetForTesting(): Unit = enabled = true

    override def isCachedTable(identifier: Seq[String]): Boolean = false
  })
}
