/*
 * Checks ShuffleMapOutputWriteSession on local-disk shuffle components. Partitions are written
 * through per-partition streams. Commit returns the bytes written per partition and the recorded
 * data sizes. Abort leaves neither a data file nor any file named after it.
 */
package org.apache.spark.shuffle

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext, SparkEnv}
import org.apache.spark.shuffle.sort.io.LocalDiskShuffleExecutorComponents

class ShuffleMapOutputWriteSessionTest {

  @Test
  def commitGivesWrittenBlockSizesAndRecordedDataSizes(): Unit = {
    val sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("shuffle"))
    try {
      val components = new LocalDiskShuffleExecutorComponents(sc.conf)
      components.initializeExecutor(sc.applicationId, "driver", java.util.Collections.emptyMap())
      // Shuffle 0, map 0, three reduce partitions, of which partition 1 is never written.
      val session = ShuffleMapOutputWriteSession(components, 0, 0L, 3)
      for ((partition, bytes) <- Seq(0 -> 5, 2 -> 11)) {
        val out = session.writePartition(partition).openStream()
        out.write(new Array[Byte](bytes))
        out.close()
      }
      // setDataSize sets a value while addDataSize adds to it, so partition 2 ends at 30 + 7 = 37.
      session.setDataSize(0, 40)
      session.addDataSize(2, 30)
      session.addDataSize(2, 7)
      // Partition indexes run from 0 to 2.
      assertThrows(classOf[ArrayIndexOutOfBoundsException], () => session.addDataSize(3, 1))
      val sizes = session.commit()
      assertEquals(Seq(5L, 0L, 11L), sizes.blockSizes.toSeq)
      assertEquals(Seq(40L, 0L, 37L), sizes.dataSizes.toSeq)

      val resolver = SparkEnv.get.shuffleManager.shuffleBlockResolver
        .asInstanceOf[IndexShuffleBlockResolver]
      // The data file holds the 5 + 11 = 16 bytes written.
      assertEquals(16L, resolver.getDataFile(0, 0L).length())
      val aborted = ShuffleMapOutputWriteSession(components, 1, 0L, 2)
      val out = aborted.writePartition(0).openStream()
      out.write(new Array[Byte](8))
      out.close()
      aborted.abort(new RuntimeException("task failed"))
      val dataFile = resolver.getDataFile(1, 0L)
      assertFalse(dataFile.exists())
      // No temporary file named after the data file is left either.
      assertTrue(dataFile.getParentFile.list().forall(!_.startsWith(dataFile.getName)))
    } finally {
      sc.stop()
    }
  }
}
