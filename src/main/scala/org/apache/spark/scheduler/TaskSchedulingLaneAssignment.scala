package org.apache.spark.scheduler

import java.util.{Properties, UUID}
import java.util.concurrent.{ScheduledExecutorService, TimeUnit}

import scala.collection.mutable

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.metrics.DatabricksMetrics.TaskSchedulingLanesMetrics
import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions, UsageLogging}

import org.apache.spark.SparkContext
import org.apache.spark.internal.Logging
import org.apache.spark.util.Utils

/**
 * Component responsible for determining which lane and pool a task set is submitted to
 *
 * Mixed into `LaneSchedulableBuilder`
 */
trait TaskSchedulingLaneAssignment extends SchedulableBuilder with Logging with UsageLogging {

  protected def lanes: TaskSchedulingLanesBase

  private def getLane(properties: Properties): Option[Pool] = {
    Option(properties)
      .flatMap(prop => TaskSchedulingLanes.laneKeyToEnum(
        prop.getProperty(TaskSchedulingLanes.TASK_SCHEDULING_LANE_KEY)))
      .map(laneName => lanes.getLane(laneName))
  }

  private val DEFAULT_POOL_SCHEDULING_MODE = SchedulingMode.FIFO

  // Share and weight given to every pool created here
  private val DEFAULT_POOL_SHARE: Int = 0
  private val DEFAULT_POOL_WEIGHT: Int = 1

  private def uuid = UUID.randomUUID().toString
  /**
   * Without an execution ID the pool gets a random UUID name. getGroupPool only looks pools up by
   * execution ID, so no later task set can find this one, and each such task set gets its own
   * pool.
   */
  private def createSubPool(sqlExecutionIdOpt: Option[String]): Pool = {
    sqlExecutionIdOpt.map(sqlExecutionId => {
      new Pool(
        sqlExecutionId,
        DEFAULT_POOL_SCHEDULING_MODE,
        DEFAULT_POOL_SHARE,
        DEFAULT_POOL_WEIGHT)
    }).getOrElse({
      val pool = new Pool(
        uuid,
        DEFAULT_POOL_SCHEDULING_MODE,
        DEFAULT_POOL_SHARE,
        DEFAULT_POOL_WEIGHT)
      pool.markAsClosed
      pool
    })
  }

  private def getGroupPool(
      sqlExecutionIdOpt: Option[String],
      lane: Pool): Pool = {
    val poolNameToPoolObject = lanes.poolNameToPoolObject

    // Reuse the pool already registered for this SQL execution ID, if any, while it is still
    // attached to a lane
    val groupPoolOpt = sqlExecutionIdOpt.flatMap(key => poolNameToPoolObject.get(key))
      .filter(_.parent != null)

    // Only newly created pools are attached to the lane, counted in METRIC_ACTIVE_POOLS and
    // registered; a reused pool returns here untouched.
    groupPoolOpt.getOrElse {
      val groupPool = createSubPool(sqlExecutionIdOpt)
      lane.addSchedulable(groupPool)
      logInfo(s"Created Pool with name: ${groupPool.name} (SQL Execution ID)" +
        s" under lane: ${lane.name}")
      recordUsage(
        MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_QUERY_LANE_ASSIGNMENT,
        1.0,
        Map(
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_ROOT_SQL_EXECUTION_ID -> groupPool.name,
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_LANE -> lane.name),
        silent = true
      )
      TaskSchedulingLanesMetrics.METRIC_ACTIVE_POOLS.inc(1)
      TaskSchedulingLanes.logLaneActivePoolCountChange(lane, 1)

      // Registered under the execution ID, so the lookup above finds it next time. A pool with a
      // random name can never be looked up, so it is not registered.
      sqlExecutionIdOpt.foreach(id => lanes.poolNameToPoolObject(id) = groupPool)
      groupPool
    }
  }

  /**
   * A null Properties gives None. Preferring the root ID puts nested executions into their root's
   * pool.
   */
  private def getParentSqlExecutionIdOpt(properties: Properties): Option[String] = {
    // Prefer the root execution ID, falling back to the SQL execution ID
    Option(properties)
      .flatMap { p =>
        val parentPropertyOpt =
          Option(p.getProperty(TaskSchedulingLanes.EXECUTION_ID_ROOT))
        parentPropertyOpt.orElse(Option(p.getProperty(SparkContext.SQL_EXECUTION_ID_KEY)))
      }
  }

  /**
   * A reused pool stays under the lane it was first attached to, so a later task set of the same
   * execution joins that lane even if its own properties name another lane; the log and usage tags
   * read groupPool.parent for this reason.
   */
  override def addTaskSetManager(manager: Schedulable, properties: Properties) {
    // A null Properties or a lane key that laneKeyToEnum does not map sends the task set to the
    // bypass lane.
    val lane = getLane(properties).getOrElse(lanes.bypassLane)

    val parentSqlExecutionIdOpt = getParentSqlExecutionIdOpt(properties)

    val groupPool = getGroupPool(parentSqlExecutionIdOpt, lane)
    groupPool.addSchedulable(manager)

    logInfo(s"Added task set: ${manager.name} tasks to " +
      s"lane: ${groupPool.parent.name} with " +
      s"parent SQL Execution ID: ${groupPool.name}")
    recordUsage(
      MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_TASK_SET_LANE_ASSIGNMENT,
      1.0,
      Map(
        TagDefinitions.TAG_TASK_SCHEDULING_LANES_TASK_SET_NAME -> manager.name,
        TagDefinitions.TAG_TASK_SCHEDULING_LANES_ROOT_SQL_EXECUTION_ID -> groupPool.name,
        TagDefinitions.TAG_TASK_SCHEDULING_LANES_LANE -> groupPool.parent.name),
      silent = true
    )
  }
}

/**
 * `SchedulableBuilder` for using `TaskSchedulingLaneAssignment`
 */
private[spark] class LaneSchedulableBuilder(_lanes: TaskSchedulingLanesBase)
  extends TaskSchedulingLaneAssignment {
  protected val lanes = _lanes

  /**
   * Pools live under the lanes rather than under a root pool, so there is nothing to build.
   */
  override def rootPool: Pool = null
  override def buildPools(): Unit = {}
}

/**
 * Helper class for cleaning up the lane pools
 */
class LaneCleanupHelper(_lanes: TaskSchedulingLanesBase, sc: SparkContext)
  extends Logging with UsageLogging {
  /**
   * Lazy, so this setting is read only when schedulePoolCleanup starts the zombie pass.
   */
  lazy private val ZOMBIE_POOL_CLEAN_UP_INTERVAL_MS =
    sc.conf.get(DatabricksSparkConf.Scheduler.TaskSchedulingLanes.ZOMBIE_POOL_CLEAN_UP_INTERVAL_MS)
  private val POOL_CLEAN_UP_INTERVAL_MS =
    sc.conf.get(DatabricksSparkConf.Scheduler.TaskSchedulingLanes.POOL_CLEAN_UP_INTERVAL_MS)

  // The clean up runs on a single worker thread and only that
  // thread accesses it. So `WeakHashMap` is enough.
  private val markedPools = mutable.WeakHashMap.empty[Schedulable, Boolean]

  private var oldBypassLaneSize = 0
  private var oldFastLaneSize = 0
  private var oldSlowLaneSize = 0

  /**
   * Remove zombie pools that are still held in the lane queues
   *
   * @param lanes The scheduling lanes
   * @return The number of pools removed from all lanes
   */
  private def aggressiveZombiePoolCleanUp(lanes: TaskSchedulingLanesBase): Int = {
     var cleanedUpCount = 0
     Seq(lanes.bypassLane, lanes.fastLane, lanes.slowLane).foreach { lane =>
       lane.schedulableQueue.forEach {
         case pool: Pool =>
           // Detach every zombie pool still found in the lane
           if (pool.isZombie) {
             lanes.detachPool(pool)
             TaskSchedulingLanesMetrics.METRIC_LANE_CLEANUP_ZOMBIE_POOLS_CLEANED.inc(1)
             recordUsage(
               MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_ZOMBIE_POOL_CLEANUP,
               1.0,
               Map(
                 TagDefinitions.TAG_TASK_SCHEDULING_LANES_ROOT_SQL_EXECUTION_ID -> pool.name,
                 TagDefinitions.TAG_TASK_SCHEDULING_LANES_LANE -> lane.name),
               silent = true
             )
             cleanedUpCount += 1
           }
       }
     }
     cleanedUpCount
   }

  /**
   * Despite our best efforts, we may leak some dangling pools. Empty pools are marked
   * on one pass and removed if they are still empty on the next one.
   */
  private def poolCleanUp(lanes: TaskSchedulingLanesBase): Int = {
    var cleanedUpCount = 0
    Seq(lanes.bypassLane, lanes.fastLane, lanes.slowLane).foreach { lane =>
      lane.schedulableQueue.forEach {
        // Zombie pools are left to the aggressive pass.
        case pool: Pool if !pool.isZombie =>
          if (pool.schedulableQueue.isEmpty) {
            // If the GroupPool has no entries in the first attempt,
            // flag the GroupPool for removal in the next attempt
            // if it still has no entries in the following attempt
            if (markedPools.remove(pool).isDefined) {
              lanes.detachPool(pool)
              cleanedUpCount += 1
              recordUsage(
                MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_DANGLING_POOL_CLEANUP,
                1.0,
                Map(
                  TagDefinitions.TAG_TASK_SCHEDULING_LANES_ROOT_SQL_EXECUTION_ID -> pool.name,
                  TagDefinitions.TAG_TASK_SCHEDULING_LANES_LANE -> lane.name),
                silent = true
              )
              TaskSchedulingLanesMetrics.METRIC_LANE_CLEANUP_MARKED_POOLS.dec(1)
              TaskSchedulingLanesMetrics.METRIC_LANE_CLEANUP_TWO_PHASE_POOLS_CLEANED.inc(1)
            } else {
              // Mark the pool as a target for the future
              markedPools(pool) = true
              TaskSchedulingLanesMetrics.METRIC_LANE_CLEANUP_MARKED_POOLS.inc(1)
            }
          } else {
            // The pool is definitely alive if it has entries,
            // and we don't need to check it in the future.
            val removedPoolOpt = markedPools.remove(pool)
            // Decrement the gauge if the removed pool was present in marked pools
            if (removedPoolOpt.isDefined) {
              TaskSchedulingLanesMetrics.METRIC_LANE_CLEANUP_MARKED_POOLS.dec(1)
            }
          }
        // Zombie pools need nothing here.
        case _: Pool =>
      }
    }
    cleanedUpCount
  }

  /**
   * The old sizes start at 0, so a first pass with all lanes empty logs and records nothing.
   */
  private def printLogForStateChange(lanes: TaskSchedulingLanesBase): Unit = {
    // Only log lane pool size when there is operation
    val bypassLaneSize = lanes.bypassLane.schedulableQueue.size
    val fastLaneSize = lanes.fastLane.schedulableQueue.size
    val slowLaneSize = lanes.slowLane.schedulableQueue.size
    if (bypassLaneSize != oldBypassLaneSize || fastLaneSize != oldFastLaneSize
      || slowLaneSize != oldSlowLaneSize
    ) {
      logInfo(s"""Lane queue sizes - Bypass Lane: $bypassLaneSize, Fast Lane: $fastLaneSize,""" +
        s""" Slow Lane: $slowLaneSize""")
      recordUsage(
        MetricDefinitions.METRIC_TASK_SCHEDULING_LANES_BYPASS_LANE_NUM_QUERIES,
        bypassLaneSize,
        silent = true
      )
      recordUsage(
        MetricDefinitions.METRIC_TASK_SCHEDULING_LANES_FAST_LANE_NUM_QUERIES,
        fastLaneSize,
        silent = true
      )
      recordUsage(
        MetricDefinitions.METRIC_TASK_SCHEDULING_LANES_SLOW_LANE_NUM_QUERIES,
        slowLaneSize,
        silent = true
      )
      oldBypassLaneSize = bypassLaneSize
      oldFastLaneSize = fastLaneSize
      oldSlowLaneSize = slowLaneSize
    }
  }

  /**
   * Clean up the pools under the lanes: zombie pools in aggressive mode,
   * otherwise empty GroupPools.
   *
   * The cost is O(N), where N is the number of GroupPools in the lanes.
   */
  private[scheduler] def cleanUpEmptyPoolsInternal(lanes: TaskSchedulingLanesBase, aggressive: Boolean): Unit = {
    printLogForStateChange(lanes)

    val cleanedUp = if (aggressive) {
      aggressiveZombiePoolCleanUp(lanes)
    } else {
      poolCleanUp(lanes)
    }
    if (cleanedUp > 0) {
      recordUsage(
        MetricDefinitions.METRIC_TASK_SCHEDULING_LANES_NUM_POOL_CLEANUP,
        cleanedUp,
        Map(TagDefinitions.TAG_TASK_SCHEDULING_LANES_POOL_CLEANUP_TYPE ->
          (if (aggressive) "Zombie" else "Dangling")
        ),
        silent = true
      )
      if (aggressive) {
        logInfo(s"Cleaned up $cleanedUp zombie pools through aggressive mode from" +
          s" the task scheduling lanes!")
      } else {
        logInfo(s"Cleaned up $cleanedUp pools from the task scheduling lanes!")
      }
    }
  }

  private[scheduler] def schedulePoolCleanup(
      sc: SparkContext,
      singleThreadWorker: ScheduledExecutorService): Unit = {
    // Both passes share one worker thread, so they never overlap and markedPools stays
    // single-threaded. With a fixed delay, each pass starts one interval after the previous one
    // ends.
    singleThreadWorker.scheduleWithFixedDelay(
      () => Utils.tryOrStopSparkContext(sc) {
        cleanUpEmptyPoolsInternal(_lanes, aggressive = false)
      },
      POOL_CLEAN_UP_INTERVAL_MS,
      POOL_CLEAN_UP_INTERVAL_MS,
      TimeUnit.MILLISECONDS
    )
    singleThreadWorker.scheduleWithFixedDelay(
      () => Utils.tryOrStopSparkContext(sc) {
        cleanUpEmptyPoolsInternal(_lanes, aggressive = true)
      },
      ZOMBIE_POOL_CLEAN_UP_INTERVAL_MS,
      ZOMBIE_POOL_CLEAN_UP_INTERVAL_MS,
      TimeUnit.MILLISECONDS
    )
  }

}
