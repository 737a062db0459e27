package org.apache.spark.subresultcache

import java.io.{InputStream, OutputStream}

import org.apache.spark.SparkConf
import org.apache.spark.subresultcache.SubResultCache._

trait SubResultCache[I <: InputStream, O <: OutputStream] {

  /**
   * Returning false makes the manager fall back to the noop cache.
   */
  def initialize(conf: SparkConf): Boolean

  def getMetadata(key: Key): Option[Metadata]

  def get(key: Key): Option[CacheGetResult[I]]

  /**
   * The put result returned here is what commit takes for the same key.
   */
  def create(key: Key, userMetadata: Option[Map[String, String]]): Option[CachePutResult[O]]

  def commit(key: Key, putResult: CachePutResult[O]): Boolean

  def remove(key: Key): Unit

  def hasCacheGroup(key: Key): Boolean

  def isEnabled: Boolean

}

object SubResultCache {
  trait Key {
    def key: String

    /**
     * Optional group name. hasCacheGroup asks whether the key's group exists.
     */
    def keyGroup: Option[String]
  }

  trait Metadata {
    def lastModified: Long

    def userMetadata: Map[String, String]
  }

  trait CacheGetResult[I] {
    def metadata: Metadata

    def inputStream: I
  }

  trait CachePutResult[O] {
    def outputStream: O
  }
}
