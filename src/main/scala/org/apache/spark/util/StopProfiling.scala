package org.apache.spark.util

/**
 * Sent from the driver to a slave endpoint to end its run.
 */
case class StopProfiling()
