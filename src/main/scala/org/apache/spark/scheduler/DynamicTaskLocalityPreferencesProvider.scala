/*
 * Keeps per-stage, per-partition task location preferences that callers merge in, take out once,
 * or lose when the stage completes, with every access under this instance's lock.
 */
package org.apache.spark.scheduler

import scala.collection.mutable

import org.apache.spark.annotation.DeveloperApi

@DeveloperApi
class DynamicTaskLocalityPreferencesProvider extends SparkListener {

  val stageIdToPartitionLocalityPrefsMap = mutable.Map[Int, 
    mutable.Map[Int, Seq[TaskLocation]]]()

  def updateLocalityPreferences(stageId: Int, 
    partitionLocalityPrefs: Map[Int, Seq[TaskLocation]]): Unit = {
    synchronized {
      val existingPartitionPrefs = 
        stageIdToPartitionLocalityPrefsMap.getOrElse(stageId, mutable.Map[Int, Seq[TaskLocation]]())
      // A later update replaces an earlier one for the same partition: {0->A} then {0->B, 1->C}
      // leaves {0->B, 1->C}.
      existingPartitionPrefs ++= partitionLocalityPrefs
      // Needed because the getOrElse default is not stored in the outer map.
      stageIdToPartitionLocalityPrefsMap(stageId) = existingPartitionPrefs
    }
  }

  def getAndRemoveLocalityPreferences(stageId: Int): Option[Map[Int, Seq[TaskLocation]]] = {
    synchronized {
      // Removal means a second call for the same stage returns None.
      stageIdToPartitionLocalityPrefsMap.remove(stageId).map(_.toMap)
    }
  }

  override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = {
    synchronized {
      // Drops preferences nobody consumed; an absent stage id is a no-op.
      stageIdToPartitionLocalityPrefsMap -= stageCompleted.stageInfo.stageId
    }
  }

}
