package org.apache.spark.scheduler

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.metrics.DatabricksMetrics.TaskSchedulingLanesMetrics
import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions, UsageLogging}

import org.apache.spark.SparkConf
import org.apache.spark.internal.Logging

/**
 * maxSlots is read on every update and query, so the cap follows the current slot count.
 */
class TaskSchedulingLanesSlotReservation(
    sparkConf: SparkConf,
    bypassLane: Pool,
    fastLane: Pool,
    slowLane: Pool,
    maxSlots: () => Int) extends Logging with UsageLogging {
  /**
   * Smoothed number of slots reserved for the Bypass and Fast lanes.
   */
  private var reservedSlots = 0.0

  private[scheduler] val UPDATE_INTERVAL_MS = sparkConf.get(
    DatabricksSparkConf.Scheduler.TaskSchedulingLanes.EMA_INTERVAL_MS)

  /**
   * Each factor defines what fraction of the new metric will be used for calculating the next
   * smoothed metric. Leaving a factor as zero will prevent that type of update from happening.
   *
   * Higher usageGradualDecreaseFactor value ensures that less CPU cores will be reserved
   * for the Bypass + Fast lanes once those lanes need less cores. The tradeoff is more overhead,
   * as the system needs to used the slower (and costlier) scheduling lane more often.
   */

  /**
   * smoothedUsage = usageGradualDecreaseFactor * newMetric +
   *   (1 - usageGradualDecreaseFactor) * oldMetric
   */
  private val USAGE_GRADUAL_DECREASE_FACTOR = sparkConf.get(
    DatabricksSparkConf.Scheduler.TaskSchedulingLanes.RESERVATION_GRADUAL_DECREASE_FACTOR)

  /**
   * smoothedUsage = quickJumpFactor * newMetric +
   *   (1 - quickJumpFactor) * oldMetric
   */
  private val USAGE_QUICK_JUMP_FACTOR = sparkConf.get(
    DatabricksSparkConf.Scheduler.TaskSchedulingLanes.RESERVATION_QUICK_JUMP_FACTOR)

  /**
   * smoothedUsage = (1 - quickDropFactor) * oldMetric, as newMetric is zero
   * quickDropFactor = 1 will immediately set smoothedUsage to the value of newMetric
   */
  private val USAGE_QUICK_DROP_FACTOR = sparkConf.get(
    DatabricksSparkConf.Scheduler.TaskSchedulingLanes.RESERVATION_QUICK_DROP_FACTOR)

  /**
   * Sets the smoothed value directly, with no factor applied.
   */
  protected[scheduler] def setReservedSlots(newVal: Double): Unit = {
    reservedSlots = newVal
  }

  private def calculateUpdate(
      oldVal: Double,
      newVal: Double,
      aggressivenessFactor: Double): Double = {
    // Factor 0 keeps old and 1 takes new; e.g. old 10, new 4, factor 0.25 gives 1 + 7.5 = 8.5.
    aggressivenessFactor * newVal + (1 - aggressivenessFactor) * oldVal
  }

  private[scheduler] def updateReservedSlots(): Unit = {
    val pendingBypass = bypassLane.numPendingTasks
    val pendingFast = fastLane.numPendingTasks
    val fifoLaneUsage = bypassLane.runningTasks + pendingBypass +
      fastLane.runningTasks + pendingFast
    // Capping at maxSlots() keeps the smoothed value within [0, maxSlots()] while factors lie in
    // [0, 1].
    val shouldReserve = math.min(fifoLaneUsage, maxSlots())
    val oldReservedSlots = reservedSlots
    // Order matters: any rise uses the quick-jump factor. Only a non-rising target of zero uses
    // quick drop, giving (1 - factor) * old. An unchanged nonzero target takes the gradual branch
    // and stays the same.
    val aggressivenessFactor = if (shouldReserve > oldReservedSlots) {
      TaskSchedulingLanesMetrics.METRIC_SLOT_RESERVATION_NUM_QUICK_JUMP.inc(1)
      USAGE_QUICK_JUMP_FACTOR
    } else if (shouldReserve == 0) {
      // the conditional order (if/else-if) matters,
      // see how `aggressivenessFactor` is used in [[calculateUpdate]]
      TaskSchedulingLanesMetrics.METRIC_SLOT_RESERVATION_NUM_QUICK_DROP.inc(1)
      USAGE_QUICK_DROP_FACTOR
    } else {
      TaskSchedulingLanesMetrics.METRIC_SLOT_RESERVATION_NUM_GRADUAL_DECREASE.inc(1)
      USAGE_GRADUAL_DECREASE_FACTOR
    }
    reservedSlots = calculateUpdate(oldReservedSlots, shouldReserve, aggressivenessFactor)
    // Idle ticks emit no usage event or log line. A tick is idle when no lane has running tasks
    // and neither Bypass nor Fast has pending tasks.
    if (fifoLaneUsage + slowLane.runningTasks > 0) {
      recordUsage(
        MetricDefinitions.EVENT_TASK_SCHEDULING_LANES_SLOT_RESERVATION_UPDATE,
        1.0,
        additionalTags = Map(
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_BYPASS_LANE_TASKS
            -> bypassLane.runningTasks.toString,
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_FAST_LANE_TASKS
            -> fastLane.runningTasks.toString,
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_SLOW_LANE_TASKS
            -> slowLane.runningTasks.toString,
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_PREVIOUS_RESERVED_SLOTS
            -> oldReservedSlots.toString,
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_NEW_RESERVED_SLOTS
            -> reservedSlots.toString,
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_FIFO_LANES_USAGE_COUNT
            -> shouldReserve.toString,
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_AGGRESSIVENESS_FACTOR_USED
            -> aggressivenessFactor.toString
        ),
        silent = true
      )
      logInfo(s"Lane Usage (tasks) - Bypass Lane: " +
        s"${bypassLane.runningTasks} + $pendingBypass, " +
        s"Fast Lane: ${fastLane.runningTasks} + $pendingFast, " +
        s"Slow Lane: ${slowLane.runningTasks}, " +
        s"Total: $fifoLaneUsage\n Old reserved slots: $oldReservedSlots, " +
        s"Should reserve: $shouldReserve, New reserved slots: $reservedSlots, " +
        s"Aggressiveness factor used = $aggressivenessFactor")
    }
    // Adds the change in whole slots; e.g. 3.7 to 4.2 adds 1, and 4.2 to 4.9 adds 0.
    TaskSchedulingLanesMetrics.METRIC_SLOTS_RESERVED.inc(
      reservedSlots.toLong - oldReservedSlots.toLong)
  }

  /**
   * Total number of slots from all executors that will be reserved for tasks in Bypass and
   * Fast Lanes. The remaining slots are reserved for tasks in Slow Lane.
   */
  private[scheduler] def getReservedSlots(slowLaneMinSlots: Int): Int = {
    // E.g. reserved 7.9, maxSlots 10, slowLaneMinSlots 3 gives min(7, 7) = 7.
    math.min(
      reservedSlots.floor,
      // subtract slowLanePool.minShare, in the case that the slow lane is tiny
      // ideally this should be subtracting the "min share" of a slow lane *task*
      maxSlots() - slowLaneMinSlots
    ).toInt
  }
}
