package com.nortevik.spark.metrics

import org.apache.spark.util.LongAccumulator

/**
 * Metrics of the cloud storage under integration with.
 */
class CloudStorageMetrics extends Serializable {

  /**
   * Count of bytes about to send to remote storage server
   */
  val requestBytesCount = new LongAccumulator

  /**
   * Count of bytes received from remote storage server
   */
  val responseBytesCount = new LongAccumulator

  /**
   * Count of storage data load requests
   */
  val requestCount = new LongAccumulator

  /**
   * Number of milliseconds spent executing data load requests
   */
  val requestMsDuration = new LongAccumulator

  /**
   * Number of executed request retries
   */
  val retryCount = new LongAccumulator

  /**
   * Number of milliseconds spent delaying retry requests
   */
  val retryDelayMsDuration = new LongAccumulator

  /**
   * Each inc adds a delta to its accumulator, so callers pass the amount since their last report,
   * never a running total.
   */
  def incRequestBytesCount(v: Long): Unit = requestBytesCount.add(v)
  def incResponseBytesCount(v: Long): Unit = responseBytesCount.add(v)

  def incRequestCount(v: Long): Unit = requestCount.add(v)
  /**
   * Durations of concurrent requests add up, so this total can exceed elapsed wall-clock time.
   */
  def incRequestMsDuration(v: Long): Unit = requestMsDuration.add(v)

  def incRetryCount(v: Long): Unit = retryCount.add(v)
  def incRetryDelayMsDuration(v: Long): Unit = retryDelayMsDuration.add(v)

}
