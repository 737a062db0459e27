package com.nortevik.spark.profiler

/**
 * What one profiling run does. The service gives each run its own runId; `local` and `remote`
 * choose the driver's own slave and the executors' slaves. Times are in milliseconds, and
 * profilingTimeInMs 0 profiles until the run is stopped; sleepTimeInMs above 0 repeats the
 * profile after that pause until the run is stopped.
 */
case class RunParameters(
    runId: String = "",
    event: String = "cpu",
    format: String = "collapsed",
    samplingInterval: Long = 10000000L,
    separateThreads: Boolean = false,
    profilingTimeInMs: Long = 0L,
    sleepTimeInMs: Long = 0L,
    warmUp: Boolean = false,
    minWidth: Double = 0.0,
    location: Option[String] = None,
    local: Boolean = true,
    remote: Boolean = true)
