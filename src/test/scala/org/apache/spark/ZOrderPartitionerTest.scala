package org.apache.spark

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.rdd.RDD

class ZOrderPartitionerTest {

  private implicit val orderings: Seq[Ordering[(Int, Int)]] =
    Seq(Ordering.by[(Int, Int), Int](_._1), Ordering.by[(Int, Int), Int](_._2))

  private def withContext[T](conf: SparkConf = new SparkConf())(f: SparkContext => T): T = {
    val sc = new SparkContext(conf.setMaster("local[2]").setAppName("zorder"))
    try f(sc) finally sc.stop()
  }

  private def grid(sc: SparkContext, extra: Seq[(Int, Int)] = Nil): RDD[((Int, Int), Int)] = {
    val keys = for (x <- 0 until 40; y <- 0 until 40) yield (x, y)
    sc.parallelize((keys ++ extra).map(k => (k, 1)), 4)
  }

  @Test
  def partitionsTwoDimensionalKeysAlongTheZOrderCurve(): Unit = withContext() { sc =>
    val rdd = grid(sc)
    for (requested <- Seq(4, 10)) {
      val p = new ZOrderPartitioner(requested, rdd)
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
      val near = keys.count(k => same(k, ((k._1 + 1) % 40, (k._2 + 1) % 40)))
      val far = keys.count(k => same(k, ((k._1 + 20) % 40, (k._2 + 20) % 40)))
      assertTrue(near > far, s"near $near, far $far")
    }
  }

  @Test
  def skewedModeSpreadsAHeavilyRepeatedKey(): Unit = {
    val conf = new SparkConf().set("spark.zOrderPartitioner.skewedMode.enabled", "true")
    withContext(conf) { sc =>
      val hot = (5, 5)
      val p = new ZOrderPartitioner(16, grid(sc, Seq.fill(20000)(hot)))
      val used = (1 to 200).map(_ => p.getPartition(hot)).toSet
      assertTrue(used.size > 1, s"hot key used $used")
    }
  }

  @Test
  def serializedPartitionerGivesTheSamePartitions(): Unit = {
    for (serializer <- Seq("org.apache.spark.serializer.JavaSerializer",
        "org.apache.spark.serializer.KryoSerializer")) {
      withContext(new SparkConf().set("spark.serializer", serializer)) { sc =>
        val rdd = grid(sc)
        val p = new ZOrderPartitioner(10, rdd)
        val bytes = new ByteArrayOutputStream()
        val out = new ObjectOutputStream(bytes)
        out.writeObject(p)
        out.close()
        val copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray))
          .readObject().asInstanceOf[ZOrderPartitioner[(Int, Int), Int]]
        assertEquals(p.numPartitions, copy.numPartitions)
        rdd.keys.collect().foreach(k => assertEquals(p.getPartition(k), copy.getPartition(k)))
        // The partitioner also travels inside tasks through the configured serializer.
        val counts = rdd.partitionBy(p).mapPartitionsWithIndex((i, it) => Iterator(i -> it.size))
        assertEquals(1600, counts.collect().map(_._2).sum)
      }
    }
  }

  @Test
  def refusesANegativePartitionCount(): Unit = withContext() { sc =>
    assertThrows(classOf[IllegalArgumentException], () => new ZOrderPartitioner(-1, grid(sc)))
  }
}
