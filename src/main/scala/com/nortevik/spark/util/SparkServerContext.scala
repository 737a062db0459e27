package com.nortevik.spark.util

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import scala.collection.JavaConverters.mapAsScalaConcurrentMapConverter
import scala.collection.concurrent
import scala.util.DynamicVariable
import scala.util.control.NonFatal

import org.apache.spark.{SparkEnv, SparkFiles}
import org.apache.spark.shims.{ShimSparkContext => SparkContext}
import org.apache.spark.shims.{ShimUtils => Utils}
import org.apache.spark.internal.Logging
import org.apache.spark.util.{AccumulatorV2, DatabricksUtils}

/**
 * Server-side state for client sessions: the runtime version, the jars and files added by each
 * session, and access to the server shim.
 */
object SparkServerContext extends Logging {
  /**
   * The environment variable key that holds the Databricks Runtime version.
   */
  private[nortevik] val serverVersionEnvKey = "DATABRICKS_RUNTIME_VERSION"

  /**
   * DATABRICKS_RUNTIME_VERSION=11.3 gives "dbr-11.3". When it is unset, the value is "dbr-10.4".
   */
  val serverVersion: String = sys.env
    .get(serverVersionEnvKey)
    .map(version => s"dbr-$version")
    .getOrElse("dbr-10.4")
  lazy val serverGitHash: String = {
    try {
      val buildInfoCls = Utils.classForName("org.apache.spark.BuildInfo")
      // `gitHash` is invoked with the class as receiver. Only a missing class maps to "<unknown>".
      // Other reflection errors propagate, and the lazy val retries on the next access.
      buildInfoCls.getDeclaredMethod("gitHash").invoke(buildInfoCls).asInstanceOf[String]
    } catch {
      case _: ClassNotFoundException => "<unknown>"
    }
  }

  private[nortevik] val serverShim: AtomicReference[SparkServerShim] =
    new AtomicReference[SparkServerShim]()

  /**
   * Fast path: once the shim is registered, no class loading is needed.
   */
  private def shim: SparkServerShim = {
    val try1 = serverShim.get()
    if (try1 != null) {
      return try1
    }
    // Loading the RPC server object is expected to register the shim.
    Utils.classForName("com.nortevik.service.SparkServiceRPCServer$")
    // Re-read after the class initializer has run. A null here means loading did not register a
    // shim.
    val try2 = serverShim.get()
    if (try2 == null) {
      throw new IllegalStateException("Spark Server shim initialization failed")
    }
    try2
  }

  /**
   * Set to true during the second analyzer/optimizer passes.
   */
  val isSecondAnalysisPass = new DynamicVariable[Boolean](false)

  /**
   * Set to true when running a command using remoteExecuteCommand, which is when running on the
   * driver for something that happened on the client.
   */
  val inRemoteExecute = new DynamicVariable[Boolean](false)

  /** Root folder for storing isolated files. */
  lazy val isolatedFilesRoot: File = {
    val f = new File(Utils.getLocalDir(SparkEnv.get.conf), "isolatedSparkFiles")
    // The result of `mkdirs` is ignored, so an existing directory is fine.
    f.mkdirs()
    f
  }

  /**
   * Isolated server jars -> session id.
   *
   * Server local jars related to a certain session. Products/variants should avoid reading/writing
   * this map outside of this class.
   */
  private val serverJarsToSessionId: concurrent.Map[String, String] = {
    mapAsScalaConcurrentMapConverter(new ConcurrentHashMap[String, String]).asScala
  }

  /**
   * Isolated server files -> session id.
   *
   * Server local files related to a certain session. Products/variants should avoid
   * reading/writing this map outside of this class.
   */
  private val serverFilesToSessionId: concurrent.Map[String, String] = {
    mapAsScalaConcurrentMapConverter(new ConcurrentHashMap[String, String]).asScala
  }

  /**
   * When this is called, the state of [[SparkServerContext]] should be reset to how it was just
   * after Spark server startup, i.e. the classloader, files, and jars used by sessions should
   * all be reset.
   */
  def resetForTesting(): Unit = {
    // The maps are cleared before the shim reset, so a failing reset still leaves them empty.
    serverJarsToSessionId.clear()
    serverFilesToSessionId.clear()
    try {
      shim.reset()
    } catch {
      case NonFatal(e) => logInfo(s"Could not reset server after tests: $e")
    }
  }

  /** Record that a jar was added to the current client. */
  def addJarForCurrentClient(keys: Seq[String]): Unit = {
    if (inRemoteExecute.value) {
      // Throws NoSuchElementException when no SparkContext is active.
      val sparkContext = SparkContext.getActive.get
      val sess = Option(sparkContext.getLocalProperty(SparkClientContext.SESSION_UUID_PROP))
        .getOrElse { throw new IllegalStateException("No client session uuid property set") }
      logInfo(s"Adding jar ${keys.mkString(",")} to session $sess")
      // `put` returns the previous owner, so this collects earlier ids and then discards them. The
      // last writer of a key wins.
      keys.flatMap { jar =>
        serverJarsToSessionId.put(jar, sess)
      }
    }

    if (SparkClientContext.clientEnabled) {
      // When both flags hold, this runs after the session `put` and overwrites the owner with
      // "client-only". That key is then hidden from every session filter.
      keys.flatMap { jar =>
        serverJarsToSessionId.put(jar, "client-only")
      }
    }
  }

  /** Record that a file was added to the current client. */
  def addFileForCurrentClient(key: String): Unit = {
    if (inRemoteExecute.value) {
      val sparkContext = SparkContext.getActive.get
      val sess = Option(sparkContext.getLocalProperty(SparkClientContext.SESSION_UUID_PROP))
        .getOrElse { throw new IllegalStateException("No client session uuid property set") }
      logInfo(s"Adding file $key to session $sess")
      serverFilesToSessionId.put(key, sess)
    }
    if (SparkClientContext.clientEnabled) {
      // As with jars, this overwrites a session id just stored above, so the file drops out of
      // every session's filter.
      serverFilesToSessionId.put(key, "client-only")
    }
  }

  /** Return jars associated with this session and those that were not uploaded during a session. */
  def filterJarsForSession(jars: Map[String, Long], sessionUUID: String): Map[String, Long] = {
    jars.filter { case (key, _) =>
      val sess = serverJarsToSessionId.get(key)
      // Keys never recorded are shared by every session. Recorded keys pass only for their own
      // session. For example, with {a -> s1} and an unrecorded key b, session s1 sees a and b, and
      // session s2 sees only b.
      sess == Some(sessionUUID) || sess == None
    }
  }

  /**
   * Return files associated with this session and those that were
   * not uploaded during a session.
   */
  def filterFilesForSession(files: Map[String, Long], sessionUUID: String): Map[String, Long] = {
    files.filter { case (key, _) =>
      val sess = serverFilesToSessionId.get(key)
      sess == Some(sessionUUID) || sess == None
    }
  }

  /**
   * Return the databricks-provided classloader for isolated Spark.
   */
  def getIsolatedClassLoader(sessionUUID: String): Option[ClassLoader] =
    shim.getIsolatedClassLoader(sessionUUID)

  /** Map client accumulator ids to server accumulator ids. */
  def mapAccumulatorId(clientId: Long): Long = shim.mapAccumulatorId(clientId)

  /** Call when registering a new accumulator. */
  def registerAccumulator(acc: AccumulatorV2[_, _]): Unit = shim.registerAccumulator(acc)

  /** Lookup an isolated file by name */
  def getFile(filename: String, sessionId: String): String = {
    // Looks up the session-encoded name, never the plain filename.
    val expectedFilename = DatabricksUtils.encodeIsolatedLibraryName(filename, sessionId)
    SparkFiles.get(expectedFilename)
  }
}

trait SparkServerShim {
  def getIsolatedClassLoader(sessionUUID: String): Option[ClassLoader]
  def mapAccumulatorId(clientId: Long): Long
  def registerAccumulator(acc: AccumulatorV2[_, _]): Unit
  def reset(): Unit
}
