/*
 * Implements the scheduling-lanes contract with one pool: speculation checks, executor loss and
 * decommission, pending-task counts, task-set iteration and next-task-set selection are all passed
 * straight to defaultLane. The named lane accessors and the pool lookup throw
 * UnsupportedOperationException, and the SQL-end, demotion and detach hooks do nothing, so code
 * using this class must not call the lane accessors.
 */
package org.apache.spark.scheduler

import org.apache.spark.SparkContext

class TaskSchedulingLanesDefault(val defaultLane: Pool, protected val sc: SparkContext)
    extends TaskSchedulingLanesBase {
    /**
     * Fixed at false for this single-pool variant.
     */
    private[scheduler] val isEnabled = false

    override private[scheduler] def bypassLane: Lane = {
        throw new UnsupportedOperationException
    }
    override private[scheduler] def fastLane: Lane = {
        throw new UnsupportedOperationException
    }
    override private[scheduler] def slowLane: Lane = {
        throw new UnsupportedOperationException
    }
    private[scheduler] def poolNameToPoolObject = {
        throw new UnsupportedOperationException
    }

    override private[scheduler] def checkSpeculatableTasks(minTimeToSpeculation: Long) = {
        defaultLane.checkSpeculatableTasks(minTimeToSpeculation)
    }
    override private[scheduler] def informExecutorDecommission(executorId: String) = {
        defaultLane.executorDecommission(executorId)
    }
    override private[scheduler] def informExecutorLost(executorId: String, host: String, reason: ExecutorLossReason) = {
        defaultLane.executorLost(executorId, host, reason)
    }
    override private[scheduler] def allPendingTasks = {
        defaultLane.numPendingTasks
    }
    override private[scheduler] def foreachTaskSet(processFunc: TaskSetManager => Unit) = {
        defaultLane.foreachTaskSet(processFunc)
    }
    override private[scheduler] def getNextTaskSet(schedulingEpoch: Long): Option[(TaskSetManager, Boolean)] = {
        // Wraps whatever defaultLane returns: None stays None, and each returned task set is
        // paired with false.
        defaultLane.getNextTaskSet(schedulingEpoch).map((_, false))
    }
    override private[scheduler] def notifySqlExecutionEnd(sqlExecutionId: String) = {}
    override private[scheduler] def processQueryPoolDemotions(): Unit = {}
    override private[scheduler] def detachPool(pool: Lane) = {}
}
