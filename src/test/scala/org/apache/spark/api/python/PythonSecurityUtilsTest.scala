/*
 * Checks PythonSecurityUtils. With the trusted-filesystem check on, a path passes only if the
 * class of its Hadoop file system is in the configured list. For a comma-separated path list,
 * checking stops at the first untrusted path. It also checks that withSafePythonFileForUser hands
 * its block a file only the owner can read and gives it to the named user afterwards, and how the
 * passthrough settings combine.
 */
package org.apache.spark.api.python

import java.io.File
import java.nio.file.{Files, LinkOption}
import java.nio.file.attribute.{PosixFileAttributes, PosixFilePermissions}

import com.nortevik.spark.metrics.FileSystemWithMetrics
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{Path, RawLocalFileSystem}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.credentials.CredentialContext

class PythonSecurityUtilsTest {
  private val local = "org.apache.hadoop.fs.LocalFileSystem"

  /**
   * Turns the check on and sets the trusted list, given as comma-separated file system class
   * names.
   */
  private def trusting(filesystems: String) = new SparkConf()
    .set(PythonSecurityUtils.ONLY_ALLOW_TRUSTED_FILESYSTEMS.key, "true")
    .set("spark.pythonSecurity.trustedFilesystems", filesystems)

  @Test
  def onlyTrustedFileSystemsPassWhenTheCheckIsOn(): Unit = {
    val hadoopConf = new Configuration()
    // Maps the rawtest scheme to RawLocalFileSystem, a class missing from the trusted list, so
    // paths using that scheme must be refused.
    hadoopConf.set("fs.rawtest.impl", classOf[RawLocalFileSystem].getName)
    val untrusted = new Path("rawtest:/data")
    // No check by default.
    PythonSecurityUtils.checkPathFileSystemSafety(new SparkConf(), hadoopConf, untrusted)

    // A path without a scheme resolves to the default local file system, whose class
    // LocalFileSystem is trusted.
    PythonSecurityUtils.checkPathFileSystemSafety(trusting(local), hadoopConf, new Path("/tmp/x"))
    val e = assertThrows(classOf[PythonSecurityException], () =>
      PythonSecurityUtils.checkPathFileSystemSafety(trusting(local), hadoopConf, untrusted))
    // The message names the path, the file system class and the trusted list in parentheses.
    assertTrue(e.getMessage.contains("rawtest:/data"))
    assertTrue(e.getMessage.contains(classOf[RawLocalFileSystem].getName))
    assertTrue(e.getMessage.contains(s"($local)"))

    // Behind the metrics wrapper the root file system is judged.
    FileSystemWithMetrics.enableFileSystemMetrics(hadoopConf)
    PythonSecurityUtils.checkPathFileSystemSafety(trusting(local), hadoopConf, new Path("/tmp/x"))
    // Trusting only the wrapper class (plus a dummy "x") is not enough, because the root
    // LocalFileSystem under it is what gets judged.
    assertThrows(classOf[PythonSecurityException], () => PythonSecurityUtils
      .checkPathFileSystemSafety(trusting(classOf[FileSystemWithMetrics].getName + ",x"),
        hadoopConf, new Path("file:/tmp/x")))
  }

  @Test
  def aPathListStopsAtTheFirstUntrustedPathAndTestCredentialsFillOnlyGaps(): Unit = {
    // Under spark.testing, a checked path without a credential is given "testCredential".
    System.setProperty("spark.testing", "true")
    val hadoopConf = new Configuration()
    hadoopConf.set("fs.rawtest.impl", classOf[RawLocalFileSystem].getName)
    CredentialContext.putCredential("file:/tmp/kept", "mine")
    assertThrows(classOf[PythonSecurityException], () => PythonSecurityUtils
      .checkPathStringFileSystemSafety(trusting(local), hadoopConf,
        "file:/tmp/first,file:/tmp/kept,rawtest:/second,file:/tmp/third"))
    // /tmp/first was checked before the untrusted path and got a test credential, and /tmp/kept
    // keeps its own. /tmp/third comes after rawtest:/second and is never reached.
    assertEquals(Some("testCredential"), CredentialContext.getCredential("file:/tmp/first"))
    assertEquals(Some("mine"), CredentialContext.getCredential("file:/tmp/kept"))
    assertEquals(None, CredentialContext.getCredential("file:/tmp/third"))
  }

  @Test
  def safePythonFileEndsOwnedByTheUserWithMode600(): Unit = {
    val file = PythonSecurityUtils.withSafePythonFileForUser("nobody") { f =>
      // Nobody else may read the rows while they are written.
      assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath)))
      Files.write(f.toPath, "rows".getBytes)
      f
    }
    val attributes = Files.readAttributes(file.toPath, classOf[PosixFileAttributes],
      LinkOption.NOFOLLOW_LINKS)
    // The file ends owned by nobody, with the same 600 mode it had during the block.
    assertEquals("nobody", attributes.owner().getName)
    assertEquals("rw-------", PosixFilePermissions.toString(attributes.permissions()))
    assertTrue(file.delete())

    var called = false
    // An unknown user gives an IOException before the block runs.
    assertThrows(classOf[java.io.IOException], () =>
      PythonSecurityUtils.withSafePythonFileForUser("no-such-user-here") { _ => called = true })
    assertFalse(called)

    var handed: File = null
    assertThrows(classOf[IllegalStateException], () =>
      PythonSecurityUtils.withSafePythonFileForUser("nobody") { f =>
        handed = f
        throw new IllegalStateException("failed")
      })
    // When the block throws, the exception passes through and the file it was handed is deleted.
    assertFalse(handed.exists())
  }

  @Test
  def passthroughSettings(): Unit = {
    val conf = new SparkConf()
    assertFalse(PythonSecurityUtils.isPassthroughNeeded(conf))
    assertTrue(PythonSecurityUtils.isPassthroughNeeded(
      new SparkConf().set("spark.pythonSecurity.dfAcls.fileAccess.enabled", "true")))
    conf.set("spark.pythonSecurity.credentialPassthrough.disallowedDownloadSchemes", "http,ftp")
    // The disallowed schemes have no effect until credential passthrough is enabled.
    assertFalse(PythonSecurityUtils.isDependencyDownloadDisallowedByPassthrough(conf, "http"))
    conf.set(PythonSecurityUtils.ENABLE_CREDENTIAL_PASSTHROUGH.key, "true")
    assertTrue(PythonSecurityUtils.isPassthroughNeeded(conf))
    assertTrue(PythonSecurityUtils.isDependencyDownloadDisallowedByPassthrough(conf, "http"))
    assertFalse(PythonSecurityUtils.isDependencyDownloadDisallowedByPassthrough(conf, "s3"))
    // Names are split at commas without trimming, so " b" keeps its space.
    assertEquals(Set("a", " b"), PythonSecurityUtils.getTrustedFileSystems(trusting("a, b")))
  }
}
