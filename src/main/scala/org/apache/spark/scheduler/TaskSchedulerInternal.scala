package org.apache.spark.scheduler

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import scala.collection.mutable
import scala.collection.mutable.{ArrayBuffer, HashMap}

import com.nortevik.spark.DatabricksSparkConf

import org.apache.spark.TaskState.TaskState
import org.apache.spark._
import org.apache.spark.internal.config._
import org.apache.spark.resource.ResourceProfile
import org.apache.spark.util.{Clock, SystemClock}

/**
 * An internal interface of [[TaskScheduler]]. There are two implementations of it:
 *   [[org.apache.spark.scheduler.TaskSchedulerImpl]] and
 *   [[org.apache.spark.scheduler.TaskSchedulerEventLoop]],
 * and [[TaskSchedulerSwitcher]] picks one of them.
 */
trait TaskSchedulerInternal extends TaskScheduler {

  val sc: SparkContext
  /**
   * Only the event-loop scheduler is expected to override this to true.
   */
  private[scheduler] val isEventLoop: Boolean = false

  private[scheduler] def runningTasksByExecutors: Map[String, Int]
  private[scheduler] def newTaskId(): Long
  private[scheduler] def createTaskSetManager(
    taskSet: TaskSet,
    maxTaskFailures: Int): TaskSetManager
  private[scheduler] def taskSetFinished(manager: TaskSetManager): Unit
  private[scheduler] def statusUpdate(
    tid: Long,
    state: TaskState,
    serializedData: ByteBuffer): Unit
  private[scheduler] def handleTaskGettingResult(
    taskSetManager: TaskSetManager,
    tid: Long): Unit
  private[scheduler] def handleSuccessfulTask(
    taskSetManager: TaskSetManager,
    tid: Long,
    taskResult: DirectTaskResult[_]): Unit
  private[scheduler] def handleFailedTask(
    taskSetManager: TaskSetManager,
    tid: Long,
    taskState: TaskState,
    reason: TaskFailedReason): Unit
  private[scheduler] def handlePartitionCompleted(
    stageId: Int,
    partitionId: Int): Unit
  private[scheduler] def error(message: String)
  private[scheduler] def getExecutorsAliveOnHost(host: String): Option[Set[String]]
  private[scheduler] def hasExecutorsAliveOnHost(host: String): Boolean
  private[scheduler] def hasHostAliveOnRack(rack: String): Boolean
  private[scheduler] def isExecutorAlive(execId: String): Boolean
  private[scheduler] def isExecutorBusy(execId: String): Boolean

  // Whether an executor has a decommission state on this scheduler
  private[scheduler] def isExecutorDecommissioned(execId: String): Boolean =
    // An executor counts as decommissioned as soon as any decommission state is recorded for it,
    // with or without a worker host.
    getExecutorDecommissionState(execId).isDefined

  private[scheduler] def internalGetExecutorDecommissionState(executorId: String)
    : Option[ExecutorDecommissionState]
  protected var hostToExecutors: Map[String, mutable.HashSet[String]]
  protected val hostsByRack: HashMap[String, mutable.HashSet[String]]

  // Whether a host is decommissioned on this scheduler, i.e. one of its executors is
  // decommissioned together with its worker host
  private[scheduler] def isHostDecommissioned(host: String): Boolean = {
    // Only executors whose decommission state names a worker host count; an executor
    // decommissioned alone does not mark its host. Unknown hosts give false.
    hostToExecutors.get(host).exists { executors =>
      executors.exists { e =>
        getExecutorDecommissionState(e).exists(x => x.workerHost.isDefined)
      }
    }
  }

  private[scheduler] def getRackForHost(host: String): Option[String]
  private[scheduler] def getRacksForHosts(hosts: Seq[String]): Seq[Option[String]]
  private[scheduler] def getTaskCountsForAttempt(
    stageId: Int, stageAttemptId: Int): Option[StageTaskCounts]
  private[scheduler] def taskSetManagerForAttempt(
    stageId: Int, stageAttemptId: Int): Option[TaskSetManager]
  private[scheduler] def getNumPendingAndRunningTasks(): (Int, Int)
  private[scheduler] def getTaskSchedulerStats(): TaskSchedulerStats
  protected[this] var _dagScheduler: DAGScheduler
  private[spark] def dagScheduler: DAGScheduler
  protected[this] var _backend: SchedulerBackend
  private[spark] def backend: SchedulerBackend
  private[spark] def excludedNodes(): Set[String]
  def initialize(backend: SchedulerBackend): Unit

  /**
   * Collects worker offers from the backend, schedules tasks on them and launches the
   * resulting tasks.
   *
   * @param executorId If defined, only the resources of this executor are offered. If empty,
   *                   the resources of all executors are offered.
   */
  private[scheduler] def scheduleAndLaunchTasks(executorId: Option[String] = None): Unit = {
    // Offers of the given executor, or of all executors when none is given.
    val workOffers = backend.getWorkerOffers(executorId.toSeq)
    // Successfully scheduled taskDescriptions.
    val taskDescriptions = resourceOffers(workOffers, executorId.isEmpty)
    // Tasks are launched in the order resourceOffers returned them.
    taskDescriptions.foreach(backend.acquireResourcesAndLaunchTask)
  }

  /**
   * Offers resources on workers to the active task sets and returns the tasks to launch.
   */
  private[scheduler] def resourceOffers(
    offers: IndexedSeq[WorkerOffer],
    isAllFreeResources: Boolean = true): Seq[TaskDescription]

  private[scheduler] def abortTaskSetManager(
      taskSetManager: TaskSetManager, message: String, exception: Option[Throwable]): Unit = {
    // Locks on the scheduler instance, so the abort does not interleave with other code that
    // synchronizes on it.
    synchronized {
      taskSetManager.abort(message, exception)
    }
  }

  private[scheduler] def abortTaskSetManagerFromTaskId(
      tid: Long, message: String, exception: Option[Throwable]): Unit = {
    synchronized {
      // The map returns null for an unknown task id, so aborting a finished or unknown task does
      // nothing.
      Option(taskIdToTaskSetManager.get(tid)).foreach { taskSetMgr =>
        taskSetMgr.abort(message, exception)
      }
    }
  }

  /**
   * Shuffle offers around to avoid always placing tasks on the same workers.
   */
  protected def shuffleOffers(offers: IndexedSeq[WorkerOffer]): IndexedSeq[WorkerOffer]
  val clock: Clock
  private[scheduler] val MIN_TIME_TO_SPECULATION: Long
  private[scheduler] val STARVATION_TIMEOUT_MS: Long
  private[scheduler] val taskIdToTaskSetManager: ConcurrentHashMap[Long, TaskSetManager]
  private[scheduler] val taskIdToExecutorId: HashMap[Long, String]
  private[scheduler] val nextTaskId: AtomicLong
  private[scheduler] val executorsPendingDecommission: HashMap[String, ExecutorDecommissionState]
  private[scheduler] val mapOutputTracker: MapOutputTrackerMaster
  private[scheduler] val executorIdToHost: HashMap[String, String]
  private[scheduler] val unschedulableTaskSetToExpiryTime: HashMap[TaskSetManager, Long]
  private[scheduler] val healthTrackerOpt: Option[HealthTracker]
  private[spark] var taskResultGetter: TaskResultGetter
  private[spark] val maxTaskFailures: Int
  protected[scheduler] val CPUS_PER_TASK: Int
  protected val defaultRackValue: Option[String]
  def getHostsWithExecutorsAlive(): Set[String]

  /**
   * Wait for all pending events in the event-loop (if any) to be processed if this is an
   * event-loop-based scheduler.
   */
  private[scheduler] def waitForCompletionOfAllScheduledEvents(maxWaitMs: Long): Unit = {
    // Nothing to wait for by default.
    return
  }
}

private[spark] object TaskSchedulerInternal extends TaskSchedulerSwitcher {
  override protected def createTaskSchedulerEventLoop(
      sc: SparkContext,
      maxTaskFailures: Int,
      isLocal: Boolean,
      clock: Clock): TaskSchedulerEventLoop = {
    new TaskSchedulerEventLoop(sc, maxTaskFailures, isLocal, clock)
  }
  override protected def createTaskSchedulerImpl(
      sc: SparkContext,
      maxTaskFailures: Int,
      isLocal: Boolean,
      clock: Clock): TaskSchedulerImpl = {
    new TaskSchedulerImpl(sc, maxTaskFailures, isLocal, clock)
  }
  val SCHEDULER_MODE_PROPERTY = SCHEDULER_MODE.key

  def defaultMaxTaskFailures(sc: SparkContext): Int = sc.conf.get(TASK_MAX_FAILURES)

  def calculateAvailableSlots(
      scheduler: TaskSchedulerInternal,
      conf: SparkConf,
      rpId: Int,
      availableRPIds: Array[Int],
      availableCpus: Array[Int],
      availableResources: Array[Map[String, Int]]): Int = {
    val resourceProfile = scheduler.sc.resourceProfileManager.resourceProfileFromId(rpId)
    val coresKnown = resourceProfile.isCoresLimitKnown
    val limitingResource = {
      val limiting = resourceProfile.limitingResource(conf)
      // An empty limiting resource is counted the same as CPUs, so slots then come only from free
      // cores divided by cpus per task.
      if (limiting == ResourceProfile.CPUS || limiting.isEmpty) {
        // we assume the resource is CPUs if the limiting resource isn't a custom resource
        (ResourceProfile.CPUS, true)
      } else {
        (limiting, false)
      }
    }
    val cpusPerTask = ResourceProfile.getTaskCpusOrDefaultForProfile(resourceProfile, conf)
    val taskLimit =
      resourceProfile.taskResources.get(limitingResource._1).map(_.amount).get

    // The three arrays are read as parallel, one entry per executor at the same index; zip stops
    // at the shortest, so a shorter array silently drops the executors past its end. Only
    // executors whose profile id equals rpId add to the sum.
    availableCpus.zip(availableResources).zip(availableRPIds)
      .filter { case ((_, _), id) => id == rpId }
      .map { case ((cpu, resources), p) =>
        val numTasksPerExecCores = cpu / cpusPerTask
        if (limitingResource._2) {
          numTasksPerExecCores
        } else {
          val availAddrs = resources.getOrElse(limitingResource._1, 0)
          // Worked example: 8 free cores, 2 cpus per task, 3 free GPU addresses and 0.5 GPU per
          // task give 4 slots by cores and 3 / 0.5 = 6 by GPUs. With cores unknown the smaller
          // value, 4, is used; with cores known the GPU count, 6, is used.
          val resourceLimit = (availAddrs / taskLimit).toInt
          // when executor cores config isn't set, we can't calculate the real limiting resource
          // and number of tasks per executor ahead of time, so calculate it now based on what
          // is available.
          if (!coresKnown && numTasksPerExecCores <= resourceLimit) {
            numTasksPerExecCores
          } else {
            resourceLimit
          }
        }
      }.sum
  }

  /**
   * Interleaves the values round-robin across keys, keys with longer lists first. For {a: [1, 2,
   * 3], b: [4]} the result is [1, 4, 2, 3]. Keys of equal size keep the map's iteration order. An
   * empty map gives an empty list after one pass.
   */
  def prioritizeContainers[K, T](map: HashMap[K, ArrayBuffer[T]]): List[T] = {
    val _keyList = new ArrayBuffer[K](map.size)
    _keyList ++= map.keys

    // order keyList based on population of value
    val keyList = _keyList.sortWith(
      (left, right) => map(left).size > map(right).size
    )

    // Only a capacity hint; the buffer grows to hold every value of every key.
    val retval = new ArrayBuffer[T](keyList.size * 2)
    var index = 0
    var found = true

    // Each pass takes the index'th entry of every key that still has one; the loop ends after the
    // first pass that finds nothing.
    while (found) {
      found = false
      for (key <- keyList) {
        // Every key comes from the map itself, so the lookup always finds a list and the assert
        // holds.
        val containerList: ArrayBuffer[T] = map.getOrElse(key, null)
        assert(containerList != null)
        // Get the index'th entry for this key - if present
        if (index < containerList.size) {
          retval += containerList.apply(index)
          found = true
        }
      }
      index += 1
    }

    retval.toList
  }

  private[scheduler] def maybeCreateHealthTracker(sc: SparkContext): Option[HealthTracker] = {
    // No tracker is built unless exclusion on failure or on fetch failure is enabled.
    if (HealthTracker.isExcludeOnFailureEnabled(sc.conf) ||
      HealthTracker.isExcludeOnFailureFetchFailureEnabled(sc.conf)) {
      // The health tracker gets the backend as an allocation client only when the backend
      // implements that interface; otherwise it gets None.
      val executorAllocClient: Option[ExecutorAllocationClient] = sc.schedulerBackend match {
        case b: ExecutorAllocationClient => Some(b)
        case _ => None
      }
      Some(new HealthTracker(sc, executorAllocClient))
    } else {
      None
    }
  }
}

/** Scheduler statistics: pending tasks, total task slots and per-executor statistics. */
case class TaskSchedulerStats(
  pendingTasks: Int,
  totalSlots: Int,
  executorStats: mutable.HashMap[String, ExecutorStats])

trait TaskSchedulerSwitcher {
  protected def isEventLoopEnabled(sc: SparkContext): Boolean = {
    sc.conf.get(DatabricksSparkConf.Scheduler.SCHEDULER_EVENT_LOOP_ENABLED)
  }
  protected def createTaskSchedulerImpl(
      sc: SparkContext,
      maxTaskFailures: Int,
      isLocal: Boolean,
      clock: Clock): TaskSchedulerImpl = {
    throw new UnsupportedOperationException
  }
  protected def createTaskSchedulerEventLoop(
      sc: SparkContext,
      maxTaskFailures: Int,
      isLocal: Boolean,
      clock: Clock): TaskSchedulerEventLoop = {
    throw new UnsupportedOperationException
  }
  final private[spark] def apply(sc: SparkContext): TaskSchedulerInternal =
    // Uses the configured task failure limit, isLocal = false and the system clock.
    apply(sc, TaskSchedulerInternal.defaultMaxTaskFailures(sc))

  final private[spark] def apply(
      sc: SparkContext,
      maxTaskFailures: Int,
      isLocal: Boolean = false,
      clock: Clock = new SystemClock): TaskSchedulerInternal = {
    // The flag picks the factory, and the base factories throw UnsupportedOperationException, so a
    // switcher must override whichever one its flag can select.
    if (isEventLoopEnabled(sc)) {
      createTaskSchedulerEventLoop(sc, maxTaskFailures, isLocal, clock)
    } else {
      createTaskSchedulerImpl(sc, maxTaskFailures, isLocal, clock)
    }
  }
}
