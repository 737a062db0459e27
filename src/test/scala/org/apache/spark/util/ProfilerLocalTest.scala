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
  private val resultRoot = Files.createTempDirectory("profiles").toFile
  private var sc: SparkContext = _
  private var master: ProfilerService = _
  private var slave: LocalProfilerService = _

  @BeforeAll
  def start(): Unit = {
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("profiler")
      .set("spark.profiler.path", resultRoot.getPath).set("spark.profiler.clusterId", "c1"))
    val created = ProfilerEnv.create(sc.conf, "driver", isDriver = true, isLocal = true,
      sc.listenerBus, sc.env.rpcEnv)
    master = created._1
    slave = created._2
  }

  @AfterAll
  def stop(): Unit = {
    slave.close()
    sc.stop()
  }

  private def work(): Unit = sc.parallelize(1 to 200000, 4).map(i => math.sqrt(i.toDouble)).sum()

  private val itimer = RunParameters(event = "itimer", format = "collapsed", samplingInterval = 1000000L)

  /**
   * Starts a run that profiles until stopped. The worker stays busy for a moment after it reports
   * the previous run done, and a start in that moment is answered done, so it is tried again.
   */
  private def profiling(parameters: RunParameters): ProfilerService#Run[Seq[String]] = {
    val deadline = System.currentTimeMillis() + 10000
    var run = master.run(parameters)
    while ({ Thread.sleep(200); run.isDone } && System.currentTimeMillis() < deadline) {
      run = master.run(parameters)
    }
    run
  }

  @Test
  def aRunGivesACompressedProfileOfThisJvmUnderTheProfilerPath(): Unit = {
    assertTrue(slave.canProfile)
    assertTrue(slave.supportedEvents().contains("itimer"), slave.supportedEvents().toString)
    assertFalse(slave.supportedEvents().exists(_.endsWith(":")), slave.supportedEvents().toString)
    val run = profiling(itimer)
    assertEquals(Seq(run), master.activeRuns())
    (1 to 5).foreach(_ => work())
    run.stop()
    val paths = run.awaitResults(60000)
    assertEquals(1, paths.size)
    val result = new File(paths.head)
    assertEquals(new File(resultRoot, "c1"), result.getParentFile)
    assertTrue(result.getName.startsWith("driver-" + run.runId) && result.getName.endsWith(".gz"))
    val text = Source.fromInputStream(new GZIPInputStream(new FileInputStream(result))).mkString
    assertTrue(text.contains("java/lang/Thread") || text.contains("java.lang.Thread"), text.take(500))
    // The local profile, in one of Spark's temporary directories, was removed once it was copied.
    val localName = result.getName.stripSuffix(".gz")
    val tempDirs = new File(System.getProperty("java.io.tmpdir")).listFiles()
      .filter(d => d.isDirectory && d.getName.startsWith("spark-"))
    assertTrue(tempDirs.nonEmpty)
    assertFalse(tempDirs.exists(d => new File(d, localName).exists()))
    assertTrue(master.activeRuns().isEmpty)
  }

  @Test
  def warmUpGivesNoPathAndPeriodicRunsReportUntilStopped(): Unit = {
    Thread.sleep(500)
    assertEquals(Nil, master.run(itimer.copy(warmUp = true)).awaitResults(60000))

    val periodic = profiling(itimer.copy(profilingTimeInMs = 300, sleepTimeInMs = 100))
    Thread.sleep(2500)
    periodic.stop()
    val paths = periodic.awaitResults(60000)
    assertTrue(paths.size >= 2, paths.toString)
    assertEquals(paths.size, paths.distinct.size)
  }

  @Test
  def aStartWhileTheWorkerIsBusyAnswersDoneWithoutResult(): Unit = {
    val first = profiling(itimer)
    val second = master.run(itimer)
    assertEquals(Nil, second.awaitResults(10000))
    assertTrue(second.isDone)
    assertFalse(first.isDone)
    first.stop()
    assertEquals(1, first.awaitResults(60000).size)
  }
}
