package org.apache.spark.shuffle.sort

import org.apache.spark.ShuffleDependency
import org.apache.spark.scheduler.MapStatus
import org.apache.spark.storage.BlockManager

private class MapStatusFactory(blockManager: BlockManager, dep: ShuffleDependency[_,_,_], mapId: Long) {

  /**
   * Block sizes are always reported. Whether data sizes are included depends on the check below.
   */
  def create(partitionSizes: PartitionSizes): MapStatus = {
    // data sizes are only reported when the shuffle manager asks for them for this dependency
    val dataSizesOption =
      if (SortShuffleManager.shouldIncludeDataSizeInMapStatus(dep)) {
        Some(partitionSizes.dataSizes)
      } else None

    MapStatus(blockManager.shuffleServerId, partitionSizes.blockSizes, dataSizesOption, mapId)
  }
}
