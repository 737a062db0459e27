/*
 * Checks that HostState.fromYarnState and toYarnState map each of seven YARN node state names to a
 * HostState and back. It also checks that the decommissioning timeout is computed only when
 * needed.
 */
package org.apache.spark

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HostStateTest {

  @Test
  def convertsEveryYarnStateBothWays(): Unit = {
    val states = Seq("NEW" -> New, "RUNNING" -> Running, "UNHEALTHY" -> Unhealthy,
      "DECOMMISSIONING" -> Decommissioning(30), "DECOMMISSIONED" -> Decommissioned,
      "LOST" -> Lost, "REBOOTED" -> Rebooted)
    for ((name, state) <- states) {
      assertEquals(Some(state), HostState.fromYarnState(name, 30))
      assertEquals(Some(name), HostState.toYarnState(state))
    }
  }

  @Test
  def unknownNamesGiveNoneAndTimeoutIsEvaluatedOnlyWhenDecommissioning(): Unit = {
    var evaluated = 0
    // The counter shows that fromYarnState takes its timeout by name. It rises only for
    // DECOMMISSIONING, while lowercase "running" and unknown names give None without reading it.
    def timeout: Int = { evaluated += 1; 7 }
    assertEquals(None, HostState.fromYarnState("running", timeout))
    assertEquals(None, HostState.fromYarnState("SHUTDOWN", timeout))
    assertEquals(Some(Running), HostState.fromYarnState("RUNNING", timeout))
    assertEquals(0, evaluated)
    assertEquals(Some(Decommissioning(7)), HostState.fromYarnState("DECOMMISSIONING", timeout))
    assertEquals(1, evaluated)
  }
}
