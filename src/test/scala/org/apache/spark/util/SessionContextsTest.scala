/*
 * Tests the client-side and server-side session contexts on one shared local[2] context. Before
 * each test both contexts are reset and the session property is cleared, so no per-session state
 * carries over. The SparkClient object on the test classpath registers a shim that takes the
 * current session from this local property, and falls back to the default UUID when it is unset.
 * One test loads the client context in a separate class loader without test-classes to see how it
 * behaves when that object cannot be found.
 */
package org.apache.spark.util

import java.io.File
import java.net.{URL, URLClassLoader}
import java.nio.file.Files

import com.nortevik.service.SparkClient
import com.nortevik.spark.util.{SparkClientContext, SparkServerContext}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, BeforeEach, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.{SparkConf, SparkContext, SparkEnv, SparkFiles}

/** The client and server session contexts, with the stand-ins from stubs/ on the classpath. */
@TestInstance(Lifecycle.PER_CLASS)
class SessionContextsTest {
  /**
   * A session is chosen by setting this key as a local property on sc.
   */
  private val session = SparkClientContext.SESSION_UUID_PROP
  private var sc: SparkContext = _

  @BeforeAll
  def start(): Unit = sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("sessions"))

  @AfterAll
  def stop(): Unit = sc.stop()

  @BeforeEach
  def reset(): Unit = {
    SparkClientContext.resetForTesting()
    SparkServerContext.resetForTesting()
    // Setting null removes the property, so the current session falls back to the default UUID.
    sc.setLocalProperty(session, null)
  }

  @Test
  def withoutTheClientOnTheClasspathTheClientIsDisabled(): Unit = {
    // The surefire property is used when it is present, and java.class.path otherwise.
    val classPath = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path"))
    val urls = classPath.split(File.pathSeparator).filterNot(_.endsWith("test-classes"))
      .map(p => new File(p).toURI.toURL)
    // The platform loader as parent keeps classes from the application loader out, so the
    // test-classes entries stay unreachable.
    val loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader)
    val context = loader.loadClass("com.nortevik.spark.util.SparkClientContext$")
    // A Scala object's single instance is held in the static MODULE$ field.
    val module = context.getField("MODULE$").get(null)
    assertEquals(false, context.getMethod("clientEnabled").invoke(module))
    // The expected version is "dbr-" plus the environment variable when it is set, and dbr-10.4
    // otherwise.
    val serverVersion = sys.env.get("DATABRICKS_RUNTIME_VERSION").map("dbr-" + _).getOrElse("dbr-10.4")
    // The isolated loader has its own Scala library, so the set is compared by its text.
    assertEquals(s"Set($serverVersion)", context.getMethod("compatibleServerVersions").invoke(module).toString)
    assertEquals(serverVersion, SparkServerContext.serverVersion)
  }

  @Test
  def theClientSyncsJarsFilesAndBroadcastsPerSession(): Unit = {
    assertTrue(SparkClientContext.clientEnabled)
    assertEquals(Set("dbr-12.2"), SparkClientContext.compatibleServerVersions)
    val jar = new File("a.jar")
    // Added before any session is set, so the jar belongs to the default session; the file and jar
    // added after it belong to s1, and each session sees only its own.
    SparkClientContext.addJarToSync(jar)
    sc.setLocalProperty(session, "s1")
    SparkClientContext.addFileToSync(new File("b.txt"))
    SparkClientContext.addJarToSync(new File("c.jar"))
    assertEquals(Seq(jar), SparkClientContext.jarsToSyncForClient(SparkClient.DEFAULT_SESSION_UUID))
    assertEquals(Seq(new File("c.jar")), SparkClientContext.jarsToSyncForClient("s1"))
    assertEquals(Seq(new File("b.txt")), SparkClientContext.filesToSyncForClient("s1"))

    val rdd = sc.parallelize(1 to 12, 3)
    // 1 to 12 in 3 partitions gives partition 0 = 1..4, summing to 10, and partition 2 = 9..12,
    // summing to 42; the shim pairs each result with its partition index.
    assertEquals(Seq(0 -> 10, 2 -> 42), SparkClientContext.executeRDD(rdd,
      (_: org.apache.spark.TaskContext, it: Iterator[Int]) => it.sum, Seq(0, 2), CallSite.empty))

    val kept = sc.broadcast(1)
    val destroyed = sc.broadcast(2)
    SparkClientContext.addBroadcastToSync(kept)
    SparkClientContext.addBroadcastToSync(destroyed)
    assertEquals(Set(kept.id, destroyed.id), SparkClientContext.getBroadcastsToSync.keySet)
    // A destroyed broadcast no longer appears among the broadcasts to sync.
    destroyed.destroy()
    assertEquals(Map(kept.id -> kept), SparkClientContext.getBroadcastsToSync)

    SparkClientContext.resetForTesting()
    assertEquals(Nil, SparkClientContext.jarsToSyncForClient("s1"))
    assertEquals(Nil, SparkClientContext.filesToSyncForClient("s1"))
    assertTrue(SparkClientContext.getBroadcastsToSync.isEmpty)
  }

  @Test
  def theServerTiesJarsAndFilesToTheRemoteSession(): Unit = {
    SparkClient.enabled = false
    val all = Map("a.jar" -> 1L, "b.jar" -> 2L, "shared.jar" -> 3L)
    // No session property is set here, and registering a jar then throws even inside a remote
    // execute.
    assertThrows(classOf[IllegalStateException], () =>
      SparkServerContext.inRemoteExecute.withValue(true)(SparkServerContext.addJarForCurrentClient(Seq("a.jar"))))
    // withValue sets the flag only for the block and restores it afterwards.
    SparkServerContext.inRemoteExecute.withValue(true) {
      sc.setLocalProperty(session, "s1")
      SparkServerContext.addJarForCurrentClient(Seq("a.jar"))
      SparkServerContext.addFileForCurrentClient("a.txt")
      sc.setLocalProperty(session, "s2")
      SparkServerContext.addJarForCurrentClient(Seq("b.jar"))
    }
    // shared.jar was never registered, so every session sees it; a.jar is visible only to s1,
    // b.jar only to s2, and a.txt is hidden from s2.
    assertEquals(Set("a.jar", "shared.jar"), SparkServerContext.filterJarsForSession(all, "s1").keySet)
    assertEquals(Set("b.jar", "shared.jar"), SparkServerContext.filterJarsForSession(all, "s2").keySet)
    assertEquals(Set("b.txt"), SparkServerContext.filterFilesForSession(Map("a.txt" -> 1L, "b.txt" -> 2L), "s2").keySet)

    // With the client enabled the keys are client-only and shown to no session.
    SparkClient.enabled = true
    SparkServerContext.inRemoteExecute.withValue(true)(SparkServerContext.addFileForCurrentClient("c.txt"))
    // The call is made outside a remote execute, yet shared.jar still ends up hidden from s2.
    SparkServerContext.addJarForCurrentClient(Seq("shared.jar"))
    assertEquals(Set("b.jar"), SparkServerContext.filterJarsForSession(all, "s2").keySet)
    assertEquals(Set(), SparkServerContext.filterFilesForSession(Map("c.txt" -> 1L), "s2").keySet)
  }

  @Test
  def theServerFindsIsolatedFilesAndGoesThroughItsShim(): Unit = {
    val dir = Files.createTempDirectory("isolated").toFile
    // The encoded name ties the file to s1; getFile resolves the plain name plus the session to
    // the SparkFiles path of the encoded file.
    val isolated = new File(dir, DatabricksUtils.encodeIsolatedLibraryName("data.txt", "s1"))
    Files.write(isolated.toPath, "x".getBytes)
    sc.addFile(isolated.getPath)
    val found = SparkServerContext.getFile("data.txt", "s1")
    assertEquals(SparkFiles.get(isolated.getName), found)
    assertTrue(new File(found).exists())
    val root = SparkServerContext.isolatedFilesRoot
    assertEquals(new File(Utils.getLocalDir(SparkEnv.get.conf)), root.getParentFile)
    assertTrue(root.isDirectory)

    // Loaders are cached per session: the same session gets the same loader, another session gets
    // a different one, and a reset drops the cache.
    val loader = SparkServerContext.getIsolatedClassLoader("s1")
    assertSame(loader.get, SparkServerContext.getIsolatedClassLoader("s1").get)
    assertNotSame(loader.get, SparkServerContext.getIsolatedClassLoader("s2").get)
    val first = sc.longAccumulator("first")
    val second = sc.longAccumulator("second")
    SparkServerContext.registerAccumulator(first)
    SparkServerContext.registerAccumulator(second)
    // Trace: unseen id 900 maps to the first registered accumulator and 901 to the second, and 900
    // then keeps its mapping.
    assertEquals(first.id, SparkServerContext.mapAccumulatorId(900L))
    assertEquals(second.id, SparkServerContext.mapAccumulatorId(901L))
    assertEquals(first.id, SparkServerContext.mapAccumulatorId(900L))
    SparkServerContext.resetForTesting()
    assertNotSame(loader.get, SparkServerContext.getIsolatedClassLoader("s1").get)
  }
}
