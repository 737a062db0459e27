package com.nortevik.spark.profiler

import scala.util.control.NonFatal
import javax.annotation.concurrent.ThreadSafe
import org.apache.spark.shims.{ShimThreadUtils => ThreadUtils}
import org.apache.spark.internal.Logging

@ThreadSafe
class AsyncProfilerWorker extends ProfilerWorker with Logging {

  // Monitor protecting the state shared between the worker and the task submitter.
  private[this] val lock = new Object

  private[this] var nextTask: Runnable = _

  private[this] var running = false

  private[this] val worker = ThreadUtils.namedThreadFactory("profiler-service").newThread(
    new Runnable {
      override def run(): Unit = {
        try {
          while (true) {
            // Running is cleared while idle, so isRunning reads false and stop() does nothing
            // until a task is taken.
            val newTask = lock.synchronized {
              running = false
              // Looping guards against spurious wakeups.
              while (nextTask == null) {
                lock.wait()
              }
              val ret = nextTask
              nextTask = null
              running = true
              ret
            }

            try {
              newTask.run()
            } catch {
              case e: InterruptedException =>
                logDebug("Shutting down worker", e)
                // Rethrowing reaches the outer handler, so an interrupt inside a task ends the
                // worker.
                throw e
              case NonFatal(e) =>
                logError("Unhandled exception in task", e)
              case e: Throwable =>
                logError("Unhandled error in task, shutting down worker.", e)
                throw e
            }
          }
        } catch {
          // An interrupt from shutdown() ends the thread quietly, whether idle or busy.
          case e: InterruptedException =>
        }
      }
    }
  )

  worker.start()

  override def submit(action: (Long => Boolean) => Unit): Unit = lock.synchronized {

    // Only one task may be pending; submitting while a task runs is allowed.
    if (nextTask != null) {
      throw new IllegalStateException("Cannot submit task, another task is already scheduled.")
    }

    nextTask = new Runnable {
      override def run(): Unit = {
        action(await)
      }
    }

    // Wake up the worker to notify it of the task.
    lock.notify()
  }

  override def isRunning: Boolean = lock.synchronized(running)

  /**
   * Waits until the running session is stopped or the timeout elapses; a non-positive
   * timeout waits without limit. Returns whether the session was stopped.
   */
  private def await(timeout: Long = 0): Boolean = lock.synchronized {
    val endTime = System.currentTimeMillis() + timeout
    var remainingTimeout = timeout
    while (running && (timeout <= 0 || remainingTimeout > 0)) {
      // Clamping makes the unlimited case wait(0), since Object.wait rejects negative values.
      lock.wait(math.max(remainingTimeout, 0))
      // With timeout 500 and a wakeup after 200 ms, 300 remains.
      remainingTimeout = endTime - System.currentTimeMillis()
    }
    !running
  }

  /**
   * Called to stop the currently running profiling session.
   */
  override def stop(): Unit = lock.synchronized {
    if (running) {
      running = false
      lock.notify()
    }
  }

  /**
   * Called to shut down the worker.
   * Interrupts the worker thread.
   */
  override def shutdown(): Unit = {
    worker.interrupt()
  }
}
