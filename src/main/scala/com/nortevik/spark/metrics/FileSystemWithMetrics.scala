package com.nortevik.spark.metrics

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.util.Progressable
import org.apache.spark.internal.Logging

/**
 * Wraps input streams in metrics that update filesystem metrics (like bytes read from S3)
 * in the current Spark TaskContext.
 */
class FileSystemWithMetrics extends FileSystem with Logging {
  // the wrapped FileSystem
  private var fs: FileSystem = null
  // the wrapped Configuration, based on the original Configuration in initialize below,
  // but with disabling the wrapped file system used with scheme (configuration "fs.SCHEME.impl")
  private var confWrapped: Configuration = null

  /**
   * Get the file system that is wrapped with
   */
  def getWrappedFs(): FileSystem = fs

  /**
   * Get the Configuration used with the wrapped filesystem
   */
  def getWrappedConf(): Configuration = confWrapped

  /**
   * Restores the pre-wrapping fs.SCHEME.impl settings in a copy of conf, so FileSystem.get below
   * returns the underlying filesystem rather than this class again.
   */
  override def initialize(name: URI, conf: Configuration): Unit = {
    super.initialize(name, conf)
    setConf(conf)

    val scheme = name.getScheme()

    // Prepare the Configuration used with the wrapped file system, which is the original
    // Configuration with disabling the wrapped file system
    confWrapped = new Configuration(conf)
    // With no saved original, the key is unset, so Hadoop picks its own implementation for the
    // scheme.
    FileSystemWithMetrics.applyOriginalConfig(s"fs.$scheme.impl", conf, confWrapped)
    FileSystemWithMetrics.applyOriginalConfig(s"fs.$scheme.impl.disable.cache", conf, confWrapped)

    // create an instance of a wrapped file system and do NOT disable cache
    fs = FileSystem.get(name, confWrapped)

    logDebug(s"FileSystemWithMetrics: initialize for scheme '$scheme', wrapped fs $fs")
  }

  override def rename(src: Path, dst: Path): Boolean = fs.rename(src, dst)
  override def listStatus(path: Path): Array[FileStatus] = fs.listStatus(path)
  override def append(path: Path, bufferSize: Int, progress: Progressable): FSDataOutputStream =
    fs.append(path, bufferSize, progress)
  override def delete(path: Path, recursive: Boolean): Boolean = fs.delete(path, recursive)
  override def setWorkingDirectory(path: Path): Unit = fs.setWorkingDirectory(path)
  override def mkdirs(path: Path, fsPermission: FsPermission) = fs.mkdirs(path, fsPermission)
  override def getWorkingDirectory(): Path = fs.getWorkingDirectory

  /**
   * Only reads are instrumented; create returns the wrapped stream or a corruption stream.
   */
  override def open(path: Path, bufferSize: Int): FSDataInputStream = {
    val wrapped = fs.open(path, bufferSize)
    val ret = new FSDataInputStream(new FSInputStreamWithMetrics(wrapped))
    logDebug(s"FileSystemWithMetrics: opened $ret for wrapped stream $wrapped")
    ret
  }

  override def open(f: Path): FSDataInputStream = {
    val wrapped = fs.open(f)
    val ret = new FSDataInputStream(new FSInputStreamWithMetrics(wrapped))
    logDebug(s"FileSystemWithMetrics: opened $ret for wrapped stream $wrapped")
    ret
  }

  override def create(path: Path, fsPermission: FsPermission, overwrite: Boolean, bufferSize: Int,
                      replication: Short, blockSize: Long,
                      progress: Progressable): FSDataOutputStream = {
    val outputStream =
      fs.create(path, fsPermission, overwrite, bufferSize, replication, blockSize, progress)
    // Decided per created file; usually the wrapped stream is returned unchanged.
    if (FileSystemWithMetrics.enableFSDataOutputStreamWithCorruption(getConf(), path)) {
      logInfo(s"Creating new FSDataOutputStreamWithCorruption for path ${path.toString}")
      new FSDataOutputStreamWithCorruption(
        outputStream,
        statistics,
        getConf().get(
          FileSystemWithMetrics.FILESYSTEM_CORRUPTION_RANGE_OFFSET_KEY,
          FileSystemWithMetrics.FILESYSTEM_CORRUPTION_RANGE_OFFSET_DEFAULT.toString
        ).toLong,
        getConf().get(
          FileSystemWithMetrics.FILESYSTEM_CORRUPTION_RANGE_SIZE_KEY,
          FileSystemWithMetrics.FILESYSTEM_CORRUPTION_RANGE_SIZE_DEFAULT.toString
        ).toLong
      )
    } else {
      outputStream
    }
  }

  override def getUri(): URI = fs.getUri
  override def getFileStatus(path: Path): FileStatus = fs.getFileStatus(path)

  override def toString: String = {
    super.toString + s"($fs)"
  }
}

object FileSystemWithMetrics extends Logging {
  val FILESYSTEM_METRICS_SAMPLING_KEY = "spark.databricks.filesystem_metrics_sampling"
  val FILESYSTEM_METRICS_SAMPLING_DEFAULT = true

  val FILESYSTEM_CORRUPTION_KEY = "spark.databricks.io.parquet.corruptionInjection.enabled"
  val FILESYSTEM_CORRUPTION_DEFAULT = false

  val FILESYSTEM_CORRUPTION_PROBABILITY_KEY =
    "spark.databricks.io.parquet.corruptionInjection.probability"
  val FILESYSTEM_CORRUPTION_PROBABILITY_DEFAULT = 0.1

  val FILESYSTEM_CORRUPTION_RANGE_SIZE_KEY = "spark.databricks.io.parquet.corruptionInjection.rangeSize"
  val FILESYSTEM_CORRUPTION_RANGE_SIZE_DEFAULT = 1024L

  val FILESYSTEM_CORRUPTION_RANGE_OFFSET_KEY = "spark.databricks.io.parquet.corruptionInjection.rangeOffset"
  val FILESYSTEM_CORRUPTION_RANGE_OFFSET_DEFAULT = 0L

  /**
   * "file" maps to the LocalFileSystem subclass; every other listed scheme shares this class.
   */
  private val schemeMap = Seq("file" -> classOf[LocalFileSystemWithMetrics].getName()) ++
  Seq("s3", "s3a", "s3n", "hdfs", "wasb", "wasbs", "s3araw", "dbfs", "abfs", "abfss",
      "adl", "gs").map(_ -> classOf[FileSystemWithMetrics].getName())

  // Save the original configure value for a key, if presents. This needs to be done before setting
  // a new value for the key.
  private def saveOriginalConfig(key: String, conf: Configuration): Unit = {
    // With no prior value nothing is saved, and applyOriginalConfig later unsets the key.
    val original = conf.get(key)
    if (original != null) {
      conf.set(key + ".original", original)
    }
  }

  // Set the value for a key in 'to' Configuration to the original value in 'from' Configuration,
  // if presents; otherwise, unset the key in 'to'.
  def applyOriginalConfig(key: String, from: Configuration, to: Configuration): Unit = {
    val original = from.get(key + ".original")
    if (original == null) {
      // unset the key
      to.unset(key)
    } else {
      // set the key to the original value
      to.set(key, original)
    }
  }

  /**
   * Enables metrics (bytes read and write time) on common filesystems by configuring
   * Hadoop to use [[FileSystemWithMetrics]] for those filesystems.
   */
  def enableFileSystemMetrics(hadoopConf: Configuration): Unit = {
    // Expects one call per Configuration: a second call would save the wrapper names as the
    // originals.
    schemeMap.foreach {
      case (scheme, impl) =>
        // Saving must come before the set below, or the wrapper name would be stored as the
        // original.
        saveOriginalConfig(s"fs.$scheme.impl", hadoopConf)
        saveOriginalConfig(s"fs.$scheme.impl.disable.cache", hadoopConf)
        hadoopConf.set(s"fs.$scheme.impl", impl)
        // With caching disabled, FileSystem.get builds a new wrapper from the given conf instead
        // of returning a cached instance.
        hadoopConf.set(s"fs.$scheme.impl.disable.cache", "true")
    }
  }

  /**
   * True only for paths ending in ".parquet", with injection enabled and a random draw below the
   * probability; the default of 0.1 corrupts about one such file in ten.
   */
  def enableFSDataOutputStreamWithCorruption(conf: Configuration, path: Path): Boolean = {
    val is_parquet = path.toString.endsWith(".parquet")
    val corruption_enabled = conf.getBoolean(
      FileSystemWithMetrics.FILESYSTEM_CORRUPTION_KEY,
      FileSystemWithMetrics.FILESYSTEM_CORRUPTION_DEFAULT
    )
    val corruption_prob = conf.getDouble(
      FileSystemWithMetrics.FILESYSTEM_CORRUPTION_PROBABILITY_KEY,
      FileSystemWithMetrics.FILESYSTEM_CORRUPTION_PROBABILITY_DEFAULT
    )

    // Drawn on every call, so each created file is decided independently.
    val corruption_var = math.random
    val enable = is_parquet && corruption_enabled && corruption_var < corruption_prob

    logInfo(s"FSDataOutputStreamWithCorruption for path ${path.toString} is "
      + (if (enable) "enabled" else "disabled"))

    enable
  }
}
