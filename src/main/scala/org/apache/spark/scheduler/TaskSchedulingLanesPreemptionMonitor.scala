package org.apache.spark.scheduler

import scala.collection.JavaConverters._
import scala.collection.mutable.HashMap

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.DatabricksSparkConf.Scheduler.TaskSchedulingLanes._
import com.nortevik.spark.metrics.DatabricksMetrics
import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions, UsageLogging}

import org.apache.spark.SparkContext
import org.apache.spark.internal.Logging

/**
 * The monitor responsible for triggering lanes preemption. It computes metrics to calculate
 * how many tasks need to be preempted from the Slow Lane and does the actual preemption.
 *
 * It also implements a fairly sophisticated algorithm to determine the shares of each pool in
 * the slow lane.
 */
class TaskSchedulingLanesPreemptionMonitor(
    lanes: TaskSchedulingLanesBase,
    sc: SparkContext)
  extends Logging with UsageLogging {

  // The guaranteed minimum share for the slow lane during preemption decisions
  private val slowLaneMinResourceMultiplier = sc.conf.get(SLOW_LANE_MIN_SHARE)
  private val maxResourcePreemptionMultiplier = sc.conf.get(MAX_RESOURCE_PREEMPTION_MULTIPLIER)
  private[scheduler] val LANES_PREEMPTION_INTERVAL_MS: Long =
    sc.conf.get(DatabricksSparkConf.Scheduler.TaskSchedulingLanes.LANES_PREEMPTION_INTERVAL_MS)

  private def currentMaxParallelism() = sc.currentMaxParallelism()

  private[scheduler] def preemptIfNeeded(): Unit = {
    // Running and pending tasks of each lane
    val bypassLaneRunningTasks = lanes.bypassLane.runningTasks
    val slowLaneRunningTasks = lanes.slowLane.runningTasks
    val fastLaneRunningTasks = lanes.fastLane.runningTasks
    val fastLanePendingTasks = lanes.fastLane.numPendingTasks
    val bypassLanePendingTasks = lanes.bypassLane.numPendingTasks

    val maxSlots = currentMaxParallelism()

    // Only preempt tasks beyond slowLane's minimum share. i.e.
    // (# of slots used by tasks belonging to slowLane) - (# of slots corresponding to
    // slowLaneMinResourceMultiplier * maxSlots) of the cluster
    // We enforce a minimum value of 1 for min slow lane slots.
    val minSlowLaneSlots = math.max(1,
      math.ceil(maxSlots * slowLaneMinResourceMultiplier).toInt)
    // Example: 100 slots at multiplier 0.3 keep 30 slots; 50 running slow tasks leave 20 excess.
    val excessSlots = math.max(0, slowLaneRunningTasks - minSlowLaneSlots)

    // Number of slots not used by running tasks of any lane
    val freeSlots = math.max(0,
      maxSlots - fastLaneRunningTasks - slowLaneRunningTasks - bypassLaneRunningTasks)
    // Pending demand is capped at the cluster size, and slots that are already free cover part of
    // it. Example: 100 slots, 95 running and 20 pending gives 20 - 5 = 15.
    val optimalNeededSlots = math.max(0,
      math.min(maxSlots, fastLanePendingTasks + bypassLanePendingTasks) - freeSlots)

    // At any given point, do not allow slotsToPreempt to exceed
    // maxResourcePreemptionMultiplier of the cluster.
    val maxLegalSlotsToPreempt = (maxResourcePreemptionMultiplier * maxSlots).toInt

    // Bounding by excessSlots keeps the slow lane at or above its minimum share.
    val slotsToPreempt = math.min(math.min(optimalNeededSlots, maxLegalSlotsToPreempt),
      excessSlots)

    // Checking the log level first avoids building the state string when it would not be logged.
    if (slotsToPreempt > 0 && log.isInfoEnabled) {
      val stateString =
        s"""
           |Current max slots: $maxSlots
           |Bypass Lane - Running tasks: $bypassLaneRunningTasks, Pending tasks: $bypassLanePendingTasks
           |Fast Lane - Running tasks: $fastLaneRunningTasks, Pending tasks: $fastLanePendingTasks
           |Slow Lane - Running tasks: $slowLaneRunningTasks
           |Maximum Possible Preemption - $maxLegalSlotsToPreempt tasks.
           |Chosen Preemption Amount - $slotsToPreempt tasks.""".stripMargin
      logInfo(s"Current lane preemption state: $stateString")
    }

    preemptSlots(slotsToPreempt)
  }

  /**
   * Computes how many tasks to preempt from each slow lane pool.
   *
   * Pools are sorted by running tasks in descending order. Starting with the largest pool, the
   * prefix of pools is lowered level by level to the running tasks of the next pool, as long as
   * the remaining slots cover it. The slots left over after that are spread evenly across the
   * equalised pools, with one extra slot for the first pools when they don't divide evenly.
   * Pools with nothing to preempt are left out of the result.
   */
  protected def computePreemptionAmounts(
      pools: Seq[Schedulable],
      slotsToPreempt: Int): Map[Schedulable, Int] = {
    if (pools.isEmpty) {
      return Map()
    }
    // Descending sort based on number of tasks
    val sortedPools = pools.sortBy(-_.runningTasks).toIndexedSeq
    val preemptionAllocation = new HashMap[Schedulable, Int]
    sortedPools.foreach { pool =>
      preemptionAllocation(pool) = 0
    }
    var remainingSlots = slotsToPreempt

    // pools is non-empty here, so head exists; this is the level the largest pool starts from.
    var currentMaxSlots = sortedPools.head.runningTasks

    // First lower the largest pools level by level to the running tasks of the next pool,
    // as long as remainingSlots cover the whole step.
    var idx = 0
    var processMoreIndices = true
    // We use idx + 1 to find the amount of slots to preempt on every iteration, so we end up at
    // p - 1 if we equalise all p pools.
    while (processMoreIndices && idx + 1 < sortedPools.size) {
      val currentIdxSlots = sortedPools(idx).runningTasks
      val nextIdxSlots = sortedPools(idx + 1).runningTasks
      val slotsToPreemptToEqualise = currentIdxSlots - nextIdxSlots
      // Lowering the idx + 1 pools above the next level by the gap costs gap * (idx + 1) slots,
      // e.g. sizes 10, 6, 4 at idx 1 cost (6 - 4) * 2 = 4.
      val requiredPreemptionOperations = slotsToPreemptToEqualise * (idx + 1)
      if (requiredPreemptionOperations <= remainingSlots) {
        remainingSlots -= requiredPreemptionOperations
        currentMaxSlots = nextIdxSlots
      } else {
        processMoreIndices = false
      }
      idx += 1
    }

    // At this point, we either reached end of iteration through all the pools, or we exhausted
    // all remainingSlots. Start by computing the indices we can fully equalize.
    val equalTaskPrefixEndIdx = if (processMoreIndices) idx else math.max(0, idx - 1)
    // If the loop stopped early, idx already moved past the step it could not afford, so the
    // prefix ends at idx - 1; otherwise all pools are equalised. For sizes 10, 6, 4 and 7 slots:
    // step 0 costs 4 (3 left), step 1 needs 4 and stops, so the prefix holds the first two pools
    // at level 6.
    val equalTaskPoolCount = equalTaskPrefixEndIdx + 1
    val equalisedPools = sortedPools.take(equalTaskPoolCount)
    // First preempt all pools to equalize them at currentMaxSlots.
    // We will use remainingSlots to preempt lower than this level.
    equalisedPools.foreach { p =>
      // A pool already at currentMaxSlots gets 0 here.
      preemptionAllocation(p) += math.max(0, p.runningTasks - currentMaxSlots)
    }

    // Spread the remaining slots evenly across the equalised pools.
    if (remainingSlots != 0) {
      // equalTaskPoolCount is at least 1. In the example, 3 left over gives 1 each plus 1 extra to
      // the first pool, so the final allocation is 6 and 1, totalling 7.
      val idealDistribution = remainingSlots / equalTaskPoolCount
      val leftOverSlots = remainingSlots % equalTaskPoolCount
      equalisedPools.foreach { p => preemptionAllocation(p) += idealDistribution }
      // leftOverSlots is smaller than equalTaskPoolCount, so every pool gets at most one more
      equalisedPools.take(leftOverSlots).foreach { p => preemptionAllocation(p) += 1 }
    }
    // Pools with a zero amount are dropped, so the mapping size counts only pools that are
    // preempted.
    preemptionAllocation.filter { case (_, v) => v > 0 }.toMap
  }

  protected[scheduler] def preemptSlots(numSlotsToPreempt: Int): Unit = {
    // A zero amount or an empty slow lane records no metrics and does not count as an iteration.
    if (numSlotsToPreempt != 0 && !lanes.slowLane.schedulableQueue.isEmpty) {
      val pools = lanes.slowLane.schedulableQueue.asScala.toSeq
      val preemptionMapping = computePreemptionAmounts(pools, numSlotsToPreempt)
      logInfo(
        s"Preempting $numSlotsToPreempt from ${preemptionMapping.size} pools.")
      var totalWastedTaskTimeNano = 0L
      for ((pool, tasksToPreempt) <- preemptionMapping) {
        val preemptionStats = pool.preemptAndReturnStats(tasksToPreempt)
        totalWastedTaskTimeNano += preemptionStats.wastedTaskTimeNano
        logInfo(s"Preempted ${preemptionStats.slotsPreempted} from pool: ${pool.name} with" +
          s" wasted task time: ${preemptionStats.wastedTaskTimeNano} nanoseconds")

        recordUsage(
          MetricDefinitions.METRIC_TASK_SCHEDULING_LANES_TASKS_PREEMPTED_FROM_POOL,
          additionalTags = Map(
            TagDefinitions.TAG_TASK_SCHEDULING_LANES_ROOT_SQL_EXECUTION_ID -> pool.name,
            TagDefinitions.TAG_TASK_SCHEDULING_LANES_LANE -> pool.parent.name,
            TagDefinitions.TAG_TASK_SCHEDULING_LANES_PREEMPTION_WASTED_TASK_TIME_NANO ->
              preemptionStats.wastedTaskTimeNano.toString),
          quantity = preemptionStats.slotsPreempted,
          silent = true)
      }

      logInfo(s"Preempted $numSlotsToPreempt from ${preemptionMapping.size} pools with total " +
        s"wasted task time: $totalWastedTaskTimeNano nanoseconds.")

      // Record all relevant additional metrics for lanes preemption
      recordUsage(MetricDefinitions.METRIC_TASK_SCHEDULING_LANES_TASKS_PREEMPTED,
        numSlotsToPreempt,
        additionalTags = Map(
          TagDefinitions.TAG_TASK_SCHEDULING_LANES_PREEMPTION_WASTED_TASK_TIME_NANO ->
            totalWastedTaskTimeNano.toString),
        silent = true)

      import DatabricksMetrics.TaskSchedulingLanesMetrics._
      METRIC_SLOT_TRANSFER_NUM_SUCCESSFUL_PREEMPTION_ITERATIONS.inc(1)
      // This adds the requested amount, while the per-pool usage records the slotsPreempted each
      // pool reports.
      METRIC_SLOT_TRANSFER_NUM_TASKS_PREEMPTED.inc(numSlotsToPreempt)
      METRIC_SLOT_TRANSFER_WASTED_TASK_TIME_NS.inc(totalWastedTaskTimeNano)
    }
  }
}
