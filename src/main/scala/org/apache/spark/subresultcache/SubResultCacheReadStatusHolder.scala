/*
 * Keeps a per-thread read status, holding the cache key, whether the source is cached, and a
 * counter for rows read from non-cached sources, in an inheritable thread-local. Child threads
 * inherit the parent's AtomicReference itself, so setval in either thread replaces the status both
 * see.
 */
package org.apache.spark.subresultcache

import java.util.concurrent.atomic.AtomicReference

import org.apache.spark.subresultcache.SubResultCache.Key
import org.apache.spark.util.LongAccumulator

private[spark] object SubResultCacheReadStatusHolder {

  private class SubResultCacheReadStatus(
      val key: Option[Key],
      val cachedSource: Boolean
  ) {
    val _nonCacheRowsRead = new LongAccumulator

    def this() {
      this(None, false)
    }
  }

  //不要设置为null，当从cache中读取时，其多次读取应该保留原先数据源的信息，如key和cache状态
  //如果后续从一个非cache的数据源读取，则应该显式调用 setval 来控制并覆盖cache状态
  private[this] val cacheSource: InheritableThreadLocal[AtomicReference[SubResultCacheReadStatus]] = new InheritableThreadLocal[AtomicReference[SubResultCacheReadStatus]] {
    override def initialValue(): AtomicReference[SubResultCacheReadStatus] = {
      new AtomicReference[SubResultCacheReadStatus](new SubResultCacheReadStatus())
    }
  }

  def setval(key: Option[Key] = None, cachedSource: Boolean = false): Unit = {
    // Each call builds a fresh status, so the non-cached row counter restarts at zero.
    cacheSource.get().set(new SubResultCacheReadStatus(key,cachedSource))
  }

  def unset(): Unit = {
    cacheSource.remove()
  }

  def initialize(): Unit = {
    // Creates the reference now, so threads started afterwards share it rather than making their
    // own.
    cacheSource.get()
  }

  def getCacheKey: Option[Key] = cacheSource.get().get().key

  def isCachedSource: Boolean = cacheSource.get().get().cachedSource
    
  def getNonCachedRowsAccumulator: LongAccumulator = cacheSource.get().get()._nonCacheRowsRead
}
