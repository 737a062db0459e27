package org.apache.spark.internal.io

import java.util
import java.util.concurrent.ConcurrentLinkedQueue

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.staging.PublishMode._
import org.apache.hadoop.fs.staging._
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce._
import org.apache.spark.internal.Logging
import org.apache.spark.internal.io.CommitProtocolUtils.{getFilename, catchIOEWhenAbortJob, catchIOEWhenAbortTask}
import org.apache.spark.internal.io.FileCommitProtocol.TaskCommitMessage

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

/**
  * A [[FileCommitProtocol]] implementation backed by a [[StagingDirectoryService]].
  *
  * On task commit, [[StagingDirectoryService.exportStagingDirectory()]] is called for every
  * partition directory the task wrote to. During job commit,
  * [[StagingDirectoryService.publishOrDeleteExternalStagingDirectories()]] is called with all
  * exported staging directories.
  *
  * Changes are accumulated in staging directories which exist in the specified output path's
  * filesystem. The staging directory path contains a unique stage name which is a function of job
  * id and task attempt id. This ensures uniqueness and makes cleaning up the directories easier.
  *
  *
  * Job life cycle:
  *   - Job setup: create and initialize the Staging Directory Service.
  *   - Task: files are written to staging directories via the Staging Directory Service.
  *   - Task commit: new files are passed to Staging Directory Service for later export/publish.
  *   - Task abort: staging directories are cleaned up.
  *   - Job commit: all accumulated changes on all tasks are published.
  *   - Job abort: staging directories are cleaned up.
  *
  * @param jobId the job's or stage's id
  * @param path the job's output path, must not be null
  * @param dynamicPartitionOverwrite must be true; files are written to staging dirs per partition
  *                                  directory and published to those partition directories after
  *                                  the job succeeds.
  */
private[spark] class StagingServiceOptimizedCommitProtocol(
    jobId: String,
    path: Path,
    dynamicPartitionOverwrite: Boolean = false)
  extends FileCommitProtocol with Serializable with Logging {
  import StagingServiceOptimizedCommitProtocol._

  require(path != null,
    "StagingServiceOptimizedCommitProtocol requires non-null path")
  // The default of false always fails here, so callers must pass true explicitly.
  require(dynamicPartitionOverwrite,
    "StagingServiceOptimizedCommitProtocol requires dynamicPartitionOverwrite")

  /**
   * These fields are transient, so after the protocol is serialized they are null until setupJob
   * or setupTask runs on that side.
   */
  @transient private var stageName: String = _
  /** Mapping from partition directory to its corresponding staging directory */
  @transient private var fsStagingDirs: mutable.Map[String, Path] = _
  @transient private var stagingService: StagingDirectoryService = _
  /** The partition directories written by the current task. */
  @transient private var partitionPaths: mutable.Set[String] = _
  /** Mapping partition directories to exported files */
  @transient private var partitionPathToExportedFiles: mutable.Map[String, Seq[StagedFileMetadata]] = _
  /** All task commit messages */
  @transient private var commitMessages: util.Queue[TaskCommitMessage] = _

  /**
    * Init staging service.
    */
  override def setupJob(jobContext: JobContext): Unit = {
    // Only the staging service and message queue are job-level; the per-task maps stay unset until
    // setupTask.
    setUpStagingService(jobContext.getConfiguration)
    commitMessages = new ConcurrentLinkedQueue[TaskCommitMessage]()
  }

  /**
    * Set up the resources only used by a task.
    */
  override def setupTask(taskContext: TaskAttemptContext): Unit = {
    // The service is fetched again because the transient field does not survive serialization to
    // the task.
    setUpStagingService(taskContext.getConfiguration)
    // Two attempts of the same task get different stage names, so their staging directories never
    // collide.
    stageName = getStageName(taskContext)
    partitionPaths = mutable.Set[String]()
    fsStagingDirs = new mutable.HashMap[String, Path]()
    partitionPathToExportedFiles = new mutable.HashMap[String, Seq[StagedFileMetadata]]()
  }

  /**
    * Notify the task that a new file is created.
    */
  override def newTaskTempFile(
      taskContext: TaskAttemptContext,
      dir: Option[String],
      ext: String): String = {
    newTaskTempFile(taskContext, dir, FileNameSpec("", ext))
  }

  /**
    * Notify the task that a new file is created.
    */
  override def newTaskTempFile(
      taskContext: TaskAttemptContext,
      dir: Option[String],
      spec: FileNameSpec): String = {
    checkTaskTempDir(dir)
    val dirString = dir.get
    partitionPaths += dirString

    val filename = getFilename(jobId, taskContext, spec)
    // The second argument is by-name, so makeStagingDirectory runs only on the first file written
    // to each partition directory in this task.
    val fsStagingDir = fsStagingDirs.getOrElseUpdate(dirString,
      stagingService.makeStagingDirectory(new Path(path, dirString), stageName))

    new Path(fsStagingDir, filename).toString
  }

  /**
    * Check if the dir is defined and non-empty.
    */
  private def checkTaskTempDir(dir: Option[String]): Unit = {
    require(dir.isDefined,
      "The dataset to be written must be partitioned " +
        "when dynamicPartitionOverwrite is true.")
    require(dir.get.nonEmpty,
      "Dir must not be empty when dynamicPartitionOverwrite is true.")
  }

  /**
    * Not supported.
    */
  override def newTaskTempFileAbsPath(
      taskContext: TaskAttemptContext,
      absoluteDir: String,
      ext: String): String = throw new UnsupportedOperationException(
    "StagingServiceOptimizedCommitProtocol does not support newTaskTempFileAbsPath")

  /**
    * Not supported.
    */
  override def newTaskTempFileAbsPath(
      taskContext: TaskAttemptContext,
      absoluteDir: String,
      spec: FileNameSpec): String = throw new UnsupportedOperationException(
    "StagingServiceOptimizedCommitProtocol does not support newTaskTempFileAbsPath")

  /**
    * Commit a task after the writes succeed.
    */
  override def commitTask(taskContext: TaskAttemptContext): TaskCommitMessage = {
    // Every partition directory this task wrote to is exported, not only the last one.
    for (dir <- partitionPaths) {
      val dirPath = new Path(path, dir);
      partitionPathToExportedFiles.put(dir,
        stagingService.exportStagingDirectory(dirPath, stageName).asScala.toList)
    }
    // toMap yields an immutable Map, which the cast in getCommitMessageContent relies on; passing
    // the mutable map would fail that cast.
    new TaskCommitMessage(partitionPathToExportedFiles.toMap)
  }

  /**
    * Abort a task after the writes have failed.
    */
  override def abortTask(taskContext: TaskAttemptContext): Unit = catchIOEWhenAbortTask(taskContext) {
    // Each delete is wrapped in Try so one failure does not skip the remaining directories; all
    // failures are rethrown together below. toBuffer makes the result appendable.
    val abortResults = partitionPaths.toBuffer.map { dir =>
      Try(stagingService.deleteStagingDirectory(new Path(path, dir), stageName))
    }

    // This covers directories already exported by commitTask; if the task never committed, the map
    // is empty and the iterator yields nothing.
    val stagingDirIterator = createStagingDirIterator(List(partitionPathToExportedFiles), partitionPathToExportedFiles.keys)
    val abortExportedResults = Try(stagingService.deleteExternalStagingDirectories(stagingDirIterator))
    abortResults += abortExportedResults

    throwOnFailure(abortResults: _*)
  }

  /**
    * Gather all the `TaskCommitMessages`.
    */
  override def onTaskCommit(taskCommit: TaskCommitMessage): Unit = {
    commitMessages.add(taskCommit)
  }

  /**
    * Publish all the staging directories in one single operation.
    */
  override def commitJob(
      jobContext: JobContext,
      taskCommits: Seq[TaskCommitMessage]): Unit = {
    val stagingDirIterator = createStagingDirIterator(taskCommits)
    stagingService.publishOrDeleteExternalStagingDirectories(stagingDirIterator, OVERWRITE)
  }

  /**
    * Compute the partition paths from all task commits and create the necessary `StagingDirectoryMetadata`s for
    * staging directories using [[createStagingDirIterator()]].
    */
  private def createStagingDirIterator(taskCommits: Iterable[TaskCommitMessage]):
  util.Iterator[StagingDirectoryMetadata]  = {
    val allStagedFiles = taskCommits.map(getCommitMessageContent)
    // toSet removes duplicates, so a partition written by several tasks gets a single metadata
    // entry holding all their files.
    val partitionPaths = allStagedFiles.flatMap(_.keySet).toSet
    logDebug(s"Partition directories: $partitionPaths")

    createStagingDirIterator(allStagedFiles, partitionPaths);
  }

  /**
    * Create `StagingDirectoryMetadata`s for each partition path in the collection.
    *
    * Used by the overload taking task commit messages, which computes the partition paths from tasks,
    * and also used during task abort.
    */
  private def createStagingDirIterator(allStagedFiles: Iterable[scala.collection.Map[String, Seq[StagedFileMetadata]]],
                                       partitionPaths: Iterable[String]): util.Iterator[StagingDirectoryMetadata] = {
    // The iterator is lazy; each metadata entry is built only when the staging service consumes
    // it.
    partitionPaths.iterator.map { dir =>
      new StagingDirectoryMetadata(new Path(path, dir),
        getAllStagedFilesInPartition(allStagedFiles, dir).asJava)
    }.asJava
  }

  /**
    * Lookup and merge the sequences of [[StagedFileMetadata]] for a partition path from different TaskCommitMessages.
    */
  private def getAllStagedFilesInPartition(
      allStagedFiles: Iterable[scala.collection.Map[String, Seq[StagedFileMetadata]]], partition: String):
  // Commits that did not write this partition return None and add nothing. For example, tasks with
  // files {a} and {b, c} for the partition merge into a, b, c.
  Iterator[StagedFileMetadata] = allStagedFiles.iterator.flatMap(_.get(partition)).flatten

  /**
    * Throw the first failure, if any, with the remaining failures added as suppressed.
    */
  private def throwOnFailure(trys: Try[Unit]*): Unit = {
    // With three failures, the first is thrown and the other two are attached to it as suppressed
    // exceptions.
    val failures = trys.flatMap(_.failed.toOption)
    failures.toList match {
      case first :: remaining =>
        remaining.foreach(first.addSuppressed)
        throw first
      case Nil => ()
    }
  }

  /**
    * Clean up the job's staging directories.
    */
  override def abortJob(jobContext: JobContext): Unit = {
    // abortJob receives no task commits, so the messages gathered by onTaskCommit are used
    // instead.
    val stagingDirIterator = createStagingDirIterator(commitMessages.asScala)
    catchIOEWhenAbortJob(jobContext) {
      stagingService.deleteExternalStagingDirectories(stagingDirIterator)
    }
  }

  /**
    * Retrieve the [[StagingDirectoryService]] from a Hadoop [[org.apache.hadoop.fs.FileSystem]]
    * which should be [[StagingDirectoryCapable]].
    */
  private def setUpStagingService(configuration: Configuration) = {
    // The output path's filesystem must implement StagingDirectoryCapable, or setup fails before
    // any file is written.
    val fs = path.getFileSystem(configuration)
    stagingService = fs match {
      case capableFs: StagingDirectoryCapable =>
        capableFs.getStagingDirectoryService
      case _ => throw new UnsupportedOperationException(
        "StagingServiceOptimizedCommitProtocol requires output path's FileSystem be StagingDirectoryCapable")
    }
  }

  /**
    * Calculate the stage name as a unique id based on job id and task attempt id.
    * @return unique stage name
    */
  private def getStageName(context: TaskAttemptContext): String = {
    // For jobId "j", task id 3 and attempt 1, this gives "j-3-1".
    jobId + "-" + context.getTaskAttemptID.getTaskID.getId() + "-" + context.getTaskAttemptID.getId();
  }
}

private[spark] object StagingServiceOptimizedCommitProtocol {

  /** Extract the partition-to-exported-files mapping carried by a task commit message. */
  def getCommitMessageContent(taskCommit: TaskCommitMessage): Map[String, Seq[StagedFileMetadata]] =
    // Because of erasure, this cast checks only that obj is an immutable Map; the key and value
    // types are not verified.
    taskCommit.obj.asInstanceOf[Map[String, Seq[StagedFileMetadata]]]
}
