package org.apache.spark.scheduler

import org.apache.spark.ExceptionFailure

import scala.collection.mutable

private[scheduler] class TaskFailureTracker(val maxFailuresToTrackPerStageAttempt: Int) {

  /**
   * Map of [[StageId -> Map[StageAttemptId, TaskFailures]]]
   */
  private val taskFailuresByStageAndAttempt
  = mutable.Map[Int, mutable.Map[Int, TaskFailures]]()

  /** Add the task failure to the tracker */
  def addTaskFailure(stageId: Int, stageAttemptId: Int, taskIndex: Int,
                     taskId: Long, taskFailedReason: ExceptionFailure): Unit = {
    // This single lock also guards the nested TaskFailures, which has no lock of its own.
    synchronized {
      val taskFailuresAtStage = taskFailuresByStageAndAttempt.
        getOrElseUpdate(stageId, mutable.Map[Int, TaskFailures]())
      val taskFailuresAtStageAttempt = taskFailuresAtStage.
        getOrElseUpdate(stageAttemptId, new TaskFailures(maxFailuresToTrackPerStageAttempt))

      taskFailuresAtStageAttempt.addTaskFailure(taskIndex, taskId, taskFailedReason)
    }
  }

  /**
   * Takes no lock itself; the caller shown here holds the tracker's lock.
   */
  private[scheduler] def fetchFailures(stageId: Int, stageAttemptId: Int)
  : Option[TaskFailures] = {
    taskFailuresByStageAndAttempt.get(stageId).flatMap { taskFailuresAtStage =>
      taskFailuresAtStage.get(stageAttemptId)
    }
  }

  /** Returns details of last task failures for given stage & stage attempt id, if any */
  def fetchTaskFailuresAsString(stageId: Int,
                                stageAttemptId: Int): Option[String] = {
    synchronized {
      val taskFailures = fetchFailures(stageId, stageAttemptId)

      // An attempt's entry can stay with no failures after removeTaskFailure, so an empty one is
      // treated like a missing one.
      if(taskFailures.isEmpty || taskFailures.get.count == 0) {
        None
      } else {
        // Oldest failure first. Newlines become tabs so each failure fills one line.
        val failureDetails = taskFailures.get.failures.map { taskFailure =>
          "\n(TaskId: " + taskFailure.taskId + ") " + taskFailure.taskFailedReason.toErrorString.
            replaceAll("\n", "\t")
        }.mkString
        Some(failureDetails)
      }
    }
  }

  def removeTaskFailures(stageId: Int): Unit = {
    synchronized {
      taskFailuresByStageAndAttempt.remove(stageId)
    }
  }

  def removeTaskFailures(stageId: Int, stageAttemptId: Int): Unit = {
    synchronized {
      taskFailuresByStageAndAttempt.get(stageId).foreach { taskFailuresAtStage =>
        taskFailuresAtStage.remove(stageAttemptId)
      }
    }
  }

  def removeTaskFailure(stageId: Int, stageAttemptId: Int,
                        taskIndex: Int): Unit = {
    synchronized {
      taskFailuresByStageAndAttempt.get(stageId).foreach { taskFailuresAtStage =>
        taskFailuresAtStage.get(stageAttemptId).foreach { taskFailuresAtStageAttempt =>
          taskFailuresAtStageAttempt.removeTaskFailure(taskIndex)
        }
      }
    }
  }

  private[scheduler] def isEmpty: Boolean = taskFailuresByStageAndAttempt.isEmpty
}

private class TaskFailures(val maxFailuresToTrack: Int) {

  /** Map of [[TaskIndex -> TaskFailureInfo]].
    * LinkedHashMap is used to maintain the order of insertion and thus removing the first
    * element is possible.
    * Also, only the failure details with unique exception stack traces are maintained.
    */
  private val failuresByTaskIndex = mutable.LinkedHashMap[Int, TaskFailureInfo]()

  def addTaskFailure(taskIndex: Int, taskId: Long,
                     taskFailedReason: ExceptionFailure): Unit = {
    // Remove existing entries with same task index so that an entry is added at the end
    // maintaining the order of insertion in case of retries
    failuresByTaskIndex -= taskIndex

    // if the failures contain a task with same exception, replace it with the current failure as
    // the intention is to only keep the latest of many task failures
    val failureUniquenessKey = getFailureUniquenessKey(taskFailedReason)
    // Drops every other task index whose failure has the same uniqueness key, so each key appears
    // at most once and only the latest failure for it is kept.
    val existingFailuresWithSameStackTrace = failuresByTaskIndex.filter { p =>
      getFailureUniquenessKey(p._2.taskFailedReason) == failureUniquenessKey
    }.keys
    failuresByTaskIndex --= existingFailuresWithSameStackTrace

    // Add the failure
    val taskFailureInfo = TaskFailureInfo(taskFailedReason, taskId)
    failuresByTaskIndex += (taskIndex -> taskFailureInfo)

    // purge the first element if the size of the map grows beyond max failures to track
    if(failuresByTaskIndex.size > maxFailuresToTrack) {
      // Each call adds exactly one entry, so one removal of the oldest entry keeps size at most
      // maxFailuresToTrack. With a cap of 0 the new entry itself is evicted.
      failuresByTaskIndex -= failuresByTaskIndex.head._1
    }
  }

  def removeTaskFailure(taskIndex: Int): Unit = {
    failuresByTaskIndex -= taskIndex
  }

  def count: Int = failuresByTaskIndex.size

  def failures: Seq[TaskFailureInfo] = failuresByTaskIndex.values.toSeq

  // create a failure uniqueness key using class name and description if available, else full
  // stacktrace
  private def getFailureUniquenessKey(taskFailedReason: ExceptionFailure): String = {
    // A failure of class "java.io.IOException" with description "disk full" gets the key
    // "java.io.IOException|disk full", so differing stack traces with that class and message count
    // as duplicates.
    if(taskFailedReason.className.nonEmpty) {
      taskFailedReason.className + "|" + taskFailedReason.description
    } else {
      taskFailedReason.toErrorString
    }
  }
}

private case class TaskFailureInfo(taskFailedReason: ExceptionFailure, taskId: Long)
