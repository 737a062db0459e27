package com.nortevik.spark.profiler

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.apache.spark.internal.Logging
import org.apache.spark.util.{ProfilerMaster, ProfilerSlave}

/**
 * The master of the profiler slaves: it starts runs on them and gathers the paths of their
 * results. `executorId` names the slave of this process.
 */
class ProfilerService(executorId: String, isLocal: Boolean) extends ProfilerMaster with Logging {

  private val slaves = new ConcurrentHashMap[String, ProfilerSlave]

  private val runs = new ConcurrentHashMap[String, Run[Seq[String]]]

  override def add(executorId: String, slave: ProfilerSlave): Unit = {
    logInfo(s"Profiler slave added for executor $executorId")
    slaves.put(executorId, slave)
  }

  def remove(executorId: String): Unit = {
    logInfo(s"Profiler slave removed for executor $executorId")
    slaves.remove(executorId)
  }

  override def result(executorId: String, runId: String, path: Option[String], done: Boolean)
  : Unit = {
    Option(runs.get(runId)) match {
      case Some(run) => run.add(executorId, path, done)
      case None => logWarning(s"Result $path of executor $executorId for unknown run $runId")
    }
  }

  /** Starts a run on the chosen slaves, each handed the parameters with the run's own id. */
  def run(parameters: RunParameters): Run[Seq[String]] = {
    val runId = UUID.randomUUID().toString
    val reached = slaves.asScala.filter { case (id, _) =>
      if (id == executorId) parameters.local else parameters.remote
    }.toMap
    val run = new Run[Seq[String]](runId, reached)
    runs.put(runId, run)
    reached.values.foreach(_.start(parameters.copy(runId = runId)))
    run
  }

  def activeRuns(): Seq[Run[Seq[String]]] = runs.values.asScala.filterNot(_.isDone).toSeq

  /**
   * One run: the slaves it reached, their result paths, and which of them are done. Its results
   * are the paths, so T is Seq[String] or a wider type.
   */
  class Run[T >: List[String]](val runId: String, reached: Map[String, ProfilerSlave]) {
    private val paths = mutable.ArrayBuffer[String]()
    private val pending = mutable.Set(reached.keySet.toSeq: _*)

    private[profiler] def add(executorId: String, path: Option[String], done: Boolean)
    : Unit = synchronized {
      paths ++= path
      if (done) pending -= executorId
      notifyAll()
    }

    def isDone: Boolean = synchronized(pending.isEmpty)

    /** Stops the slaves still on this run; a slave's stop ends whatever it profiles now. */
    def stop(): Unit = synchronized(reached.filterKeys(pending).values.toList).foreach(_.stop())

    /** Waits until every slave reached is done, or the timeout passes, and gives the results. */
    def awaitResults(timeoutMs: Long): T = synchronized {
      val end = System.currentTimeMillis() + timeoutMs
      while (pending.nonEmpty && System.currentTimeMillis() < end) {
        wait(math.max(1, end - System.currentTimeMillis()))
      }
      if (pending.isEmpty) runs.remove(runId)
      paths.toList
    }
  }
}
