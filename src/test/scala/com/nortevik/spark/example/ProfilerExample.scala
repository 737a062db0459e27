package com.nortevik.spark.example

import scala.io.Source

import com.nortevik.spark.profiler.RunParameters

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.util.ProfilerEnv

/**
 * The README's profiler example: in local mode it plays the part that SparkEnv has in the full
 * runtime, creates the profiling service, profiles some work and prints the hottest stacks.
 */
object ProfilerExample {
  def main(args: Array[String]): Unit = {
    val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("profiler example"))
    // Local mode needs neither the listener bus nor the RpcEnv.
    val (service, slave) = ProfilerEnv.create(sc.getConf, "driver", isDriver = true,
      isLocal = true, listenerBus = null, rpcEnv = null)
    try {
      println(s"supported events: ${slave.supportedEvents().toSeq.sorted.mkString(" ")}")
      val run = service.run(RunParameters(event = "itimer", format = "collapsed"))
      sc.parallelize(1 to 2000000, 4).map(i => math.sqrt(i.toDouble)).sum()
      run.stop()
      for (path <- run.awaitResults(60000)) {
        println(s"profile: $path")
        Source.fromFile(path).getLines().toSeq.sortBy(-_.split(' ').last.toLong).take(5)
          .foreach(line => println("  " + line.split(';').takeRight(3).mkString(";")))
      }
    } finally {
      slave.close()
      sc.stop()
    }
  }
}
