package com.nortevik.spark.util

import org.apache.spark.internal.Logging

/** Names a tag of a recorded event. */
case class TagDefinition(name: String)

object TagDefinitions {
  val TAG_ADVICE_TAG = TagDefinition("adviceTag")
  val TAG_ADVICE_VERSION = TagDefinition("adviceVersion")
  val TAG_ADVICE_EXECUTION_ID = TagDefinition("adviceExecutionId")
  val TAG_ADVICE_JOB_GROUP_ID = TagDefinition("adviceJobGroupId")
}

object MetricDefinitions {
  val EVENT_ADVICE_ADDED = "adviceAdded"
}

/** Records usage events; with no telemetry service here, they go to the Spark log. */
trait UsageLogging extends Logging {
  def recordEvent(metric: String, tags: Map[TagDefinition, String], blob: String): Unit = {
    val tagString = tags.map { case (tag, value) => s"${tag.name}=$value" }.mkString(", ")
    logInfo(s"Usage event $metric [$tagString]: $blob")
  }
}

/** Records calls of deprecated functions in the Spark log. */
trait DeprecatedFunctionLogging extends Logging {
  def recordDeprecated(signature: String, className: String): Unit = {
    logWarning(s"Deprecated function called: $className: $signature")
  }
}
