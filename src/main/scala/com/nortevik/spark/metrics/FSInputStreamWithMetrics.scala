package com.nortevik.spark.metrics

import org.apache.hadoop.fs.{FSDataInputStream, FSInputStream}

/**
 * Input stream that hands every call to the wrapped stream and records the time and bytes of its
 * reads in the running task's input metrics.
 */
class FSInputStreamWithMetrics(wrapped: FSDataInputStream)
  extends FSInputStream with ExtendedTaskIOMetrics {

  override def read(): Int = {
    // One byte, or -1 at the end of the stream, which counts no byte.
    var ret = -1
    withTimeAndBytesReadMetric { ret = wrapped.read(); if (ret < 0) -1 else 1 }
    ret
  }

  override def read(b: Array[Byte], off: Int, len: Int): Int =
    withTimeAndBytesReadMetric(wrapped.read(b, off, len))

  override def read(position: Long, buffer: Array[Byte], offset: Int, length: Int): Int =
    withTimeAndBytesReadMetric(wrapped.read(position, buffer, offset, length))

  override def seek(pos: Long): Unit = wrapped.seek(pos)

  override def getPos(): Long = wrapped.getPos

  override def seekToNewSource(targetPos: Long): Boolean = wrapped.seekToNewSource(targetPos)

  override def available(): Int = wrapped.available()

  override def close(): Unit = wrapped.close()
}
