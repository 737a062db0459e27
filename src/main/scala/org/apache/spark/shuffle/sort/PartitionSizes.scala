/*
 * Holds two parallel arrays, block sizes and data sizes, indexed by partition id; the one-argument
 * constructor zero-fills both to the given length.
 */
package org.apache.spark.shuffle.sort

private[spark] final class PartitionSizes(
    val blockSizes: Array[Long],
    val dataSizes: Array[Long]
) {

  def this(numPartitions: Int) = this(new Array[Long](numPartitions), new Array[Long](numPartitions))

  def blockSize(partitionId: Int) = blockSizes(partitionId)

  def dataSize(partitionId: Int) = dataSizes(partitionId)

  def set(partitionId: Int, blockSize: Long, dataSize: Long): Unit = {
    blockSizes(partitionId) = blockSize
    dataSizes(partitionId) = dataSize
  }

}
