/*
 * Builds optional log-view URLs and a UI port from environment variables; each returns None when
 * its variable is unset or doesn't match.
 */
package org.apache.spark.deploy

private[spark] object SparkCupidUtil {
  def getCupidLogUrls: Option[Map[String, String]] = {
    val token = System.getenv("LOGSVIEW_TOKEN")
    if (token != null && token.nonEmpty) {
      Some(Map("stderr" -> s"/logsview/stderr/${token}",
        "stdout" -> s"/logsview/stdout/${token}"))
    } else {
      None
    }
  }

  def getCupidUIPort: Option[String] = {
    // Scala != compares values and handles null, so an unset variable gives None.
    if (System.getenv("CUPID_VM_ENGINE") != "hyper") {
      None
    } else {
      Some("8088")
    }
  }
}
