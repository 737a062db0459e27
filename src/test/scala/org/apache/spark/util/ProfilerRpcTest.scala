/*
 * Joins a driver-side master and an executor-side slave over two RpcEnvs in one JVM and checks
 * that a non-local run reaches the executor and returns its profile. The check ends after
 * SparkListenerExecutorRemoved is posted: a new run then finishes at once because no slave is
 * left.
 */
package org.apache.spark.util

import java.io.File

import scala.io.Source

import com.nortevik.spark.profiler.RunParameters
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SecurityManager, SparkConf, SparkContext}
import org.apache.spark.rpc.RpcEnv
import org.apache.spark.scheduler.SparkListenerExecutorRemoved

/** A driver and an executor, each with its own RpcEnv on loopback, as ProfilerEnv joins them. */
class ProfilerRpcTest {

  @Test
  def runsReachAnExecutorOverRpcUntilItIsRemoved(): Unit = {
    val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("profiler-rpc"))
    // The executor side finds the driver's endpoint through the host and port read from the driver
    // context's conf.
    val executorConf = new SparkConf()
      .set("spark.driver.host", sc.conf.get("spark.driver.host"))
      .set("spark.driver.port", sc.conf.get("spark.driver.port"))
    // Port 0 lets the OS pick a free port on loopback.
    val executorEnv = RpcEnv.create("executor", "127.0.0.1", 0, executorConf,
      new SecurityManager(executorConf))
    try {
      val (master, driverSlave) = ProfilerEnv.create(sc.conf, "driver", isDriver = true,
        isLocal = false, sc.listenerBus, sc.env.rpcEnv)
      val (_, executorSlave) = ProfilerEnv.create(executorConf, "exec-1", isDriver = false,
        isLocal = false, null, executorEnv)
      assertTrue(executorSlave.canProfile)

      // The executor's slave registers with the driver's master through AddProfilerSlave.
      var run = master.run(RunParameters(event = "itimer", format = "collapsed", local = false))
      val deadline = System.currentTimeMillis() + 10000
      while (run.isDone && System.currentTimeMillis() < deadline) {
        Thread.sleep(100)
        run = master.run(RunParameters(event = "itimer", format = "collapsed", local = false))
      }
      assertFalse(run.isDone)
      sc.parallelize(1 to 200000, 4).map(i => math.sqrt(i.toDouble)).sum()
      Thread.sleep(500)
      run.stop()
      val paths = run.awaitResults(60000)
      assertEquals(1, paths.size)
      assertTrue(new File(paths.head).getName.startsWith("exec-1-" + run.runId))
      assertTrue(Source.fromFile(paths.head).mkString.contains("java/lang/Thread"))

      // waitUntilEmpty makes sure the removal event has reached the master before the next run is
      // checked.
      sc.listenerBus.post(SparkListenerExecutorRemoved(System.currentTimeMillis(), "exec-1", "gone"))
      sc.listenerBus.waitUntilEmpty()
      assertTrue(master.run(RunParameters(local = false)).isDone)
      executorSlave.close()
      driverSlave.close()
    } finally {
      executorEnv.shutdown()
      sc.stop()
    }
  }
}
