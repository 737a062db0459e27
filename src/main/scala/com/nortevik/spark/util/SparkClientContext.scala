package com.nortevik.spark.util

import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.io.Source
import scala.util.control.NonFatal

import com.google.common.cache.{CacheBuilder, CacheLoader}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.internal.Logging
import org.apache.spark.status.api.v1.StageData
import org.apache.hadoop.conf.Configuration

import org.apache.spark.{SparkConf, TaskContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.shims.ShimBroadcast._
import org.apache.spark.shims.ShimUtils.CallSite
import org.apache.spark.shims.{ShimUtils => Utils}

object SparkClientContext extends Logging {

  /**
   * The DBR version the client is compiled against.
   */
  lazy val versionNum: String = try {
    Utils.tryWithResource(getClass.getResourceAsStream("/dbconnect/dbr_version.txt")) { input =>
      // An empty resource makes head throw, which the non-fatal handler below turns into the
      // default version.
      Source.fromInputStream(input).getLines().toSeq.head
    }
  } catch {
    case NonFatal(_) => "10.4.x"
  }

  /**
   * Computed once on first access and may trigger shim initialization. A later change in
   * clientEnabled is not reflected.
   */
  lazy val compatibleServerVersions: Set[String] = if (clientEnabled) {
    val version = try {
      // Keep only the major and minor parts of the version
      val majorMinorVersionNum = versionNum.split("\\.").toList.take(2).mkString(".")
      "dbr-" + majorMinorVersionNum
    } catch {
      case NonFatal(_) =>
        "dbr-test-version"
    }
    Set(version)
  } else {
    Set(SparkServerContext.serverVersion)
  }

  val encounteredUnsupportedOperation = new AtomicReference[String](null)

  /**
   * The git hash of the client.
   */
  lazy val clientGitHash: String = org.apache.spark.SPARK_REVISION

  val SESSION_UUID_PROP = "spark.databricks.sessionUUID"
  val API_TOKEN_ENV_VARIABLE = "DATABRICKS_API_TOKEN"
  val CLUSTER_ID_ENV_VARIABLE = "DATABRICKS_CLUSTER_ID"
  val ORG_ID_ENV_VARIABLE = "DATABRICKS_ORG_ID"
  val SHARD_ADDRESS_ENV_VARIABLE = "DATABRICKS_ADDRESS"
  val PORT_ENV_VARIABLE = "DATABRICKS_PORT"

  private[nortevik] val activeStages = new AtomicReference[Seq[StageData]](Nil)
  private[nortevik] val clientShim = new AtomicReference[SparkClientShim](null)

  private def shim: SparkClientShim = {
    val shim = clientShim.get()
    if (shim != null) {
      shim
    } else {
      // Loading this object's class is relied on to fill clientShim as a side effect. A
      // ClassNotFoundException from here reaches the caller.
      Utils.withContextClassLoader(Utils.getSparkClassLoader) {
        // Kick-start Spark client initialization
        Utils.classForName("com.nortevik.service.SparkClient$")
      }
      val shim = clientShim.get()
      if (shim != null) {
        shim
      } else {
        // The class loaded but clientShim was still not set, so initialization is treated as
        // failed and retried on the next call.
        throw new IllegalStateException("Spark client shim initialization failed")
      }
    }
  }

  def remoteTesting: Boolean = {
    // Assumes remote testing is enabled if the service address has been modified.
    sys.env.getOrElse("SPARK_DATABRICKS_TEST_SERVICE_ADDR", "localhost") != "localhost"
  }

  def localRpcEnabled: Boolean = {
    // If enabled, the client will not make RPC calls to itself,
    // but instead directly invoke operations on the local SparkClientImpl object.
    sys.env.getOrElse("DBCONNECT_CLIENT_LOCAL_RPC_ENABLED", "false").toLowerCase(Locale.ROOT).toBoolean
  }

  /** Returns the override for the Databricks API URL, if set. */
  def clientApiUrlOpt: Option[String] = sys.env.get("DBCONNECT_CLIENT_API_URL")

  /**
   * Returns the list of Spark stages actively running, from the perspective of the Spark Client.
   */
  def remoteActiveStages: Seq[StageData] = activeStages.get()

  /**
   * Whether Spark client is enabled.
   */
  def clientEnabled: Boolean = {
    try {
      shim.clientEnabled
    } catch {
      // Only a missing class counts as "not enabled". The IllegalStateException from a failed shim
      // setup still propagates.
      case _: ClassNotFoundException => false // if the com.nortevik classes don't exist
    }
  }

  /**
   * Executes potentially a subset of partitions in an RDD through the client shim,
   * and returns the result of each partition.
   */
  def executeRDD[T: scala.reflect.ClassTag, U: scala.reflect.ClassTag](
      rdd: RDD[T],
      func: (TaskContext, Iterator[T]) => U,
      partitions: Seq[Int],
      callSite: CallSite): Seq[(Int, U)] = {
    shim.executeRDD(rdd, func, partitions, callSite)
  }

  /**
   * Broadcasts to be sync-ed, keyed by broadcast id and held weakly.
   */
  private val broadcastsToSync = new ConcurrentHashMap[Long, WeakReference[Broadcast[_]]]

  def addBroadcastToSync(b: Broadcast[_]): Unit =
    // A second add with the same id replaces the earlier reference.
    broadcastsToSync.put(b.id, new WeakReference[Broadcast[_]](b))

  def removeBroadcastToSync(id: Long): Unit = broadcastsToSync.remove(id)

  def getBroadcastsToSync: Map[Long, Broadcast[_]] = {
    val result = mutable.Map[Long, Broadcast[_]]()
    // ConcurrentHashMap iteration is weakly consistent, so removing entries inside this loop does
    // not throw. Stale entries are pruned only when this method runs.
    for ((k, v) <- broadcastsToSync.asScala) {
      val b = v.get()
      // Covers broadcasts that were garbage collected (null referent) and those destroyed or
      // unpersisted but still reachable.
      if (b != null && b.isValid) {
        result.put(k, b)
      } else {
        broadcastsToSync.remove(k)
        logInfo(s"Removed invalidated broadcast from sync list: $k")
      }
    }
    result.toMap
  }

  /**
   * The client-side context.  This stores mappings of local files which need to be
   * transported to the server for a given session.
   */
  private val clientJars = CacheBuilder.newBuilder().build[String, mutable.Set[File]](
    new CacheLoader[String, mutable.Set[File]] {
      // Every unseen sessionUUID gets a fresh empty set, so lookups never return null. Even a
      // read-only lookup creates and keeps an entry.
      override def load(sessionUUID: String): mutable.Set[File] =
        ConcurrentHashMap.newKeySet[File]().asScala
    })

  private val clientFiles = CacheBuilder.newBuilder().build[String, mutable.Set[File]](
    new CacheLoader[String, mutable.Set[File]] {
      override def load(sessionUUID: String): mutable.Set[File] =
        ConcurrentHashMap.newKeySet[File]().asScala
    })

  /**
   * Exposed for testing purpose.
   */
  def resetForTesting(): Unit = {
    clientJars.invalidateAll()
    clientFiles.invalidateAll()
    broadcastsToSync.clear()
    // Resets the shim only if it was already created, without starting client initialization.
    Option(clientShim.get()).foreach(_.resetForTesting())
  }

  /**
   * Adds a jar to be sync-ed for the active sessionUUID.
   */
  def addJarToSync(file: File): Unit = {
    logInfo(s"Adding jar $file to sync with DBR server.")
    // The file is tied to whichever session is current at call time. Adding the same file twice
    // keeps one entry.
    clientJars.get(shim.currentSessionUUID) += file
  }

  /**
   * Adds a file to be sync-ed for the active sessionUUID.
   */
  def addFileToSync(file: File): Unit = {
    logInfo(s"Adding file $file to sync with DBR server.")
    clientFiles.get(shim.currentSessionUUID) += file
  }

  /**
   * Returns a set of jar files associated with the provided sessionUUID to be sync-ed.
   */
  def jarsToSyncForClient(sessionUUID: String): Seq[File] =
    clientJars.get(sessionUUID).toSeq

  /**
   * Returns a set of files associated with the provided sessionUUID to be sync-ed.
   */
  def filesToSyncForClient(sessionUUID: String): Seq[File] =
    clientFiles.get(sessionUUID).toSeq

  /**
   * Returns whether `catalogName` is registered in the Catalog Manager on the server.
   */
  def isCatalogRegistered(catalogName: String): Boolean =
    shim.isCatalogRegistered(catalogName)

  def resolveRelation(table: Object, options: Object, plan: Option[Object] = None): Object =
    shim.resolveRelation(table, options, plan)

  def refreshTable(database: String, table: String): Unit =
    shim.refreshTable(database, table)

  def getServerHadoopConf(): Configuration = shim.getServerHadoopConf()

  def getServerSparkConf(): SparkConf = shim.getServerSparkConf()

  def isCachedTable(identifier: Seq[String]): Boolean =
    shim.isCachedTable(identifier)
}

/**
 * SparkClient APIs exposed to the 'client' package.
 * See SparkClientContext on what each API does.
 */
trait SparkClientShim {

  /**
   * Executes potentially a subset of partitions in an RDD, and returns the result of each
   * partition.
   */
  def executeRDD[T: scala.reflect.ClassTag, U: scala.reflect.ClassTag](
      rdd: RDD[T],
      func: (TaskContext, Iterator[T]) => U,
      partitions: Seq[Int],
      callSite: CallSite): Seq[(Int, U)]

  def clientEnabled: Boolean

  /**
   * Returns a unique UUID for the Spark session of this particular client-driver.
   */
  def currentSessionUUID: String

  def resolveRelation(table: Object, options: Object, plan: Option[Object]): Object

  def refreshTable(database: String, table: String): Unit

  def getServerHadoopConf(): Configuration

  def getServerSparkConf(): SparkConf

  def isCatalogRegistered(catalogName: String): Boolean

  /**
   * Clean up any states associated with the shim. This is for testing only.
   */
  def resetForTesting(): Unit

  def isCachedTable(identifier: Seq[String]): Boolean
}
