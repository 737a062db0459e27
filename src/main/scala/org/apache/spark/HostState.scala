/*
 * Represents scheduler-tracked host or executor states and converts them to and from YARN
 * node-state names. fromYarnState parses an upper-case name, while toYarnState derives a name
 * through toYarnStateString and keeps it only if a NodeState constant has that name.
 */
package org.apache.spark

import java.util.Locale

import org.apache.hadoop.yarn.api.records.NodeState

/**
 * The state of a host / executor as known by the Spark scheduler.
 */
sealed private[spark] trait HostState extends Serializable {
  /**
   * Drops any constructor arguments from toString, so Decommissioning(30) gives DECOMMISSIONING
   * and Lost gives LOST.
   */
  def toYarnStateString: String = toString.takeWhile(
    _ != '(').toUpperCase(Locale.ROOT)
}
case object New extends HostState
case object Running extends HostState
case object Unhealthy extends HostState
case class Decommissioning(timeoutInSeconds: Int) extends HostState
case object Decommissioned extends HostState
case object Lost extends HostState
case object Rebooted extends HostState

private[spark] object HostState {
  def fromYarnState(
      state: String,
      decommissioningTimeout: => Int): Option[HostState] = state match {
    case "NEW" => Some(New)
    case "RUNNING" => Some(Running)
    case "UNHEALTHY" => Some(Unhealthy)
    case "DECOMMISSIONING" => Some(Decommissioning(decommissioningTimeout))
    case "DECOMMISSIONED" => Some(Decommissioned)
    case "LOST" => Some(Lost)
    case "REBOOTED" => Some(Rebooted)
    case _ => None
  }

  def toYarnState(state: HostState): Option[String] = NodeState.values.find(
    _.name == state.toYarnStateString).map(_.name)
}
