/*
 * Used when no real sub-result cache is usable: initialization reports success, every lookup finds
 * nothing, create offers no stream, commit reports failure and removal does nothing.
 */
package org.apache.spark.subresultcache

import org.apache.spark.SparkConf

import java.io.{DataInputStream, DataOutputStream}

private object NoopSubResultCache extends SubResultCache[DataInputStream, DataOutputStream] {

  override def initialize(conf: SparkConf): Boolean = true

  override def getMetadata(key: SubResultCache.Key): Option[SubResultCache.Metadata] = None

  override def get(key: SubResultCache.Key): Option[SubResultCache.CacheGetResult[DataInputStream]] = None

  override def create(key: SubResultCache.Key, userMetadata: Option[Map[String, String]]): Option[SubResultCache.CachePutResult[DataOutputStream]] = None

  override def commit(key: SubResultCache.Key, putResult: SubResultCache.CachePutResult[DataOutputStream]): Boolean = false

  override def remove(key: SubResultCache.Key): Unit = ()

  override def hasCacheGroup(key: SubResultCache.Key): Boolean = false

  /**
   * Reporting false makes the manager's isEnabled false whatever the configuration says.
   */
  override def isEnabled: Boolean = false

}
