/*
 * Security checks and config keys that Python-side code reads through Py4J. The path checks run in
 * two steps: checkPathStringFileSystemSafety resolves a path string into Hadoop input and output
 * paths, then checkPathFileSystemSafety compares each path's root filesystem name with the
 * comma-separated trusted list and throws PythonSecurityException on a mismatch. The path checks
 * do nothing unless the trusted-filesystems flag is on. withSafePythonFileForUser creates a temp
 * file readable only by its owner, lets the caller fill it, then hands ownership to a named user.
 * The file is deleted if any step fails.
 */
package org.apache.spark.api.python

import java.io.File
import java.nio.file.attribute.{PosixFileAttributeView, PosixFilePermission}
import java.nio.file.{FileSystems, Files, LinkOption}

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.util.DbfsReflectionUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapred.{FileInputFormat, FileOutputFormat, JobConf}

import scala.annotation.meta.getter
import scala.util.Try

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.annotation.Py4JWhitelist
import org.apache.spark.credentials.CredentialContext
import org.apache.spark.util.Utils

// Exposed to Python for configuration.

object PythonSecurityUtils {
  // The @getter meta-annotation puts Py4JWhitelist on the generated accessor, which is the method
  // Py4J calls from Python.
  @(Py4JWhitelist @getter)
  val PYTHON_USERNAME_PROPERTY: String = "PYTHON_USERNAME"
  @(Py4JWhitelist @getter)
  val PYTHON_UID_PROPERTY: String = "PYTHON_UID"

  @(Py4JWhitelist @getter)
  /**
   * Re-exports the config entries so Python reads the same keys the JVM checks use.
   */
  val ENABLE_CREDENTIAL_PASSTHROUGH = DatabricksSparkConf.PythonSecurity.ENABLE_CREDENTIAL_PASSTHROUGH
  @(Py4JWhitelist @getter)
  val ONLY_ALLOW_TRUSTED_FILESYSTEMS = DatabricksSparkConf.PythonSecurity.ONLY_ALLOW_TRUSTED_FILESYSTEMS
  @(Py4JWhitelist @getter)
  val ENABLE_DF_ACLS = DatabricksSparkConf.PythonSecurity.ENABLE_DF_ACLS
  @(Py4JWhitelist @getter)
  val ENABLE_PROCESS_ISOLATION = DatabricksSparkConf.PythonSecurity.ENABLE_PROCESS_ISOLATION
  @(Py4JWhitelist @getter)
  val ENABLE_IPTABLES = DatabricksSparkConf.PythonSecurity.ENABLE_IPTABLES
  @(Py4JWhitelist @getter)
  val ENABLE_PY4J_SECURITY = DatabricksSparkConf.PythonSecurity.ENABLE_PY4J_SECURITY
  @(Py4JWhitelist @getter)
  val SHOULD_RUN_AS_LOW_PRIVILEGE_USER = DatabricksSparkConf.PythonSecurity.SHOULD_RUN_AS_LOW_PRIVILEGE_USER
  @(Py4JWhitelist @getter)
  val USE_FILE_BASED_COLLECT = DatabricksSparkConf.PythonSecurity.USE_FILE_BASED_COLLECT
  @(Py4JWhitelist @getter)
  val SPARK_PYTHON_TO_JVM_TRUSTED_DATA_TRANSFER_ENABLED = DatabricksSparkConf.PythonSecurity.SPARK_PYTHON_TO_JVM_TRUSTED_DATA_TRANSFER_ENABLED
  @(Py4JWhitelist @getter)
  val ADLS_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME = DatabricksSparkConf.PythonSecurity.ADLS_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME
  @(Py4JWhitelist @getter)
  val ADLS_GEN2_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME = DatabricksSparkConf.PythonSecurity.ADLS_GEN2_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME

  /**
   * Either flag alone is enough to make this true.
   */
  def isPassthroughNeeded(sparkConf: SparkConf): Boolean = {
    sparkConf.get(DatabricksSparkConf.PythonSecurity.ENABLE_CREDENTIAL_PASSTHROUGH) ||
      sparkConf.get(DatabricksSparkConf.PythonSecurity.ENABLE_DF_ACLS_FILE_ACCESS)
  }

  /**
   * Key under which the active checkpoint directory is stored as a test credential.
   */
  val CHECKPOINT_DIR = "checkPointDir"

  def getTrustedFileSystems(conf: SparkConf): Set[String] = {
    // Entries are split on commas without trimming, so "a, b" yields "a" and " b". Each entry must
    // match a filesystem name exactly.
    conf.get(DatabricksSparkConf.PythonSecurity.TRUSTED_FILESYSTEMS).split(",").toSet
  }

  /**
   * Only builds the exception; callers throw it. The trusted set is rendered as "(a, b)".
   */
  def fileSystemSafetyException(
                                 path: String,
                                 filesystemClass: String,
                                 trustedFilesystems: Set[String]): PythonSecurityException = {
    new PythonSecurityException(s"Path '$path' uses an untrusted filesystem " +
      s"'$filesystemClass', but your administrator has configured Spark to only allow " +
      s"trusted filesystems: ${trustedFilesystems.mkString("(", ", ", ")")}")
  }

  def checkPathFileSystemSafety(sparkConf: SparkConf, hadoopConf: Configuration, path: Path): Unit = {
    if (sparkConf.get(DatabricksSparkConf.PythonSecurity.ONLY_ALLOW_TRUSTED_FILESYSTEMS)) {
      val trustedFilesystems = getTrustedFileSystems(sparkConf)
      // The root filesystem name, not the path's scheme, is what gets compared against the trusted
      // set.
      val fsClassName = DbfsReflectionUtils.getRootFileSystemName(path, hadoopConf)
      if (!trustedFilesystems.contains(fsClassName)) {
        throw fileSystemSafetyException(path.toString, fsClassName, trustedFilesystems)
      }
      // Reached only after the path passed the check. putTestCred fills absent keys only, so
      // existing credentials are never overwritten.
      if (Utils.isTesting) {
        def putTestCred(key: String, value: String) = {
          if (CredentialContext.getCredential(key).isEmpty) {
            CredentialContext.putCredential(key, value)
          }
        }
        putTestCred(path.toString, "testCredential")
        // Stores nothing if there is no active SparkContext or it has no checkpoint directory.
        SparkContext.getActive.flatMap(_.getCheckpointDir).foreach { checkpointDir =>
          putTestCred(CHECKPOINT_DIR, checkpointDir)
        }
      }
    }
  }

  private def resolvePaths(hadoopConf: Configuration, pathString: String): Array[Path] = {
    // A fresh JobConf wrapping hadoopConf, so the input paths set below stay out of the caller's
    // conf.
    val jobConf = new JobConf(hadoopConf)
    // On a null or empty string, only paths already present in the conf are returned. Otherwise
    // the comma-separated string becomes the input paths.
    if (pathString != null && pathString != "") {
      FileInputFormat.setInputPaths(jobConf, pathString)
    }
    // The output path is appended when set: Try absorbs a failing lookup and filter drops an unset
    // value. For example, "a,b" with an output dir gives three paths.
    FileInputFormat.getInputPaths(jobConf) ++
      Try(FileOutputFormat.getOutputPath(jobConf)).toOption.filter(_ != null)
  }

  /**
   * A best-effort attempt for us to validate a Hadoop file system path's safety. This is best-effort
   * because it uses Hadoop's FileInputFormat to resolve file paths.
   */
  def checkPathStringFileSystemSafety(
                                       sparkConf: SparkConf,
                                       hadoopConf: Configuration,
                                       pathString: String): Unit = {
    val resolvedPaths = resolvePaths(hadoopConf, pathString)
    // Paths are checked in order; the first untrusted one throws and the rest are skipped.
    resolvedPaths.foreach { filePath =>
      checkPathFileSystemSafety(sparkConf, hadoopConf, filePath)
    }
  }

  /**
   * Creates a temp file with the permission set to user-only and sets the user to the requested user.
   */
  def withSafePythonFileForUser[T](pythonUsername: String)(f: File => T): T = {
    // The principal is looked up before the file exists, so an unknown user fails without leaving
    // a temp file.
    val userPrincipal = FileSystems.getDefault.getUserPrincipalLookupService.lookupPrincipalByName(
      pythonUsername)
    val file = File.createTempFile("collectToPythonFile", "")
    // Becomes false only after f and setOwner both succeed; the finally block deletes the file on
    // any failure.
    var exceptionThrown = true
    Utils.tryWithSafeFinally {
      // 0600 permissions are applied before f writes, while the JVM user still owns the file;
      // ownership passes to the user only after it returns.
      val attributes = Files.getFileAttributeView(
        file.toPath, classOf[PosixFileAttributeView], LinkOption.NOFOLLOW_LINKS)
      import scala.collection.JavaConverters._
      attributes.setPermissions(Set(PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE).asJava)
      val res = f(file)
      // If the owner change is refused, the exception propagates and the finally block deletes the
      // file.
      attributes.setOwner(userPrincipal)
      exceptionThrown = false
      res
    } {
      // The exists check covers an f that already removed or moved the file.
      if (exceptionThrown && file.exists()) {
        file.delete()
      }
    }
  }

  def isDependencyDownloadDisallowedByPassthrough(sparkConf: SparkConf, scheme: String): Boolean = {
    if (sparkConf.get(DatabricksSparkConf.PythonSecurity.ENABLE_CREDENTIAL_PASSTHROUGH)) {
      val passthroughSchemes = sparkConf.get(
        DatabricksSparkConf.PythonSecurity.CREDENTIAL_PASSTHROUGH_DEPENDENCY_DOWNLOAD_DISALLOWED_SCHEMES)
        .split(",")
      // The match is exact and case-sensitive against the comma-split list: "S3" does not match an
      // "s3" entry.
      passthroughSchemes.contains(scheme)
    } else {
      false
    }
  }
}
