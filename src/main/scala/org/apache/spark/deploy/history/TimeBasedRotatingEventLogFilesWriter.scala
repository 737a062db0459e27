package org.apache.spark.deploy.history

import java.io.{IOException, OutputStreamWriter, PrintWriter}
import java.net.URI
import java.nio.charset.StandardCharsets

import org.apache.commons.compress.utils.CountingOutputStream
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}

import org.apache.spark.SparkConf
import org.apache.spark.deploy.history.EventLogFileWriter.{IN_PROGRESS, LOG_FILE_PERMISSIONS, LOG_FOLDER_PERMISSIONS}
import org.apache.spark.internal.config._
import com.nortevik.spark.DatabricksSparkConf._
import org.apache.spark.util.Clock

/**
 * Event log writer which writes the events of an application into a directory of event log
 * files. The in-progress file is rotated once the configured interval has passed and it has
 * reached the configured minimum size; only the newest rotated files up to the configured
 * maximum are retained, older ones are deleted once they are at least a minute old.
 * An app status file in the directory marks whether the application is still in progress.
 */
class TimeBasedRotatingEventLogFilesWriter(
    val appId: String,
    val appAttemptId: Option[String],
    val logBaseDir: URI,
    val sparkConf: SparkConf,
    val hadoopConf: Configuration,
    val clock: Clock)
  extends EventLogFileWriter(appId, appAttemptId, logBaseDir, sparkConf, hadoopConf) {

  private val rotationIntervalInSeconds = sparkConf.get(EVENT_LOG_ROTATION_INTERVAL)
  private val eventFileMinSize = sparkConf.get(EVENT_LOG_ROTATION_MIN_FILE_SIZE)
  private val maxFilesToRetain = sparkConf.get(EVENT_LOG_ROTATION_MAX_FILES_TO_RETAIN)

  private val logDirForAppPath = RollingEventLogFilesWriter.getAppEventLogDirPath(logBaseDir,
    appId, appAttemptId)

  private val inProgressLogFilePath = getInProgressLogFilePath(logDirForAppPath,
    appId, appAttemptId, compressionCodecName)

  private var countingOutputStream: Option[CountingOutputStream] = None

  private var index: Long = 1L
  private var nextRotatedEventLogFilePath = RollingEventLogFilesWriter.getEventLogFilePath(
    logDirForAppPath, appId, appAttemptId, index, compressionCodecName)

  // Time of the next rotation, in seconds from the clock.
  private var nextRotationTime = 0L

  override def start(): Unit = {
    logInfo(s"rotationIntervalInSeconds = $rotationIntervalInSeconds, " +
      s"eventFileMinSize = $eventFileMinSize, maxFilesToRetain = $maxFilesToRetain")

    requireLogBaseDirAsDirectory()

    // Without overwrite, an existing directory makes start fail below instead of mixing files from
    // two runs.
    if (fileSystem.exists(logDirForAppPath) && shouldOverwrite) {
      fileSystem.delete(logDirForAppPath, true)
    }

    if (fileSystem.exists(logDirForAppPath)) {
      throw new IOException(s"Target log directory already exists ($logDirForAppPath)")
    }

    FileSystem.mkdirs(fileSystem, logDirForAppPath, LOG_FOLDER_PERMISSIONS)
    createAppStatusFile(inProgress = true)
    createInProgressLogFile()
    scheduleNextRotation()
  }

  override def writeEvent(eventJson: String, flushLogger: Boolean = false): Unit = {
    // Rotation is only checked while a writer exists. The event is still handed to writeLine
    // either way.
    writer.foreach { _ =>
      if (shouldRotateEventLogFile()) {
        rotateEventLogFile()
        // rotateEventLogFile has closed and renamed the in-progress file, so a new one can be
        // created at the same path.
        createInProgressLogFile()
        // The interval is measured from when the new file is created, not from the previous
        // deadline.
        scheduleNextRotation()

        cleanupEventLogFiles()
      }
    }

    writeLine(eventJson, flushLogger)
  }

  private def getInProgressLogFilePath(
      logDirForAppPath: Path,
      appId: String,
      appAttemptId: Option[String],
      codecName: Option[String]): Path = {
    new Path(SingleEventLogFileWriter.getLogPath(logDirForAppPath.toUri, appId, appAttemptId,
      codecName) + IN_PROGRESS)
  }

  private def createInProgressLogFile(): Unit = {
    initLogFile(inProgressLogFilePath) { os =>
      // A fresh counter per file makes the size start again from zero after each rotation.
      countingOutputStream = Some(new CountingOutputStream(os))
      new PrintWriter(new OutputStreamWriter(countingOutputStream.get, StandardCharsets.UTF_8))
    }
  }

  private def shouldRotateEventLogFile(): Boolean = {
    // Rotate the file only if current time >= nextRotationTime and current file size >= min size
    // for rotation. This means even though current time exceeds nextRotationTime, it still keeps
    // the file to be bigger than minimum rotation file size.
    val currentTime = getCurrentTimeInSeconds()
    // Size counts only bytes written to the current in-progress file. It requires
    // createInProgressLogFile to have run first, since get throws on None.
    val currentSize = countingOutputStream.get.getBytesWritten
    (currentTime >= nextRotationTime) && (currentSize >= eventFileMinSize)
  }

  private def scheduleNextRotation(): Unit = {
    nextRotationTime = getCurrentTimeInSeconds() + rotationIntervalInSeconds
  }

  private def rotateEventLogFile(): Unit = {
    closeWriter()

    logInfo(s"Renaming $inProgressLogFilePath to $nextRotatedEventLogFilePath")
    renameFile(inProgressLogFilePath, nextRotatedEventLogFilePath, overwrite = true)

    // The index advances only after a rename, so each rotated file gets the next number, starting
    // at 1.
    index += 1
    nextRotatedEventLogFilePath = RollingEventLogFilesWriter.getEventLogFilePath(logDirForAppPath,
      appId, appAttemptId, index, compressionCodecName)
  }

  private def getCurrentTimeInSeconds(): Long = {
    // Integer division truncates, so 1999 ms gives 1 second.
    clock.getTimeMillis() / 1000
  }

  private def cleanupEventLogFiles(): Unit = {
    // Files younger than one minute are not deleted.
    val minFileAgeToDeleteInMillis = 60000L

    // The listing happens after the rename, so the file just rotated counts towards the retained
    // files.
    val allFiles = fileSystem.listStatus(logDirForAppPath).toSeq

    // Only event log files are considered. They are sorted by index in ascending order,
    // so dropping from the right keeps the newest maxFilesToRetain files.
    val eventLogFiles = allFiles.filter(RollingEventLogFilesWriter.isEventLogFile)
      .sortBy { status =>
        RollingEventLogFilesWriter.getEventLogFileIndex(status.getPath.getName)
      }.dropRight(maxFilesToRetain)

    if (eventLogFiles.isEmpty) {
      return
    }

    val currentTimeInMillis = clock.getTimeMillis()

    def shouldClean(status: FileStatus): Boolean = {
      // A file modified at 100000 ms with the clock at 150000 ms is 50000 ms old, so it is kept
      // until a later cleanup.
      currentTimeInMillis - status.getModificationTime() >= minFileAgeToDeleteInMillis
    }

    val (eventLogFilesToDelete, eventLogFilesToKeep) = eventLogFiles.partition(shouldClean)

    deleteFiles(eventLogFilesToDelete)
    eventLogFilesToKeep.foreach { file =>
      logInfo(s"${file.getPath} is not old enough, skipping its deletion")
    }
  }

  private def deleteFiles(filesToDelete: Seq[FileStatus]): Unit = {
    filesToDelete.foreach { file =>
      val deleted = try {
        fileSystem.delete(file.getPath, true)
      } catch {
        // A failing delete is treated like a refused one, so the remaining files are still tried.
        case _: IOException => false
      }
      if (!deleted) {
        logWarning(s"Failed to delete ${file.getPath}, skipping")
      } else {
        logInfo(s"Successfully deleted ${file.getPath}")
      }
    }
  }

  override def stop(): Unit = {
    // The last in-progress file is rotated whatever its size or age, so no in-progress event file
    // is left behind.
    rotateEventLogFile()
    cleanupEventLogFiles()
    val appStatusPathIncomplete = RollingEventLogFilesWriter.getAppStatusFilePath(logDirForAppPath,
      appId, appAttemptId, inProgress = true)
    val appStatusPathComplete = RollingEventLogFilesWriter.getAppStatusFilePath(logDirForAppPath,
      appId, appAttemptId, inProgress = false)
    // The status file is renamed only after the final rotation and cleanup.
    renameFile(appStatusPathIncomplete, appStatusPathComplete, overwrite = true)
  }

  override def logPath: String = logDirForAppPath.toString

  private def createAppStatusFile(inProgress: Boolean): Unit = {
    val appStatusPath = RollingEventLogFilesWriter.getAppStatusFilePath(logDirForAppPath, appId,
      appAttemptId, inProgress)
    val outputStream = FileSystem.create(fileSystem, appStatusPath, LOG_FILE_PERMISSIONS)
    // The app status file is left empty.
    outputStream.close()
  }
}
