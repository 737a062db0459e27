/*
 * Builds 64 points on an 8 by 8 grid, keyed by (x, y), and partitions them into 4 partitions with
 * ZOrderPartitioner. Then it prints each partition's keys.
 */
package com.nortevik.spark.example

import org.apache.spark.{SparkConf, SparkContext, ZOrderPartitioner}

/** The README's example: partitions points of a grid by the Z-order of their two coordinates. */
object ZOrderExample {
  def main(args: Array[String]): Unit = {
    val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("z-order example"))
    try {
      // One ordering per coordinate, made implicit for the partitioner's construction.
      implicit val orderings: Seq[Ordering[(Int, Int)]] =
        Seq(Ordering.by[(Int, Int), Int](_._1), Ordering.by[(Int, Int), Int](_._2))
      val points = sc.parallelize(for (x <- 0 until 8; y <- 0 until 8) yield ((x, y), s"$x,$y"))
      val partitioned = points.partitionBy(new ZOrderPartitioner(4, points))
      // glom gives one array per partition, and zipWithIndex numbers them in partition order.
      partitioned.glom().collect().zipWithIndex.foreach { case (records, index) =>
        println(s"partition $index: ${records.map(_._1).mkString(" ")}")
      }
    } finally {
      sc.stop()
    }
  }
}
