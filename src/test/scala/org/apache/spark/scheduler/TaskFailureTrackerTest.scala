/*
 * Checks TaskFailureTracker, which keeps up to a set number of failures per pair of leading ids,
 * one per error key, and renders them as text. Also checks DynamicTaskLocalityPreferencesProvider,
 * which stores per-partition host preferences by stage id and hands them out once. Registered as a
 * Spark listener, the provider drops them for a stage that ran.
 */
package org.apache.spark.scheduler

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{ExceptionFailure, SparkContext}

class TaskFailureTrackerTest {
  /**
   * Builds a failure with no stack trace elements and no exception object. full is the whole error
   * text, null by default.
   */
  private def failure(className: String, description: String, full: String = null) =
    ExceptionFailure(className, description, Array.empty, full, None)

  @Test
  def keepsTheNewestFailurePerKeyInArrivalOrderUpToTheLimit(): Unit = {
    // At most three failures are kept under (1, 0).
    val tracker = new TaskFailureTracker(3)
    tracker.addTaskFailure(1, 0, 0, 10L, failure("java.io.IOException", "disk full"))
    tracker.addTaskFailure(1, 0, 1, 11L, failure("java.lang.NullPointerException", "npe"))
    // Same class and description: only the newest is kept, at the end.
    tracker.addTaskFailure(1, 0, 2, 12L, failure("java.io.IOException", "disk full"))
    // Without a class name the full error text is the key.
    tracker.addTaskFailure(1, 0, 3, 13L, failure("", "", "boom\n\tat A.b"))
    tracker.addTaskFailure(1, 0, 4, 14L, failure("", "", "boom\n\tat A.b"))
    // One line per failure, oldest first, with the newlines of each error turned into tabs.
    assertEquals(Some(
      "\n(TaskId: 11) java.lang.NullPointerException: npe\t" +
      "\n(TaskId: 12) java.io.IOException: disk full\t" +
      "\n(TaskId: 14) boom\t\tat A.b"), tracker.fetchTaskFailuresAsString(1, 0))

    // Three entries are held (11, 12, 14), so adding task 15 drops the oldest, 11.
    tracker.addTaskFailure(1, 0, 5, 15L, failure("E1", "a"))
    assertEquals(Seq(12L, 14L, 15L), tracker.fetchFailures(1, 0).get.failures.map(_.taskId))

    tracker.addTaskFailure(1, 1, 0, 20L, failure("E2", "b"))
    tracker.addTaskFailure(2, 0, 0, 30L, failure("E3", "c"))
    // Removes by the third argument, the 5 that task 15 was added with.
    tracker.removeTaskFailure(1, 0, 5)
    assertEquals(Seq(12L, 14L), tracker.fetchFailures(1, 0).get.failures.map(_.taskId))
    tracker.removeTaskFailures(1, 0)
    assertEquals(None, tracker.fetchTaskFailuresAsString(1, 0))
    assertTrue(tracker.fetchTaskFailuresAsString(1, 1).isDefined)
    // Dropping everything under first id 1 also clears (1, 1). (2, 0) is cleared entry by entry
    // before the tracker is empty.
    tracker.removeTaskFailures(1)
    tracker.removeTaskFailure(2, 0, 0)
    assertEquals(None, tracker.fetchTaskFailuresAsString(2, 0))
    tracker.removeTaskFailures(2)
    assertTrue(tracker.isEmpty)
  }
}

class DynamicTaskLocalityPreferencesProviderTest {
  @Test
  def preferencesMergeAreHandedOutOnceAndDropWithTheStage(): Unit = {
    val provider = new DynamicTaskLocalityPreferencesProvider
    // A later update for the same stage replaces partition 1's hosts and keeps partition 0's.
    provider.updateLocalityPreferences(5, Map(0 -> Seq(TaskLocation("h1")), 1 -> Seq(TaskLocation("h2"))))
    provider.updateLocalityPreferences(5, Map(1 -> Seq(TaskLocation("h3"))))
    assertEquals(Some(Map(0 -> Seq(TaskLocation("h1")), 1 -> Seq(TaskLocation("h3")))),
      provider.getAndRemoveLocalityPreferences(5))
    assertEquals(None, provider.getAndRemoveLocalityPreferences(5))

    val sc = new SparkContext("local[1]", "locality")
    try {
      sc.addSparkListener(provider)
      // Stage 0 is the stage the count job below runs in this new context, while stage 7 never
      // runs.
      provider.updateLocalityPreferences(0, Map(0 -> Seq(TaskLocation("h1"))))
      provider.updateLocalityPreferences(7, Map(0 -> Seq(TaskLocation("h1"))))
      sc.parallelize(1 to 4).count()
      // Listener events are delivered on another thread, so the test waits until they are
      // processed.
      sc.listenerBus.waitUntilEmpty()
      assertEquals(None, provider.getAndRemoveLocalityPreferences(0))
      assertTrue(provider.getAndRemoveLocalityPreferences(7).isDefined)
    } finally {
      sc.stop()
    }
  }
}
