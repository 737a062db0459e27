package com.nortevik.spark.profiler

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

import org.apache.spark.SparkEnv
import org.apache.spark.internal.Logging

object PeriodicalAsyncProfiler extends Logging {
  private val listeners: ConcurrentHashMap[String, PeriodicalAsyncProfilerListener] =
    new ConcurrentHashMap[String, PeriodicalAsyncProfilerListener]

  /**
   * This is read when the object is first touched, so SparkEnv must already exist then.
   */
  private val profiler = SparkEnv.get.profiler

  @volatile private var profilerThread: Thread = null

  @volatile private var activeRun: ProfilerService#Run[Seq[String]] = null

  @volatile private var running: Boolean = false

  /**
   * Start profiling.
   *
   * @param samplingIntervalMillis Indicating the time interval between each profiler run
   * @param samplingDurationMillis Indicating the sampling duration of an async profiler run
   * @param event                  Event that async profiler uses, e.g. "cpu".
   * @param keepProfileFile        Whether to keep profile file on the disk,
   *                               default value is false, which will delete the profile file.
   *                               Only set it to true when you have dedicated disk space for
   *                               the profile files.
   * @param format                 Output format of the profile results, e.g. `summary`.
   * @param separateThreads        Passed through to [[RunParameters]].
   * @param local                  Passed through to [[RunParameters]].
   * @param remote                 Passed through to [[RunParameters]].
   */
  def start(
      samplingIntervalMillis: Int = 10000,
      samplingDurationMillis: Int = 5000,
      keepProfileFile: Boolean = false,
      event: String = "cpu",
      format: String = "summary",
      separateThreads: Boolean = true,
      local: Boolean = true,
      remote: Boolean = false): Unit = synchronized {
    if (running) {
      throw new IllegalStateException(
        "PeriodicalAsyncProfiler is already running, call PeriodicalAsyncProfiler.stop first.")
    }
    running = true

    // The profiler comes from the shared SparkEnv, so runs left by other callers are stopped
    // first.
    profiler.activeRuns().foreach(_.stop())
    if (activeRun != null) {
      activeRun.stop()
      activeRun = null
    }

    logInfo("PeriodicalAsyncProfiler started.")
    if (profilerThread != null) {
      profilerThread.interrupt()
    }
    val startTime = System.currentTimeMillis()
    listeners.values().forEach(_.onStart(startTime))

    profilerThread = new Thread(() => {
      var stopped = false
      while (!stopped) {
        try {
          val intervalStartTime = System.currentTimeMillis()
          activeRun = profiler.run(RunParameters(
            event = event,
            format = format,
            separateThreads = separateThreads,
            local = local,
            remote = remote)
          )
          Thread.sleep(samplingDurationMillis)
          activeRun.stop()

          profiler.activeRuns().foreach(_.stop())
          val stopTime = System.currentTimeMillis()
          val profiles = activeRun.awaitResults(12000000)
          val awaitTime = System.currentTimeMillis()
          logInfo("Profiles: " + profiles.mkString(","))

          if (listeners.size() > 0) {
            profiles.foreach { profile =>
              val bytes = AsyncProfilerReader
                .consumeProfileFile(profile, { inputStream =>
                  val byteOutputStream = new ByteArrayOutputStream()
                  val buffer = new Array[Byte](4096)
                  var finished = false
                  while (!finished) {
                    val len = inputStream.read(buffer)
                    // A negative read count marks end of stream, and a zero count also ends the
                    // copy.
                    if (len <= 0) {
                      finished = true
                    } else {
                      byteOutputStream.write(buffer, 0, len)
                    }
                  }
                  byteOutputStream.flush()
                  byteOutputStream.toByteArray
                }, keepProfileFile = keepProfileFile)
              // A failing listener is logged and skipped, so the other listeners and later
              // profiles still get their data.
              getListeners().foreach { case (name, listener) =>
                try {
                  listener.onProfileResult(intervalStartTime, profile, bytes)
                } catch {
                  case e: Exception =>
                    logError(s"Error processing profile data in listener $name", e)
                }
              }
            }
          }
          val processingTime = System.currentTimeMillis - awaitTime
          logInfo(
            s"[${(intervalStartTime - startTime) / 1000}s]: ${profiles.size} profiles received, " +
              s"stop: ${stopTime - intervalStartTime} ms, " +
              s"awaiting: ${awaitTime - stopTime} ms, " +
              s"processing: $processingTime ms.")
          // Sleep to the next multiple of the interval counted from this run's start, so runs stay
          // on a fixed grid. Example: interval 10000 ms with 13000 ms spent gives 13000 % 10000 =
          // 3000, so wait 7000 ms and the next run starts 20000 ms in. If exactly 10000 ms were
          // spent, it waits a full 10000 ms.
          val waitTime = samplingIntervalMillis -
            (System.currentTimeMillis() - intervalStartTime) % samplingIntervalMillis
          Thread.sleep(waitTime)
        } catch {
          // An interrupt from stop or a later start ends the loop, and any runs still active are
          // stopped.
          case _: InterruptedException =>
            profiler.activeRuns().foreach(_.stop())
            stopped = true
          // Any other error ends the loop, but running stays true, so start keeps throwing until
          // stop is called.
          case t: Throwable =>
            logError("Something wrong in the monitor thread", t)
            stopped = true
        }
      }
    })
    profilerThread.setDaemon(true)
    profilerThread.setName("thread-group-profiler")
    profilerThread.start()
  }

  /**
   * Stop profiling.
   */
  def stop(): Unit = synchronized {
    if (profilerThread != null) {
      profilerThread.interrupt()
      // This does not wait for the thread to exit. It only clears the field so a later start sees
      // no old thread.
      profilerThread = null
    }
    profiler.activeRuns().foreach(_.stop())
    listeners.values().forEach(_.onStop(System.currentTimeMillis()))
    running = false
    logInfo("PeriodicalAsyncProfiler stops.")
  }

  /**
   * Add / Set a listener, this is allowed only when the profiler is not running.
   *
   * @param name     The name of the listener.
   * @param listener The listener instance.
   */
  def setListener(name: String, listener: PeriodicalAsyncProfilerListener): Unit = synchronized {
    // Listeners can't change while running, which keeps the set that gets onStart the same set
    // that gets results.
    if (running) {
      throw new IllegalStateException(
        "Cannot update / add listener while the profiler is running.")
    }
    listeners.put(name, listener)
  }

  def getListener(name: String): Option[PeriodicalAsyncProfilerListener] = {
    Option(listeners.get(name))
  }

  def getListeners(): Map[String, PeriodicalAsyncProfilerListener] = listeners.asScala.toMap
}

trait PeriodicalAsyncProfilerListener {
  /**
   * These fields are set only by the default onStart and onStop. An override that does not call
   * super leaves them at 0.
   */
  var startTime: Long = _
  var stopTime: Long = _

  def onStart(startTimeMillis: Long): Unit = {
    this.startTime = startTimeMillis
  }
  def onProfileResult(timeMillis: Long, profileFilePath: String, bytes: Array[Byte]): Unit
  def onStop(endTimeMillis: Long): Unit = {
    this.stopTime = endTimeMillis
  }
}
