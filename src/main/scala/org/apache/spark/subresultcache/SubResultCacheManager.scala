/*
 * Chooses the process's sub-result cache once, at construction: when the enable flag is set it
 * loads the configured class reflectively through its no-argument constructor and calls initialize
 * on it, and any failure, or initialize returning false, leaves the no-op cache in place. Each
 * operation is returned as a function that captures whichever cache was current when it was
 * fetched.
 */
package org.apache.spark.subresultcache

import java.io.{DataInputStream, DataOutputStream}

import org.apache.spark.SparkConf
import org.apache.spark.internal.Logging
import org.apache.spark.internal.config._
import com.nortevik.spark.DatabricksSparkConf._
import org.apache.spark.subresultcache.SubResultCache._
import org.apache.spark.util.Utils

private[spark] class SubResultCacheManager(conf: SparkConf) extends Logging {

  private var cache: SubResultCache[DataInputStream, DataOutputStream] = NoopSubResultCache

  initialize()

  private def initialize(): Unit = {
    // Stays false when the feature flag is off, so the finally block then installs the no-op
    // cache.
    var initialized: Boolean = false;
    try {
      val subResultCacheEnabled = conf.get(SUB_RESULT_CACHE_ENABLED)
      logDebug(s"Sub-result caches config to enable ${subResultCacheEnabled}.")
      if (subResultCacheEnabled) {
        val className = conf.get(SUB_RESULT_CACHE_IMPLEMENTATION)
        val cacheClazz = Utils.classForName(className)
        // Only SubResultCache itself is checked by this cast, not its stream types; a class that
        // does not implement it fails with ClassCastException, which the Exception case below
        // catches.
        cache = cacheClazz.getConstructor().newInstance()
          .asInstanceOf[SubResultCache[DataInputStream, DataOutputStream]]
        initialized = cache.initialize(conf)
      }
    } catch {
      case _: ClassNotFoundException =>
        logError(s"Sub-result cache implementation class not found. Disabling cache.")
        initialized = false
      case _: NoClassDefFoundError =>
        logError(s"Sub-result cache implementation class not found. Disabling cache.")
        initialized = false
      case e: Exception =>
        logError(s"Sub-result cache cannot be initialized. Disabling cache.", e)
        initialized = false
    } finally {
      if (!initialized) {
        logInfo("Sub-result caches are disabled.")
        cache = NoopSubResultCache
      } else {
        logInfo("Sub-result caches is enabled.")
      }
    }
  }

  /**
   * Rereads the flag on every call, so both the flag and the chosen cache must agree for this to
   * be true.
   */
  def isEnabled: Boolean = conf.get(SUB_RESULT_CACHE_ENABLED) && cache.isEnabled

  def getMetadata: Key => Option[Metadata] = {
    val currentCache = cache
    (key: Key) => currentCache.getMetadata(key)
  }

  def get: Key => Option[CacheGetResult[DataInputStream]] = {
    val currentCache = cache
    (key: Key) => currentCache.get(key)
  }

  def create: (Key, Option[Map[String, String]]) => Option[CachePutResult[DataOutputStream]] = {
    val currentCache = cache
    (key: Key, userMetadata: Option[Map[String, String]]) => currentCache.create(key, userMetadata)
  }

  def commit: (Key, CachePutResult[DataOutputStream]) => Boolean = {
    val currentCache = cache
    (key: Key, putResult: CachePutResult[DataOutputStream]) => currentCache.commit(key, putResult)
  }

  def remove: Key => Unit = {
    val currentCache = cache
    (key: Key) => currentCache.remove(key)
  }

  def hasCacheGroup: Key => Boolean = {
    val currentCache = cache
    (key: Key) => currentCache.hasCacheGroup(key)
  }

}
