/*
 * Checks SubResultCacheManager, which loads the cache class named in the configuration when the
 * cache is enabled. When it is disabled, or that class cannot be loaded, built or initialized, the
 * manager acts as a disabled cache whose create gives None. InMemorySubResultCache is the
 * implementation used: create opens a pending byte buffer, commit moves it into the results, and
 * get and getMetadata read committed results. The last test checks that threads started after
 * SubResultCacheReadStatusHolder is set see its read status, later changes included.
 */
package org.apache.spark.subresultcache

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.util.concurrent.atomic.AtomicReference

import scala.collection.concurrent.TrieMap

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.subresultcache.SubResultCache._

case class TestKey(key: String, keyGroup: Option[String] = None) extends Key

/** A caller's cache implementation that keeps committed results in memory. */
class InMemorySubResultCache extends SubResultCache[DataInputStream, DataOutputStream] {
  /**
   * Committed results by key string, each with its metadata and bytes.
   */
  private val results = TrieMap[String, (CacheMetaData, Array[Byte])]()
  /**
   * Buffers created but not yet committed, each with its user metadata.
   */
  private val pending = TrieMap[String, (ByteArrayOutputStream, Option[Map[String, String]])]()

  /**
   * Returning false when test.cache.refuse is set lets a test make initialization refuse.
   */
  override def initialize(conf: SparkConf): Boolean = !conf.getBoolean("test.cache.refuse", false)
  override def getMetadata(key: Key): Option[Metadata] = results.get(key.key).map(_._1)
  override def get(key: Key): Option[CacheGetResult[DataInputStream]] = results.get(key.key).map {
    case (meta, bytes) => SubResultCacheGetResult(meta, new DataInputStream(new ByteArrayInputStream(bytes)))
  }
  override def create(key: Key, userMetadata: Option[Map[String, String]])
  : Option[CachePutResult[DataOutputStream]] = {
    val bytes = new ByteArrayOutputStream()
    pending.put(key.key, (bytes, userMetadata))
    Some(SubResultCachePutResult(new DataOutputStream(bytes)))
  }
  /**
   * Commit succeeds only for a key with a pending buffer. The stream is flushed before its bytes
   * are copied, and the metadata gets 1L and the user metadata, or an empty map.
   */
  override def commit(key: Key, putResult: CachePutResult[DataOutputStream]): Boolean =
    pending.remove(key.key).exists { case (bytes, meta) =>
      putResult.outputStream.flush()
      results.put(key.key, (CacheMetaData(1L, meta.getOrElse(Map())), bytes.toByteArray))
      true
    }
  override def remove(key: Key): Unit = results.remove(key.key)
  /**
   * True when some committed key equals the given key's group.
   */
  override def hasCacheGroup(key: Key): Boolean = results.keySet.exists(k => key.keyGroup.contains(k))
  override def isEnabled: Boolean = true
}

/**
 * Lacks a no-argument constructor, which makes it one of the setups that must leave the manager
 * disabled.
 */
class NoDefaultConstructorCache(name: String) extends InMemorySubResultCache

class SubResultCacheManagerTest {
  private def enabled(implementation: String) = new SparkConf()
    .set("spark.subResultCache.enabled", "true")
    .set("spark.subResultCache.implementation", implementation)

  @Test
  def aCallersImplementationIsUsedWhenEnabled(): Unit = {
    val off = new SubResultCacheManager(new SparkConf())
    assertFalse(off.isEnabled)
    assertEquals(None, off.create(TestKey("k"), None))

    val manager = new SubResultCacheManager(enabled(classOf[InMemorySubResultCache].getName))
    assertTrue(manager.isEnabled)
    val put = manager.create(TestKey("k"), Some(Map("rows" -> "2"))).get
    put.outputStream.writeInt(42)
    assertTrue(manager.commit(TestKey("k"), put))
    assertEquals(42, manager.get(TestKey("k")).get.inputStream.readInt())
    assertEquals(Map("rows" -> "2"), manager.getMetadata(TestKey("k")).get.userMetadata)
    assertTrue(manager.hasCacheGroup(TestKey("other", Some("k"))))
    // remove is taken as a function value and then applied.
    val remove = manager.remove
    remove(TestKey("k"))
    assertEquals(None, manager.get(TestKey("k")))
  }

  @Test
  def aBrokenImplementationFallsBackToTheNoopCache(): Unit = {
    for (conf <- Seq(enabled("no.such.Cache"), enabled(classOf[NoDefaultConstructorCache].getName),
        enabled(classOf[InMemorySubResultCache].getName).set("test.cache.refuse", "true"))) {
      val manager = new SubResultCacheManager(conf)
      assertFalse(manager.isEnabled)
      assertEquals(None, manager.create(TestKey("k"), None))
    }
  }

  @Test
  def readStatusIsPerThreadAndSharedWithChildrenStartedAfterInitialize(): Unit = {
    SubResultCacheReadStatusHolder.initialize()
    val before = SubResultCacheReadStatusHolder.getNonCachedRowsAccumulator
    SubResultCacheReadStatusHolder.setval(Some(TestKey("k")), cachedSource = true)
    // setval gives a new rows accumulator rather than keeping the one from initialize.
    assertNotSame(before, SubResultCacheReadStatusHolder.getNonCachedRowsAccumulator)
    val seen = new AtomicReference[Seq[Any]]()
    val child = new Thread(() => {
      val first = (SubResultCacheReadStatusHolder.getCacheKey, SubResultCacheReadStatusHolder.isCachedSource)
      Thread.sleep(300)
      seen.set(Seq(first, SubResultCacheReadStatusHolder.isCachedSource))
    })
    child.start()
    // The sleeps order the steps. The child reads at once, the parent changes cachedSource at 100
    // ms, and the child reads again at 300 ms.
    Thread.sleep(100)
    SubResultCacheReadStatusHolder.setval(cachedSource = false)
    child.join()
    // The child sees the parent's later change, so it shares the status rather than copying it
    // when it starts.
    assertEquals(Seq((Some(TestKey("k")), true), false), seen.get)

    val other = new AtomicReference[Boolean]()
    SubResultCacheReadStatusHolder.unset()
    assertFalse(SubResultCacheReadStatusHolder.isCachedSource)
    // After unset, a thread started later finds no cache key.
    val late = new Thread(() => other.set(SubResultCacheReadStatusHolder.getCacheKey.isEmpty))
    late.start()
    late.join()
    assertTrue(other.get)
  }
}
