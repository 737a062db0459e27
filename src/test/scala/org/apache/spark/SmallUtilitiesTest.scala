/*
 * Checks three small helpers. SparkCupidUtil reads log URLs and the UI port from environment
 * variables. HadoopUtil builds a configuration whose default file system is local. Both frame
 * profilers return the value of the block they wrap and let its exception pass through.
 */
package org.apache.spark

import org.apache.hadoop.fs.{FileSystem, LocalFileSystem}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.spark.util.{ExecutorFrameProfiler, FrameProfiler}
import org.apache.spark.deploy.SparkCupidUtil

class SmallUtilitiesTest {
  /** Sets a variable of this JVM's environment (the tests open java.util to reflection). */
  private def setEnv(name: String, value: String): Unit = {
    val env = System.getenv()
    // System.getenv returns a read-only view. Writing to the map in its "m" field changes what
    // later getenv calls see, and a null value removes the variable.
    val field = env.getClass.getDeclaredField("m")
    field.setAccessible(true)
    val map = field.get(env).asInstanceOf[java.util.Map[String, String]]
    if (value == null) map.remove(name) else map.put(name, value)
  }

  @Test
  def logUrlsAndUiPortComeFromTheEnvironment(): Unit = {
    setEnv("LOGSVIEW_TOKEN", null)
    setEnv("CUPID_VM_ENGINE", null)
    assertEquals(None, SparkCupidUtil.getCupidLogUrls)
    assertEquals(None, SparkCupidUtil.getCupidUIPort)
    // An empty token counts as unset, so no log URLs are built.
    setEnv("LOGSVIEW_TOKEN", "")
    assertEquals(None, SparkCupidUtil.getCupidLogUrls)
    setEnv("LOGSVIEW_TOKEN", "t1")
    setEnv("CUPID_VM_ENGINE", "hyper")
    assertEquals(Some(Map("stderr" -> "/logsview/stderr/t1", "stdout" -> "/logsview/stdout/t1")),
      SparkCupidUtil.getCupidLogUrls)
    // With CUPID_VM_ENGINE set, the port is 8088; while it was unset above, the port was None.
    assertEquals(Some("8088"), SparkCupidUtil.getCupidUIPort)
  }

  @Test
  def localHadoopConfigurationAndFrameProfilers(): Unit = {
    val conf = HadoopUtil.createAndGetHadoopConfiguration()
    assertTrue(FileSystem.get(conf).isInstanceOf[LocalFileSystem])
    assertEquals(3, FrameProfiler.record("g", "n")(1 + 2))
    assertEquals(4, ExecutorFrameProfiler.record("g", "n")(2 + 2))
    assertThrows(classOf[IllegalStateException], () =>
      FrameProfiler.record("g", "n")(throw new IllegalStateException("x")))
    assertThrows(classOf[IllegalStateException], () =>
      ExecutorFrameProfiler.record("g", "n")(throw new IllegalStateException("x")))
  }
}
