/*
 * Checks ZOrderPartitioner, which takes one implicit Ordering per key dimension and samples an RDD
 * to choose partition bounds. The tests check that records land where getPartition says and that
 * nearby keys tend to share a partition. Skewed mode must spread one very common key over several
 * partitions, and determineBounds must reserve runs of bounds for skewed keys. They also check
 * that three dimensions use every partition, that partitioners with different counts are unequal,
 * that a serialized copy maps keys the same way, and that a negative count is refused.
 */
package org.apache.spark

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}

import scala.collection.mutable.ArrayBuffer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.rdd.RDD

class ZOrderPartitionerTest {

  /**
   * One Ordering per tuple element, picked up implicitly by the constructor calls below. The
   * three-dimension test declares its own.
   */
  private implicit val orderings: Seq[Ordering[(Int, Int)]] =
    Seq(Ordering.by[(Int, Int), Int](_._1), Ordering.by[(Int, Int), Int](_._2))

  private def withContext[T](conf: SparkConf = new SparkConf())(f: SparkContext => T): T = {
    val sc = new SparkContext(conf.setMaster("local[2]").setAppName("zorder"))
    // Stopping in finally lets the next test create its own SparkContext even when an assertion
    // throws.
    try f(sc) finally sc.stop()
  }

  private def grid(sc: SparkContext, extra: Seq[(Int, Int)] = Nil): RDD[((Int, Int), Int)] = {
    // 40 × 40 = 1600 distinct keys, each with value 1, spread over 4 input partitions. Any extra
    // keys add duplicates on top.
    val keys = for (x <- 0 until 40; y <- 0 until 40) yield (x, y)
    sc.parallelize((keys ++ extra).map(k => (k, 1)), 4)
  }

  @Test
  def partitionsTwoDimensionalKeysAlongTheZOrderCurve(): Unit = withContext() { sc =>
    val rdd = grid(sc)
    for (requested <- Seq(4, 10)) {
      val p = new ZOrderPartitioner(requested, rdd)
      // The partitioner may end with fewer partitions than requested, but the grid must give it
      // more than one.
      assertTrue(p.numPartitions > 1 && p.numPartitions <= requested)
      val keys = rdd.keys.collect()
      keys.foreach(k => assertTrue((0 until p.numPartitions).contains(p.getPartition(k))))
      // Every record lands where getPartition says.
      val placed = rdd.partitionBy(p).mapPartitionsWithIndex { (idx, it) =>
        it.map { case (k, _) => (k, idx) }
      }.collect()
      assertEquals(keys.length, placed.length)
      placed.foreach { case (k, idx) => assertEquals(p.getPartition(k), idx) }
      // Neighbours in both dimensions share a partition more often than far keys.
      def same(a: (Int, Int), b: (Int, Int)) = p.getPartition(a) == p.getPartition(b)
      // Near keys step one in both dimensions and wrap at 40, so (39, 39) is paired with (0, 0).
      // Far keys step 20 in both dimensions.
      val near = keys.count(k => same(k, ((k._1 + 1) % 40, (k._2 + 1) % 40)))
      val far = keys.count(k => same(k, ((k._1 + 20) % 40, (k._2 + 20) % 40)))
      assertTrue(near > far, s"near $near, far $far")
    }
  }

  @Test
  def skewedModeSpreadsAHeavilyRepeatedKey(): Unit = {
    for (serializer <- Seq("org.apache.spark.serializer.JavaSerializer",
        "org.apache.spark.serializer.KryoSerializer")) {
      val conf = new SparkConf().set("spark.zOrderPartitioner.skewedMode.enabled", "true")
      withContext(conf.set("spark.serializer", serializer)) { sc =>
        val hot = (5, 5)
        // 20000 copies of (5, 5) outweigh the 1600 grid keys many times over.
        val rdd = grid(sc, Seq.fill(20000)(hot))
        val p = new ZOrderPartitioner(16, rdd)
        // In skewed mode the hot key has no single partition, so 200 calls must reach more than
        // one.
        val used = (1 to 200).map(_ => p.getPartition(hot)).toSet
        assertTrue(used.size > 1, s"hot key used $used")
        // Tasks get the partitioner through the serializer and spread the key as well.
        val hotParts = rdd.partitionBy(p).mapPartitionsWithIndex((i, it) =>
          if (it.exists(_._1 == hot)) Iterator(i) else Iterator.empty).collect()
        assertTrue(hotParts.length > 1, s"$serializer put the hot key in ${hotParts.toList}")
      }
    }
  }

  @Test
  def skewedKeysKeepTheBucketsStoredForThem(): Unit = {
    val keys = for (x <- 0 until 40; y <- 0 until 40) yield (x, y)
    // Each candidate is a key with weight 1f, and (8, 12) and (25, 33) each appear 10000 times.
    val candidates = ArrayBuffer((keys ++ Seq.fill(10000)((8, 12)) ++ Seq.fill(10000)((25, 33)))
      .map(k => (k, 1f)): _*)
    for (dim <- 0 to 1) {
      // For either dimension both hot keys must come back as skewed, each with a start index and a
      // count into bounds. Every bound in that run must equal the key.
      val (bounds, skewed) = ZOrderPartitioner.determineBounds(candidates, 16, dim, true)
      assertEquals(2, skewed.size)
      skewed.foreach { case (key, (start, n)) =>
        assertTrue(bounds.slice(start, start + n).forall(_ == key), s"$key at $start: ${bounds.toList}")
      }
    }
  }

  @Test
  def threeOrderingsUseEveryPartition(): Unit = withContext() { sc =>
    implicit val three: Seq[Ordering[(Int, Int, Int)]] = Seq(Ordering.by[(Int, Int, Int), Int](_._1),
      Ordering.by[(Int, Int, Int), Int](_._2), Ordering.by[(Int, Int, Int), Int](_._3))
    // 16 × 2 × 16 = 512 keys. The middle dimension has only two values, yet no partition may be
    // left empty.
    val keys = for (x <- 0 until 16; y <- 0 until 2; z <- 0 until 16) yield (x, y, z)
    val p = new ZOrderPartitioner(8, sc.parallelize(keys.map(k => (k, 1)), 4))
    val counts = keys.groupBy(p.getPartition).mapValues(_.size)
    assertEquals((0 until p.numPartitions).toSet, counts.keySet, counts.toString)
  }

  @Test
  def equalBoundsWithOtherPartitionCountsDiffer(): Unit = withContext() { sc =>
    // 64 distinct keys, each occurring once on each side of the join below, so it yields 64 rows.
    val rdd = sc.parallelize(for (x <- 0 until 8; y <- 0 until 8) yield ((x, y), 1), 2)
    val (p3, p4) = (new ZOrderPartitioner(3, rdd), new ZOrderPartitioner(4, rdd))
    assertNotEquals(p3.numPartitions, p4.numPartitions)
    assertNotEquals(p3, p4)
    // Spark reshuffles for the join only because the partitioners differ.
    assertEquals(64, rdd.partitionBy(p4).join(rdd, p3).count())
  }

  @Test
  def serializedPartitionerGivesTheSamePartitions(): Unit = {
    for (serializer <- Seq("org.apache.spark.serializer.JavaSerializer",
        "org.apache.spark.serializer.KryoSerializer")) {
      withContext(new SparkConf().set("spark.serializer", serializer)) { sc =>
        val rdd = grid(sc)
        val p = new ZOrderPartitioner(10, rdd)
        val bytes = new ByteArrayOutputStream()
        // The round trip uses Java object streams whichever spark.serializer is set.
        val out = new ObjectOutputStream(bytes)
        out.writeObject(p)
        out.close()
        val copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray))
          .readObject().asInstanceOf[ZOrderPartitioner[(Int, Int), Int]]
        assertEquals(p.numPartitions, copy.numPartitions)
        rdd.keys.collect().foreach(k => assertEquals(p.getPartition(k), copy.getPartition(k)))
        // The partitioner also travels inside tasks through the configured serializer.
        val counts = rdd.partitionBy(p).mapPartitionsWithIndex((i, it) => Iterator(i -> it.size))
        // 1600 is the grid size, so no record is lost when tasks receive the partitioner.
        assertEquals(1600, counts.collect().map(_._2).sum)
      }
    }
  }

  @Test
  def refusesANegativePartitionCount(): Unit = withContext() { sc =>
    assertThrows(classOf[IllegalArgumentException], () => new ZOrderPartitioner(-1, grid(sc)))
  }
}
