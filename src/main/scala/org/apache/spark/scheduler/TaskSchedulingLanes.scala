package org.apache.spark.scheduler

import java.util.{ArrayDeque => JArrayDeque}

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.metrics.DatabricksMetrics
import com.nortevik.spark.util.MetricDefinitions
import com.nortevik.spark.util.TagDefinitions.{TAG_TASK_SCHEDULING_LANES_LANE, TAG_TASK_SCHEDULING_LANES_POOL_TASK_TIME_NANO, TAG_TASK_SCHEDULING_LANES_ROOT_SQL_EXECUTION_ID}

import org.apache.spark.SparkContext
import org.apache.spark.internal.Logging

/**
 * Helper object for the internal lanes scheduler (where fast/slow lanes FIFO/FAIR scheduling
 * decisions are made).
 */
object TaskSchedulingLanes {
  val TASK_SCHEDULING_LANE_KEY = "spark.databricks.taskScheduling.lane"
  val EXECUTION_ID_ROOT = "spark.databricks.execution.rootSqlExecutionId"

  val BYPASS_LANE_KEY = "Bypass Lane"
  val FAST_LANE_KEY = "Fast Lane"
  val SLOW_LANE_KEY = "Slow Lane"

  /**
   * Any name other than the three lane keys maps to None.
   */
  def laneKeyToEnum(lane: String): Option[Lanes.LaneName] = lane match {
    case BYPASS_LANE_KEY => Some(Lanes.Bypass)
    case FAST_LANE_KEY => Some(Lanes.Fast)
    case SLOW_LANE_KEY => Some(Lanes.Slow)
    case _ => None
  }

  def logLaneActivePoolCountChange(lane: Pool, delta: Long) : Unit = laneKeyToEnum(lane.name) match {
      case Some(Lanes.Bypass) =>
        DatabricksMetrics.TaskSchedulingLanesMetrics.METRIC_BYPASS_LANE_ACTIVE_POOLS.inc(delta)
      case Some(Lanes.Fast) =>
        DatabricksMetrics.TaskSchedulingLanesMetrics.METRIC_FAST_LANE_ACTIVE_POOLS.inc(delta)
      case Some(Lanes.Slow) =>
        DatabricksMetrics.TaskSchedulingLanesMetrics.METRIC_SLOW_LANE_ACTIVE_POOLS.inc(delta)
      case _ =>
  }

  /**
   * Factory method for the lanes scheduler.
   * @param sc spark context.
   * @param rootPool root pool of taskset.
   * @return [[TaskSchedulingLanes]] if the fast lane is enabled, else a
   *         [[TaskSchedulingLanesDefault]] over the root pool.
   */
  private[scheduler] def createDefaultLanes(sc: SparkContext, rootPool: Pool): TaskSchedulingLanesBase = {
    val isEnabled = sc.conf.get(DatabricksSparkConf.Scheduler.TaskSchedulingLanes.SCHEDULER_FAST_LANE_ENABLED)
    if (isEnabled) {
      new TaskSchedulingLanes(
        new Pool(TaskSchedulingLanes.BYPASS_LANE_KEY, SchedulingMode.FIFO, 0, 0),
        new Pool(TaskSchedulingLanes.FAST_LANE_KEY, SchedulingMode.FIFO, 0, 0),
        new Pool(TaskSchedulingLanes.SLOW_LANE_KEY, SchedulingMode.FAIR, 0, 0),
        sc
      )
    } else {
      // With the fast lane disabled, scheduling falls back to the given root pool and none of the
      // internal lanes are created.
      new TaskSchedulingLanesDefault(rootPool, sc)
    }
  }
}

/**
 * Internal implementation of the enhanced scheduler with lanes.
 * It delegates scheduling decisions to the bypass, fast, and slow lanes.
 *
 * @param bypassLane internal FIFO lane; its tasksets are scheduled in FIFO order together with
 *                   the fast lane's.
 * @param fastLane   internal FIFO lane; its tasksets are scheduled in FIFO order after the
 *                   bypass lane's.
 * @param slowLane   internal FAIR lane. Its min share of slots is honored by scheduling from it
 *                   first while it is under-allocated, and by keeping reserved slots (computed by
 *                   [[TaskSchedulingLanesSlotReservation]]) out of its reach otherwise.
 * @param sc         spark context.
 */
class TaskSchedulingLanes private[scheduler] (
    private[scheduler] val bypassLane: Pool,
    private[scheduler] val fastLane: Pool,
    private[scheduler] val slowLane: Pool,
    protected val sc: SparkContext)
  extends TaskSchedulingLanesBase with TaskSchedulingLaneDemotion with Logging {

  private[scheduler] val isEnabled: Boolean = true

  private val internalLanes: Seq[Pool] = Seq(bypassLane, fastLane, slowLane)

  /**
   * Slot reservation calculator used by slow lane to compute slots to reserve to honor minshare
   * allocations.
   */
  private[scheduler] val slotReservationCalculator = new TaskSchedulingLanesSlotReservation(
    sc.conf, bypassLane, fastLane, slowLane, maxSlots = () => maxSlots())

  private[scheduler] val poolNameToPoolObject = scala.collection.mutable.HashMap[String, Pool]()

  /*
   * Share of total slots guaranteed to the slow lane, capped at 0.9.
   */
  private val SLOW_LANE_MIN_SHARE = math.min(
    sc.conf.get(DatabricksSparkConf.Scheduler.TaskSchedulingLanes.SLOW_LANE_MIN_SHARE), 0.9)
  private var currentSchedulingEpoch = -1L

  /**
   * a FIFO queue containing TaskSetManagers from fastLane and bypassLane, updated only once per
   * scheduling epoch for avoiding traversing fast and bypass lanes TaskSetManagers twice per epoch.
   */
  private val eligibleFifoLanesTaskSetQueue = new JArrayDeque[TaskSetManager]()

  /**
   * Defines if there's any valid taskSetManager in slowLane to schedule from. Reset each
   * epoch; set to false once we ask for a candidateTaskSet in this epoch but get None.
   */
  private var isSlowLaneSchedulableInCurrentEpoch: Boolean = true

  /**
   * This scheduler has no default lane; any call fails.
   */
  override def defaultLane: Lane = throw new UnsupportedOperationException()

  private def slowLaneMinSlots: Int = {
    // Rounded up, so a non-zero share always guarantees at least one slot; for example 10 slots at
    // a 0.25 share gives ceil(2.5) = 3.
    Math.ceil(maxSlots() * SLOW_LANE_MIN_SHARE).toInt
  }

  /**
   * Speculatable tasks are only checked in the slow lane.
   */
  override private[scheduler] def checkSpeculatableTasks(minTimeToSpeculation: Long): Boolean = {
    slowLane.checkSpeculatableTasks(minTimeToSpeculation)
  }

  override private[scheduler] def informExecutorDecommission(executorId: String): Unit = {
    // Every lane is told, since the executor may run tasks from any of them.
    internalLanes.foreach { lane => lane.executorDecommission(executorId) }
  }

  override private[scheduler] def informExecutorLost(executorId: String,
                                                     host: String,
                                                     reason: ExecutorLossReason): Unit = {
    internalLanes.foreach { lane => lane.executorLost(executorId, host, reason) }
  }

  override private[scheduler] def allPendingTasks: Int = {
    // Sums pending tasks across the bypass, fast and slow lanes.
    internalLanes.foldLeft(0) { (tasks: Int, lane: Pool) => tasks + lane.numPendingTasks }
  }

  override private[scheduler] def foreachTaskSet(processFunc: (TaskSetManager) => Unit): Unit = {
    internalLanes.foreach { lane => lane.foreachTaskSet(processFunc) }
  }

  /** adding all taskSets in a lane into eligibleFifoLanesTaskSetQueue in FIFO order
   * @param lane lane whose query pools hold the taskSets */
  private def addTaskSetsFromLaneIntoQueue(lane: Lane): Unit = {
    lane.schedulableQueue.forEach( queryPool => {
      queryPool.schedulableQueue.forEach {
        // Query pools must hold only TaskSetManagers; any other schedulable falls through this
        // pattern and throws a MatchError.
        case taskSetManager: TaskSetManager =>
          eligibleFifoLanesTaskSetQueue.addLast(taskSetManager)
      }
    })
  }

  /** update the eligibleFifoLanesTaskSetQueue queue. */
  private def updateInternalFifoQueues(): Unit = {
    // Bypass tasks are queued before fast ones, so within an epoch every bypass task set is
    // offered first.
    eligibleFifoLanesTaskSetQueue.clear()
    addTaskSetsFromLaneIntoQueue(bypassLane)
    addTaskSetsFromLaneIntoQueue(fastLane)
  }

  private def getNextFifoTaskSet(): Option[TaskSetManager] = {
    // Polling removes every candidate, returned or skipped, so within one epoch a FIFO task set is
    // offered at most once and an unschedulable one is not retried until the queue is rebuilt.
    while (!eligibleFifoLanesTaskSetQueue.isEmpty) {
      val candidateTaskSet = eligibleFifoLanesTaskSetQueue.poll()
      if (candidateTaskSet.isSchedulable) {
        return Some(candidateTaskSet)
      }
    }
    None
  }

  /**
   * Gets next task set from slow lane, and updates isSlowLaneSchedulableInCurrentEpoch.
   */
  private def getSlowLaneTaskSet(schedulingEpoch: Long): Option[TaskSetManager] = {
    if (!isSlowLaneSchedulableInCurrentEpoch) {
      return None
    }
    val taskSetOpt = slowLane.getNextTaskSet(schedulingEpoch)
    val resultOpt = taskSetOpt
    // Once the slow lane yields None, later calls in the same epoch return None without asking the
    // lane again.
    isSlowLaneSchedulableInCurrentEpoch = resultOpt.isDefined
    resultOpt
  }

  /**
   * If we would like to give slowLane cluster resources (if we're under minShare),
   * - we run slowLane scheduling first, otherwise other lanes would occupy all the resources and
   * we'd quickly go over minShare
   * - we bypass checking reserved slots when calculating slots (although we're under
   * minshare) since these are due to running tasksets, and we should clear taskset queue for
   * fastLane/bypassLane
   */
  private def scheduleFromSlowLaneIfUnderAllocated(
    schedulingEpoch: Long): Option[TaskSetManager] = {
    // Reserved slots are not checked here; only the slow lane's running tasks are compared against
    // its guaranteed minimum.
    if (slowLane.runningTasks < slowLaneMinSlots) {
      return getSlowLaneTaskSet(schedulingEpoch)
    }
    None
  }

  private def scheduleFromSlowLaneConsideringReservedSlots(
    schedulingEpoch: Long): Option[TaskSetManager] = {
    val reservedSlots = slotReservationCalculator.getReservedSlots(slowLaneMinSlots)
    // Example: 100 max slots, 20 reserved and 70 running in the slow lane leaves 10 free, so the
    // slow lane may schedule; with 85 running, free is -5 and it may not.
    val freeSlots = maxSlots() - reservedSlots - slowLane.runningTasks
    if (freeSlots > 0) {
      return getSlowLaneTaskSet(schedulingEpoch)
    }
    None
  }

  /**
   * The algorithm to pick the next [[TaskSetManager]]:
   * - If slowLane is performing poorly in terms of minShare allocations, we pick slowLane
   * [[TaskSetManager]] first.
   * - Try to schedule from bypass/fast lane [[TaskSetManager]]s in fifo order. If there is a
   * [[TaskSetManager]] available, then return it.
   * - If no [[TaskSetManager]]s were found in the previous step, we see whether slowLane has
   * any [[TaskSetManager]]s that have pending work.
   *
   * The second boolean parameter indicates if the returned [[TaskSetManager]] is from the
   * "fast schedulables" (that are FIFO scheduled).
   */
  override private[scheduler] def getNextTaskSet(schedulingEpoch: Long):
  Option[(TaskSetManager, Boolean)] = {
    // A new epoch rebuilds the FIFO queue and re-arms the slow lane, so both are computed at most
    // once per epoch however many times this is called within it.
    if (currentSchedulingEpoch != schedulingEpoch) {
      isSlowLaneSchedulableInCurrentEpoch = true
      updateInternalFifoQueues()
      currentSchedulingEpoch = schedulingEpoch
    }

    // Order matters: an under-allocated slow lane goes first, then bypass/fast FIFO, then the slow
    // lane within reserved-slot limits. Option.orElse takes its argument by name, so a later step
    // runs only when the earlier ones returned None and the FIFO queue is not polled needlessly.
    scheduleFromSlowLaneIfUnderAllocated(schedulingEpoch = schedulingEpoch).map (
      (_, false)
    ).orElse(
      getNextFifoTaskSet().map((_, true))
    ).orElse(
      scheduleFromSlowLaneConsideringReservedSlots(schedulingEpoch = schedulingEpoch).map((_, false))
    )
  }

  private[scheduler] override def detachPool(pool: Pool): Unit = {
    // The lane name is read before parent is cleared below; the pool must still be attached when
    // this is called.
    val laneName = pool.parent.name
    logInfo(s"Removing pool: ${pool.name} from lane: $laneName")
    // Lanes other than bypass, fast and slow update no per-lane counter.
    TaskSchedulingLanes.logLaneActivePoolCountChange(pool.parent, -1)
    pool.parent.removeSchedulable(pool)
    pool.parent = null
    val tags = Map(
      TAG_TASK_SCHEDULING_LANES_ROOT_SQL_EXECUTION_ID -> pool.name,
      TAG_TASK_SCHEDULING_LANES_LANE -> laneName,
      TAG_TASK_SCHEDULING_LANES_POOL_TASK_TIME_NANO ->
        pool.getApproximateTotalTaskTimeNano.toString)

    recordUsage(MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_SQL_EXECUTION_REMOVED,
      1, tags, silent = true)
    DatabricksMetrics.TaskSchedulingLanesMetrics.METRIC_FINISHED_QUERIES_TOTAL_TASK_TIME_NS
      .inc(pool.getApproximateTotalTaskTimeNano)
    DatabricksMetrics.TaskSchedulingLanesMetrics.METRIC_ACTIVE_POOLS.dec(1)
    DatabricksMetrics.TaskSchedulingLanesMetrics.METRIC_TOTAL_QUERY_GROUPS_FINISHED.inc(1)
  }

  /**
   * Gets pool for a sqlExecution from the map between
   * sqlExecutionId strings and Lane objects and detaches it from
   * the Lane object if sqlExecution has no more active stages.
   * @param sqlExecutionId id of the finished root SQL execution
   */
  override private[scheduler] def notifySqlExecutionEnd(sqlExecutionId: String) : Unit = {
    val tags = Map(TAG_TASK_SCHEDULING_LANES_ROOT_SQL_EXECUTION_ID -> sqlExecutionId)
    recordUsage(MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_SQL_EXECUTION_END,
      1, tags, silent = true)
    logInfo(s"Received notification of SQL execution end for ID: $sqlExecutionId")

    // Removing the map entry first makes a repeated end notification for the same ID a no-op, even
    // when the pool is only marked closed below.
    val poolToBeRemovedOpt = poolNameToPoolObject.remove(sqlExecutionId)
    poolToBeRemovedOpt.foreach(pool => {
      // The pool may already be detached from its lane
      if (pool.parent != null) {
        val laneName = pool.parent.name
        // A pool with active stages stays attached to its lane; it is only marked closed.
        if (!pool.schedulableQueue.isEmpty) {
          // The pool still has active stages, so mark it as closed instead of detaching it.
          pool.markAsClosed()
          logInfo(s"Could not remove pool: ${pool.name} due to active stages! The pool is marked" +
            s" as closed!")
          val tagsZombie = Map(TAG_TASK_SCHEDULING_LANES_ROOT_SQL_EXECUTION_ID -> pool.name,
            TAG_TASK_SCHEDULING_LANES_LANE -> laneName)
          recordUsage(MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_MARKED_ZOMBIE_POOL,
            1, tagsZombie, silent = true)
        } else {
          detachPool(pool)
        }
      }
    })
  }
}

/**
 * Names of the task scheduling lanes.
 */
private[scheduler] object Lanes extends Enumeration {

  type LaneName = Value

  val Bypass, Fast, Slow, Default = Value

}
