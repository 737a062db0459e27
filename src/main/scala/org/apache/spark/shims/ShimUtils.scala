package org.apache.spark.shims

import java.io.{Closeable, File}

import org.apache.spark.SparkConf
import org.apache.spark.util.Utils

/**
 * Forwards Spark's private[spark] Utils to code outside Spark's packages, and adds the command
 * runners that Spark 3.5's Utils lacks.
 */
object ShimUtils {
  type CallSite = org.apache.spark.util.CallSite

  def getProcessName(): String = Utils.getProcessName()

  def createTempDir(): File = Utils.createTempDir()

  def chmod700(file: File): Boolean = Utils.chmod700(file)

  def tryWithResource[R <: Closeable, T](createResource: => R)(f: R => T): T =
    Utils.tryWithResource(createResource)(f)

  def withContextClassLoader[T](ctxClassLoader: ClassLoader)(fn: => T): T =
    Utils.withContextClassLoader(ctxClassLoader)(fn)

  def getSparkClassLoader: ClassLoader = Utils.getSparkClassLoader

  def classForName[C](className: String): Class[C] = Utils.classForName[C](className)

  def getLocalDir(conf: SparkConf): String = Utils.getLocalDir(conf)

  /**
   * Runs the command in workingDir, as the given OS user when one is given, and returns its
   * standard output; a non-zero exit throws SparkException.
   */
  def executeAndGetOutput(
      command: Seq[String],
      workingDir: File = new File("."),
      asUser: Option[String] = None): String = {
    val asUserPrefix = asUser.map(user => Seq("runuser", "-u", user, "--")).getOrElse(Nil)
    Utils.executeAndGetOutput(asUserPrefix ++ command, workingDir)
  }

  implicit class CommandRunners(utils: Utils.type) {
    /** Runs the Python code with the given interpreter, as executeAndGetOutput does. */
    def executePythonAndGetOutput(pythonExec: String, command: String, asUser: Option[String])
    : String = executeAndGetOutput(Seq(pythonExec, "-c", command), asUser = asUser)
  }
}
