package com.nortevik.spark.advice

import scala.collection.mutable.ArrayBuffer

import com.fasterxml.jackson.annotation.JsonInclude.Include
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.{DefaultScalaModule, ScalaObjectMapper}
import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.util._
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler._
import org.apache.spark.shims.ShimSparkConf._
import org.apache.spark.shims.ShimSparkContext
import org.sparkproject.guava.cache.{Cache, CacheBuilder}

/**
 * A class that stores advice for queries and jobs. We store advice for queries in the
 * [[executionIdToAdviceCache]] and advice for jobs in the [[jobGroupIdToAdviceCache]]. If both an
 * executionId and a jobGroupId are available, advice should be stored into both caches.
 */
class AdviceStore(sparkConf: SparkConf)
  extends SparkListener
  with UsageLogging
  with Logging
  with DeprecatedFunctionLogging {
  /**
   * This is read and written only under this object's lock. It counts every addAdvice call,
   * including ones that store nothing.
   */
  private var numAddAdviceCalls = 0L

  val mapper = new ObjectMapper with ScalaObjectMapper
  // NON_ABSENT leaves null and absent Option values out of the recorded component JSON.
  mapper.setSerializationInclusion(Include.NON_ABSENT)
  mapper.registerModule(DefaultScalaModule)

  // Maximum number of advice kept for a single executionId or jobGroupId.
  private val NUM_ADVICE_RETAINED_PER_ID = sparkConf.get(DatabricksSparkConf.ADVICE_STORE_NUM_ADVICE_RETAINED_PER_ID)

  /**
   * Guava evicts whole executionId entries, with all their advice, once the entry count exceeds
   * the configured maximum.
   */
  private val executionIdToAdviceCache: Cache[Long, ArrayBuffer[Advice]] =
    CacheBuilder.newBuilder()
      .maximumSize(sparkConf.get(DatabricksSparkConf.ADVICE_STORE_NUM_EXECUTIONS_RETAINED))
      .build[java.lang.Long, ArrayBuffer[Advice]]().asInstanceOf[Cache[Long, ArrayBuffer[Advice]]]

  /**
   * Eviction works as for executionIdToAdviceCache, but keyed by job group.
   */
  private val jobGroupIdToAdviceCache: Cache[String, ArrayBuffer[Advice]] =
    CacheBuilder.newBuilder()
      .maximumSize(sparkConf.get(DatabricksSparkConf.ADVICE_STORE_NUM_JOB_GROUPS_RETAINED))
      .build[java.lang.String, ArrayBuffer[Advice]]()

  /**
   * Add the specified advice to this AdviceStore for the current spark context. Callers should
   * prefer this addAdvice method over the one below because they don't need to manually check for
   * a executionId or jobGroupId.
   */
  def addAdvice(sc: SparkContext, advice: Advice): Unit = {
    val executionId = sc.getLocalProperty("spark.sql.execution.id")
    val jobGroupId = sc.getLocalProperty(ShimSparkContext.SPARK_JOB_GROUP_ID)
    addAdvice(executionId, jobGroupId, advice)
  }

  /**
   * Add the specified advice to both the executionIdToAdviceCache and the
   * jobGroupIdToAdviceCache. Existing advice that can be combined with the specified advice is
   * replaced by the combined advice.
   *
   * @param executionId The executionId of the query the advice pertains to, from the
   *                    'spark.sql.execution.id' spark local property.
   * @param jobGroupId The jobGroupId of the job the advice pertains to, from the
   *                   'spark.jobGroup.id' spark local property.
   * @param advice The advice itself.
   */
  def addAdvice(
      executionId: String,
      jobGroupId: String,
      advice: Advice): Unit = this.synchronized {
    numAddAdviceCalls += 1
    // Advice with neither id is dropped with a warning, though the call was still counted above.
    if (executionId != null || jobGroupId != null) {
      val addedToExecutionIdToAdviceCache = if (executionId != null) {
        try {
          val executionIdLong = executionId.toLong

          addAdviceToCache(
            executionIdLong, advice, executionIdToAdviceCache, "executionIdToAdvice")
        } catch {
          // A non-numeric executionId counts as not added, but the jobGroupId cache is still tried
          // below.
          case _: NumberFormatException =>
            logError(s"Invalid executionId, unable to cast '$executionId' to a long. Failed to add" +
              s" the following advice ${advice.adviceTag} (version ${advice.version}) for " +
              s"executionId $executionId, jobGroupId ${Option(jobGroupId).getOrElse("-")}: " +
              s"${advice.components.map(_.toString).mkString(" ")}")
            false
        }
      } else {
        false
      }

      // A typed pattern never matches null, so a missing jobGroupId falls to the default case.
      val addedToJobGroupIdToAdviceCache = jobGroupId match {
        case groupId: String => addAdviceToCache(
          groupId, advice, jobGroupIdToAdviceCache, "jobGroupIdToAdviceCache")
        case _ => false
      }

      // The log and event happen only when at least one cache actually changed.
      if (addedToExecutionIdToAdviceCache || addedToJobGroupIdToAdviceCache) {
        logInfo(s"Added advice ${advice.adviceTag} (version ${advice.version}) for executionId " +
          s"${Option(executionId).getOrElse("-")}, jobGroupId ${Option(jobGroupId).getOrElse("-")}:"
          + s" ${advice.components.map(_.toString).mkString(" ")}")

        // The id missing from this call is passed as null and lands as a null tag value.
        recordEvent(advice, executionId, jobGroupId)
      }
    } else {
      logWarning("addAdvice was called without a set executionId or jobGroupId with the following "
        + s"advice (${advice.adviceTag}): ${advice.components.map(_.toString).mkString(" ")}")
    }
  }

  /**
   * Add the specified advice to the given cache for the given id. The first advice in the cache
   * that is combinable with the incoming advice is replaced by the combined advice. Otherwise, the
   * advice is appended to the list of advice for the given id, dropping the oldest advice once
   * [[NUM_ADVICE_RETAINED_PER_ID]] is reached.
   *
   * @param id Key for the cache to add the advice under.
   * @param advice The advice to add.
   * @param cache The cache to add the advice to.
   * @param cacheName The name of the cache, used for log messages.
   * @tparam T The type of the id.
   * @return true if the given advice was added to the cache or combining it changed the existing
   *         advice, false otherwise.
   */
  def addAdviceToCache[T](
      id: T,
      advice: Advice,
      cache: Cache[T, ArrayBuffer[Advice]],
      cacheName: String): Boolean = {
    // addAdvice calls this while holding this object's lock. That lock also guards the cached
    // buffers mutated below.
    val existingAdvice = cache.getIfPresent(id)

    if (existingAdvice != null) {
      existingAdvice.zipWithIndex.foreach {
        case (oldAdvice, oldAdviceIdx) =>
          oldAdvice.tryCombine(advice)
            .foreach {
              combinedAdvice =>
                // This replaces the entry in place at the same index, so order is kept. The buffer
                // is the one held by the cache, so no put is needed.
                existingAdvice.update(oldAdviceIdx, combinedAdvice)
                // The return inside the foreach closure is a non-local return that leaves
                // addAdviceToCache at the first combinable advice. Later entries are never tried,
                // and nothing is appended. It yields false when combining left the advice
                // unchanged, so addAdvice then neither logs nor records an event.
                return oldAdvice != combinedAdvice
            }
      }
      addAdviceToBuffer(advice, existingAdvice, id.toString, cacheName)
      true
    } else {
      // A new id starts with a single advice, so the per-id limit is only checked on later
      // appends.
      cache.put(id, ArrayBuffer(advice))
      true
    }
  }

  /**
   * Adds the advice to the buffer for the given id. If the length already equals
   * [[NUM_ADVICE_RETAINED_PER_ID]] for the given id, removes the oldest advice from the
   * list to make space for the new advice.
   *
   * @param advice The advice to add.
   * @param buffer The buffer to append the advice to.
   * @param id The id the advice pertains to, for logging.
   * @param cacheName The name of the cache, used for log messages.
   */
  private def addAdviceToBuffer(
      advice: Advice,
      buffer: ArrayBuffer[Advice],
      id: String,
      cacheName: String): Unit = {
    // With a limit of 3 and a buffer of [a, b, c], adding d drops a and gives [b, c, d].
    if (buffer.length + 1 > NUM_ADVICE_RETAINED_PER_ID) {
      buffer.trimStart(1)
      logWarning(s"Advice buffer for entry with $id in $cacheName has reached the limit of " +
        s"$NUM_ADVICE_RETAINED_PER_ID advice, removed the oldest advice to make space for the " +
        s"following advice (${advice.adviceTag}): " +
        s"${advice.components.map(_.toString).mkString(" ")}")
    }
    buffer.append(advice)
  }

  def deleteAdviceForExecutionId(executionId: Long): Unit = this.synchronized {
    executionIdToAdviceCache.invalidate(executionId)
  }

  def deleteAdviceForJobGroupId(jobGroupId: String): Unit = this.synchronized {
    jobGroupIdToAdviceCache.invalidate(jobGroupId)
  }

  def getAdviceForExecutionId(executionId: Long): Seq[Advice] = this.synchronized {
    // Guava returns null for an absent key, so a missing id yields an empty Seq. A copy is
    // returned, since later adds change the buffer.
    Option(executionIdToAdviceCache.getIfPresent(executionId)).map(_.toList).getOrElse(Nil)
  }

  def getAdviceForJobGroupId(jobGroupId: String): Seq[Advice] = this.synchronized {
    Option(jobGroupIdToAdviceCache.getIfPresent(jobGroupId)).map(_.toList).getOrElse(Nil)
  }

  /**
   * Return the number of advices for advice with the given tag on the specified jobGroupId.
   */
  def countAdvicesForJobGroupWithTag(jobGroupId: String, adviceTag: String): Int = {
    // A null jobGroupId returns 0 without touching the cache.
    Option(jobGroupId)
      .map(getAdviceForJobGroupId)
      .map(_.count(_.adviceTag == adviceTag))
      .getOrElse(0)
  }

  /**
   * Record the added advice via recordEvent() for analysis.
   */
  private def recordEvent(
      advice: Advice,
      executionId: String,
      jobGroupId: String): Unit = {
    val tags = Map[TagDefinition, String](
      TagDefinitions.TAG_ADVICE_TAG -> advice.adviceTag,
      TagDefinitions.TAG_ADVICE_VERSION -> advice.version.toString,
      TagDefinitions.TAG_ADVICE_EXECUTION_ID -> executionId,
      TagDefinitions.TAG_ADVICE_JOB_GROUP_ID -> jobGroupId
    )

    // Each component is serialized through its toMap form, giving a JSON array with one object per
    // component.
    val componentsJsonStr = mapper.writeValueAsString(advice.components.map {
      component => component.toMap
    })

    recordEvent(MetricDefinitions.EVENT_ADVICE_ADDED, tags, componentsJsonStr)
  }

  /**
   * Returns the number of entries in executionIdToAdviceCache.
   */
  def numEntriesExecutionIdToAdviceCache(): Int = this.synchronized {
    executionIdToAdviceCache.asMap().size()
  }

  /**
   * Returns the number of entries in jobGroupIdToAdviceCache.
   */
  def numEntriesJobGroupIdToAdviceCache(): Int = this.synchronized {
    jobGroupIdToAdviceCache.asMap().size()
  }

  def getNumAddAdviceCalls(): Long = this.synchronized {
    recordDeprecated("def getNumAddAdviceCalls(): Long", "com.nortevik.spark.advice.AdviceStore")
    numAddAdviceCalls
  }

  def resetNumAddAdviceCalls(): Unit = this.synchronized {
    recordDeprecated("def resetNumAddAdviceCalls(): Unit",
      "com.nortevik.spark.advice.AdviceStore")
    numAddAdviceCalls = 0
  }

}
