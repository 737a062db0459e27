package com.nortevik.spark.metrics

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.util.Progressable
import org.apache.spark.internal.Logging

/**
 * Local file system that delegates to a wrapped file system and wraps opened input streams
 * in [[FSInputStreamWithMetrics]]. Checksum files are not used when opening files.
 */
class LocalFileSystemWithMetrics() extends LocalFileSystem with Logging {
  // the wrapped FileSystem
  private var fsWrapped: FileSystem = null
  // the wrapped Configuration, based on the original Configuration in initialize below,
  // but with disabling the wrapped file system used with scheme (configuration "fs.SCHEME.impl")
  private var confWrapped: Configuration = null

  /**
   * Get the file system that is wrapped with
   */
  def getWrappedFs(): FileSystem = fsWrapped

  /**
   * Get the Configuration used with the wrapped file system
   */
  def getWrappedConf(): Configuration = confWrapped

  /**
   * Same setup as FileSystemWithMetrics: restore the original "file" settings in a copy of conf,
   * so the wrapped filesystem is not this class again.
   */
  override def initialize(name: URI, conf: Configuration): Unit = {
    super.initialize(name, conf)
    setConf(conf)

    val scheme = name.getScheme()

    // Prepare the Configuration used with the wrapped file system, which is the original
    // Configuration with disabling the wrapped file system
    confWrapped = new Configuration(conf)
    FileSystemWithMetrics.applyOriginalConfig(s"fs.$scheme.impl", conf, confWrapped)
    FileSystemWithMetrics.applyOriginalConfig(s"fs.$scheme.impl.disable.cache", conf, confWrapped)

    // create an instance of a wrapped file system and do NOT disable cache
    fsWrapped = FileSystem.get(name, confWrapped)

    logDebug(s"LocalFileSystemWithMetrics: initialize for scheme '$scheme', " +
      s"wrapped fs $fsWrapped")
  }

  /**
   * Reads go through fsWrapped, and the result is wrapped so the bytes and time read are recorded.
   */
  override def open(path: Path, bufferSize: Int): FSDataInputStream = {
    val wrapped: FSDataInputStream = fsWrapped.open(path, bufferSize)
    val stream = new FSDataInputStream(new FSInputStreamWithMetrics(wrapped))
    logDebug(s"LocalFileSystemWithMetrics: opened $stream for wrapped stream $wrapped")
    stream
  }

  override def getFileStatus(path: Path): FileStatus = {
    fsWrapped.getFileStatus(path)
  }

  override def listStatus(path: Path): Array[FileStatus] = {
    fsWrapped.listStatus(path)
  }

  override def delete(path: Path, recursive: Boolean): Boolean = {
    fsWrapped.delete(path, recursive)
  }

  override def rename(src: Path, dst: Path): Boolean = {
    fsWrapped.rename(src, dst)
  }

  override def append(path: Path, bufferSize: Int, progress: Progressable): FSDataOutputStream = {
    fsWrapped.append(path, bufferSize, progress)
  }

  /**
   * Delegated to fsWrapped, as with every other operation here, so the inherited LocalFileSystem
   * behaviour is bypassed.
   */
  override def mkdirs(path: Path): Boolean = {
    fsWrapped.mkdirs(path)
  }

  override def mkdirs(path: Path, fsPermission: FsPermission): Boolean = {
    fsWrapped.mkdirs(path, fsPermission)
  }

  override def create(path: Path, fsPermission: FsPermission, overwrite: Boolean, bufferSize: Int,
                      replication: Short, blockSize: Long,
                      progress: Progressable): FSDataOutputStream = {
    val outputStream =
      fsWrapped.create(path, fsPermission, overwrite, bufferSize, replication, blockSize, progress)
    // Same corruption decision as FileSystemWithMetrics, made with this filesystem's conf.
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

  override def setWorkingDirectory(path: Path): Unit = {
    fsWrapped.setWorkingDirectory(path)
  }

  override def getWorkingDirectory(): Path = {
    fsWrapped.getWorkingDirectory
  }

  /**
   * Reports the wrapped filesystem's URI.
   */
  override def getUri(): URI = fsWrapped.getUri

  override def toString: String = {
    super.toString + s"($fsWrapped)"
  }
}
