/*
 * Message carrying a profiling run's result path and completion flag to the driver.
 */
package org.apache.spark.util

case class ReturnProfileResult(
    executorId: String,
    runId: String,
    path: Option[String],
    done: Boolean)
