/*
 * Writes every byte through to the wrapped stream unchanged, except one position that is picked
 * once. At that position the lowest bit is flipped, whether the byte arrives alone or inside an
 * array.
 */
package com.nortevik.spark.metrics

import java.io.OutputStream

import org.apache.hadoop.fs.{FileSystem, FSDataOutputStream}
import org.apache.spark.internal.Logging

import scala.util.Random

/**
 * Output stream that flips the lowest bit of one byte, picked at random in the range
 * starting at `rangeOffset` of length `rangeSize`.
 */
class FSDataOutputStreamWithCorruption(
    val os: OutputStream,
    val stats: FileSystem.Statistics,
    val rangeOffset: Long,
    val rangeSize: Long)
    extends FSDataOutputStream(os, stats)
    with Logging {

  /**
   * This needs rangeSize to be positive and to fit in an Int; for example, offset 0 and size 1024
   * give an index from 0 to 1023.
   */
  val corruptedByteIndex: Long = Random.nextInt(rangeSize.toInt) + rangeOffset

  override def write(b: Int): Unit = {
    if (super.getPos() == corruptedByteIndex) {
      logInfo(s"Injecting corrupted byte at $corruptedByteIndex")
      val corruptedByte = b ^ 1
      super.write(corruptedByte)
    }
    else super.write(b)
  }

  override def write(b: Array[Byte]): Unit = write(b, 0, b.length)

  override def write(b: Array[Byte], off: Int, len: Int): Unit = {
    val nbWrittenByte = super.getPos()

    // For example, position 1000, len 50 and index 1020 flip arr(off + 20).
    if (nbWrittenByte <= corruptedByteIndex && corruptedByteIndex < nbWrittenByte + len) {
      logInfo(s"Injecting corrupted byte at $corruptedByteIndex")
      // The copy leaves the caller's array unchanged.
      val arr = b.clone()
      val corruption_index = (corruptedByteIndex - nbWrittenByte + off).toInt
      arr.update(corruption_index, (arr(corruption_index) ^ 1).toByte)
      super.write(arr, off, len)
    }
    else {
      super.write(b, off, len)
    }
  }
}
