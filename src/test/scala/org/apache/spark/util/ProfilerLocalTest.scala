/*
 * Drives the profiler in local mode, where ProfilerEnv.create on a local[2] context returns a
 * master service and the in-process slave. Every test shares that context and pair. Each test
 * starts runs with itimer and collapsed output while doing CPU work, then stops the runs and
 * awaits their result paths. The checks cover gzip results under profilerPath/clusterId named
 * after the executor id and run id, removal of the local copies in Spark temp dirs, warm-up and
 * busy-worker runs that give no path, and periodic runs that give several distinct paths. Several
 * checks depend on sleeps, so timings matter.
 */
package org.apache.spark.util

import java.io.{File, FileInputStream}
import java.nio.file.Files
import java.util.zip.GZIPInputStream

import scala.io.Source

import com.nortevik.spark.profiler.{LocalProfilerService, ProfilerService, RunParameters}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.{SparkConf, SparkContext}

/** Local mode, where ProfilerEnv.create plays the part that SparkEnv has in the full runtime. */
@TestInstance(Lifecycle.PER_CLASS)
class ProfilerLocalTest {
  /**
   * Used as spark.profiler.path; with clusterId c1, results are expected in resultRoot/c1.
   */
  private val resultRoot = Files.createTempDirectory("profiles").toFile
  private var sc: SparkContext = _
  private var master: ProfilerService = _
  private var slave: LocalProfilerService = _

  @BeforeAll
  def start(): Unit = {
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("profiler")
      .set("spark.profiler.path", resultRoot.getPath).set("spark.profiler.clusterId", "c1"))
    // "driver" becomes the prefix of every result file name this slave writes.
    val created = ProfilerEnv.create(sc.conf, "driver", isDriver = true, isLocal = true,
      sc.listenerBus, sc.env.rpcEnv)
    master = created._1
    slave = created._2
  }

  @AfterAll
  def stop(): Unit = {
    // The slave is closed before the context it was created from is stopped.
    slave.close()
    sc.stop()
  }

  /**
   * 200000 square roots over 4 partitions give the sampler CPU work to record.
   */
  private def work(): Unit = sc.parallelize(1 to 200000, 4).map(i => math.sqrt(i.toDouble)).sum()

  private val itimer = RunParameters(event = "itimer", format = "collapsed", samplingInterval = 1000000L)

  /** Spark's temporary directories, where the local profiles are written. */
  private def sparkTempDirs: Seq[File] = new File(System.getProperty("java.io.tmpdir")).listFiles()
    .filter(d => d.isDirectory && d.getName.startsWith("spark-")).toSeq

  @Test
  def aRunGivesACompressedProfileOfThisJvmUnderTheProfilerPath(): Unit = {
    assertTrue(slave.canProfile)
    assertTrue(slave.supportedEvents().contains("itimer"), slave.supportedEvents().toString)
    assertFalse(slave.supportedEvents().exists(_.endsWith(":")), slave.supportedEvents().toString)
    val run = master.run(itimer)
    // A run is listed as active until it finishes; the list is empty again after its results are
    // awaited.
    assertEquals(Seq(run), master.activeRuns())
    (1 to 5).foreach(_ => work())
    run.stop()
    val paths = run.awaitResults(60000)
    assertEquals(1, paths.size)
    val result = new File(paths.head)
    assertEquals(new File(resultRoot, "c1"), result.getParentFile)
    assertTrue(result.getName.startsWith("driver-" + run.runId) && result.getName.endsWith(".gz"))
    val text = Source.fromInputStream(new GZIPInputStream(new FileInputStream(result))).mkString
    // Collapsed stacks may name the thread class with slashes or dots, so either form is accepted.
    assertTrue(text.contains("java/lang/Thread") || text.contains("java.lang.Thread"), text.take(500))
    // The local profile, in one of Spark's temporary directories, was removed once it was copied.
    val localName = result.getName.stripSuffix(".gz")
    assertTrue(sparkTempDirs.nonEmpty)
    assertFalse(sparkTempDirs.exists(d => new File(d, localName).exists()))
    assertTrue(master.activeRuns().isEmpty)
  }

  @Test
  def warmUpGivesNoPathAndPeriodicRunsReportUntilStopped(): Unit = {
    // A warm-up run finishes with an empty path list.
    val warmUp = master.run(itimer.copy(warmUp = true))
    assertEquals(Nil, warmUp.awaitResults(60000))
    // A run started the moment the previous one is done is not refused.
    (1 to 30).foreach(_ =>
      assertEquals(1, master.run(itimer.copy(profilingTimeInMs = 1)).awaitResults(60000).size))

    // Each cycle is about 300 ms of profiling plus 100 ms of sleep, so the 2.5 s of waiting below
    // spans several cycles, and each cycle must write its own file.
    val periodic = master.run(itimer.copy(profilingTimeInMs = 300, sleepTimeInMs = 100))
    Thread.sleep(200)
    // Stopping the finished warm-up run leaves the later run profiling.
    warmUp.stop()
    Thread.sleep(2300)
    assertFalse(periodic.isDone)
    periodic.stop()
    val paths = periodic.awaitResults(60000)
    assertTrue(paths.size >= 2, paths.toString)
    assertEquals(paths.size, paths.distinct.size)
  }

  @Test
  def aStartWhileTheWorkerIsBusyAnswersDoneWithoutResult(): Unit = {
    // Without profilingTimeInMs the first run lasts until stopped; a second start 200 ms later
    // finishes at once with no path and leaves the first run running.
    val first = master.run(itimer)
    Thread.sleep(200)
    val second = master.run(itimer)
    assertEquals(Nil, second.awaitResults(10000))
    assertTrue(second.isDone)
    assertFalse(first.isDone)
    first.stop()
    assertEquals(1, first.awaitResults(60000).size)
  }

  @Test
  def aFailedCopyStillRemovesTheLocalProfile(): Unit = {
    val plainFile = new File(resultRoot, "plain")
    plainFile.createNewFile()
    val run = master.run(itimer.copy(profilingTimeInMs = 200,
      location = Some(new File(plainFile, "under").getPath)))
    assertEquals(Nil, run.awaitResults(60000))
    assertFalse(sparkTempDirs.exists(_.list().exists(_.startsWith("driver-" + run.runId))))
  }
}
