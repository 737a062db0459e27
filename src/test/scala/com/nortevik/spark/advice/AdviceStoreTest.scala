/*
 * JUnit 5 tests of AdviceStore, run against one local SparkContext that all tests share. They
 * cover filing advice under the execution id and job group taken from the context's local
 * properties, combining advice in place, the per-id and per-store limits, and the usage event
 * recorded for each stored advice. The store is an anonymous subclass whose recordEvent appends to
 * a buffer instead of logging, so the tests can assert on the events. Before each test, the buffer
 * and the context's execution id and job group are reset, so no test sees another's context.
 */
package com.nortevik.spark.advice

import scala.collection.mutable.ArrayBuffer

import com.fasterxml.jackson.databind.ObjectMapper
import com.nortevik.spark.util.{MetricDefinitions, TagDefinition, TagDefinitions}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, BeforeEach, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.{SparkConf, SparkContext}

/**
 * The last test expects toString to put params into the ${...} placeholders, giving "Seen 3 times
 * in skew".
 */
case class TextComponent(content: String, params: Map[String, Any]) extends AdviceTextComponent

/** Advice that counts how often something was seen; combining keeps the higher count. */
case class SeenAdvice(adviceTag: String, count: Int) extends Advice {
  override def version: Int = 2
  /**
   * The string is a plain literal, not s-interpolated, so ${n} and ${what} stay in it as
   * placeholder text.
   */
  override def components: Seq[AdviceComponent] =
    Seq(TextComponent("Seen ${n} times in ${what}", Map("n" -> count, "what" -> adviceTag)))
  override def tryCombine(other: Advice): Option[Advice] = other match {
    // Only advice with the same tag combines, and the higher count wins. Combining 5 with 3 gives
    // SeenAdvice(tag, 5), which is equal to the stored advice.
    case SeenAdvice(tag, otherCount) if tag == adviceTag => Some(SeenAdvice(tag, count max otherCount))
    case _ => None
  }
}

@TestInstance(Lifecycle.PER_CLASS)
class AdviceStoreTest {
  private var sc: SparkContext = _
  private val events = ArrayBuffer[(String, Map[TagDefinition, String], String)]()

  @BeforeAll
  def start(): Unit = sc = new SparkContext("local[2]", "advice")

  @AfterAll
  def stop(): Unit = sc.stop()

  @BeforeEach
  def clear(): Unit = {
    events.clear()
    // A null value removes the local property, so addAdvice finds no execution id.
    sc.setLocalProperty("spark.sql.execution.id", null)
    sc.clearJobGroup()
  }

  /**
   * A fresh SparkConf by default means the store takes the default limits.
   */
  private def store(conf: SparkConf = new SparkConf()): AdviceStore = new AdviceStore(conf) {
    override def recordEvent(metric: String, tags: Map[TagDefinition, String], blob: String): Unit =
      events += ((metric, tags, blob))
  }

  @Test
  def filesAdviceUnderTheContextsExecutionIdAndJobGroup(): Unit = {
    val s = store()
    val advice = SeenAdvice("skew", 1)
    // With neither an execution id nor a job group set, nothing is filed and no event is recorded.
    s.addAdvice(sc, advice)
    assertEquals(0, s.numEntriesExecutionIdToAdviceCache() + s.numEntriesJobGroupIdToAdviceCache())
    assertTrue(events.isEmpty)

    sc.setLocalProperty("spark.sql.execution.id", "7")
    sc.setJobGroup("group", "description")
    s.addAdvice(sc, advice)
    assertEquals(Seq(advice), s.getAdviceForExecutionId(7))
    assertEquals(Seq(advice), s.getAdviceForJobGroupId("group"))

    // A non-numeric execution id still leaves the advice under the job group.
    sc.setLocalProperty("spark.sql.execution.id", "not-a-number")
    val seen = s.getAdviceForJobGroupId("group")
    s.addAdvice(sc, SeenAdvice("spill", 1))
    assertEquals(2, s.getAdviceForJobGroupId("group").size)
    // Advice read earlier is a snapshot that later adds leave alone.
    assertEquals(Seq(advice), seen)
    // The non-numeric execution id filed nothing new, so execution id 7 is still the only entry.
    assertEquals(1, s.numEntriesExecutionIdToAdviceCache())
    // The count covers every call, including the first one, which stored nothing.
    assertEquals(3L, s.getNumAddAdviceCalls())
    s.resetNumAddAdviceCalls()
    assertEquals(0L, s.getNumAddAdviceCalls())
  }

  @Test
  def combinableAdviceReplacesTheOldInPlace(): Unit = {
    val s = store()
    s.addAdvice("1", "g", SeenAdvice("skew", 2))
    s.addAdvice("1", "g", SeenAdvice("spill", 1))
    s.addAdvice("1", "g", SeenAdvice("skew", 5))
    // The combined skew keeps the first skew's position ahead of spill. Three events were
    // recorded: the combine that raised 2 to 5 also recorded one.
    assertEquals(Seq(SeenAdvice("skew", 5), SeenAdvice("spill", 1)), s.getAdviceForExecutionId(1))
    assertEquals(3, events.size)
    // Combining with a lower count changes nothing, so no event is recorded.
    s.addAdvice("1", "g", SeenAdvice("skew", 3))
    assertEquals(Seq(SeenAdvice("skew", 5), SeenAdvice("spill", 1)), s.getAdviceForJobGroupId("g"))
    assertEquals(3, events.size)
  }

  @Test
  def limitsDropTheOldestAdviceAndEvictWholeIds(): Unit = {
    val s = store(new SparkConf()
      .set("spark.adviceStore.numAdviceRetainedPerId", "2")
      .set("spark.adviceStore.numExecutionsRetained", "2")
      .set("spark.adviceStore.numJobGroupsRetained", "1"))
    // With 2 kept per id, a is dropped as the oldest.
    Seq("a", "b", "c").foreach(tag => s.addAdvice("1", "g1", SeenAdvice(tag, 1)))
    assertEquals(Seq("b", "c"), s.getAdviceForExecutionId(1).map(_.adviceTag))
    assertEquals(1, s.countAdvicesForJobGroupWithTag("g1", "c"))
    assertEquals(0, s.countAdvicesForJobGroupWithTag("g1", "a"))
    // A null job group matches nothing.
    assertEquals(0, s.countAdvicesForJobGroupWithTag(null, "c"))

    s.addAdvice("2", "g2", SeenAdvice("a", 1))
    // The null job group files this advice only under execution id 3. Execution id 3 pushes out id
    // 1.
    s.addAdvice("3", null, SeenAdvice("a", 1))
    assertEquals(2, s.numEntriesExecutionIdToAdviceCache())
    assertEquals(Nil, s.getAdviceForExecutionId(1))
    assertEquals(1, s.numEntriesJobGroupIdToAdviceCache())
    assertEquals(Nil, s.getAdviceForJobGroupId("g1"))

    s.deleteAdviceForExecutionId(3)
    s.deleteAdviceForJobGroupId("g2")
    assertEquals(Nil, s.getAdviceForExecutionId(3))
    assertEquals(0, s.numEntriesJobGroupIdToAdviceCache())
  }

  @Test
  def eachStoredAdviceRecordsItsComponentsAsJson(): Unit = {
    val s = store()
    // The null job group still appears as a tag, with a null value.
    s.addAdvice("4", null, SeenAdvice("skew", 3))
    val (metric, tags, blob) = events.head
    assertEquals(MetricDefinitions.EVENT_ADVICE_ADDED, metric)
    assertEquals("skew", tags(TagDefinitions.TAG_ADVICE_TAG))
    assertEquals("2", tags(TagDefinitions.TAG_ADVICE_VERSION))
    assertEquals("4", tags(TagDefinitions.TAG_ADVICE_EXECUTION_ID))
    assertNull(tags(TagDefinitions.TAG_ADVICE_JOB_GROUP_ID))
    // The blob is a JSON array with one object per component, holding the fields content and
    // params.
    val json = new ObjectMapper().readTree(blob)
    assertEquals(1, json.size())
    assertEquals("Seen ${n} times in ${what}", json.get(0).get("content").asText())
    assertEquals(3, json.get(0).get("params").get("n").asInt())
    assertEquals("Seen 3 times in skew", SeenAdvice("skew", 3).components.head.toString)
  }
}
