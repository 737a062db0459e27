/*
 * Message asking an executor's slave endpoint to start a profiling run.
 */
package org.apache.spark.util

import com.nortevik.spark.profiler.RunParameters

case class StartProfiling(parameters: RunParameters)
