/*
 * Wraps one map task's shuffle output writer, handing out per-partition writers and keeping a data
 * size per partition beside the byte lengths the writer reports. Callers build it through the
 * companion apply, write partitions and record sizes, then either commit to receive both arrays as
 * PartitionSizes or abort with the failure.
 */
package org.apache.spark.shuffle

import java.io.IOException

import org.apache.spark.network.shuffle.checksum.ShuffleChecksumHelper
import org.apache.spark.shuffle.api.{ShuffleExecutorComponents, ShuffleMapOutputWriter, ShufflePartitionWriter}
import org.apache.spark.shuffle.sort.PartitionSizes

private[spark] class ShuffleMapOutputWriteSession private[shuffle] (
    mapOutputWriter: ShuffleMapOutputWriter,
    numPartitions: Int) {

  /**
   * Starts at zero for every partition; setDataSize overwrites and addDataSize accumulates, and an
   * id outside 0 until numPartitions throws.
   */
  private val dataSizes: Array[Long] = new Array[Long](numPartitions)

  def writePartition(partitionId: Int): ShufflePartitionWriter = {
    mapOutputWriter.getPartitionWriter(partitionId)
  }

  def setDataSize(partitionId: Int, value: Long): Unit = dataSizes(partitionId) = value

  def addDataSize(partitionId: Int, delta: Long): Unit = dataSizes(partitionId) += delta

  def commit(checksums: Array[Long] = ShuffleChecksumHelper.EMPTY_CHECKSUM_VALUE): PartitionSizes = {
    val blockSizes = mapOutputWriter.commitAllPartitions(checksums)
      .getPartitionLengths()
    // The session's own array is passed, not a copy, so later size updates show through the
    // result.
    new PartitionSizes(blockSizes, dataSizes)
  }

  def abort(error: Throwable): Unit = mapOutputWriter.abort(error)
}

private[spark] object ShuffleMapOutputWriteSession {

  @throws[IOException]
  def apply(
      shuffleComponents: ShuffleExecutorComponents,
      shuffleId: Int,
      mapId: Long,
      numPartitions: Int): ShuffleMapOutputWriteSession = {
    val writer = shuffleComponents.createMapOutputWriter(shuffleId, mapId, numPartitions)
    new ShuffleMapOutputWriteSession(writer, numPartitions)
  }
}
