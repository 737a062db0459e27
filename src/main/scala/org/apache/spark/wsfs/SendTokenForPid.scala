package org.apache.spark.wsfs

/** The message that hands a FUSE daemon the token of a process; it is sent as JSON. */
class SendTokenForPid {
  var apiToken: String = ""
  var procStartTime: Long = 0L
  var commandOrigin: String = ""
  var commandId: String = ""

  def withApiToken(value: String): SendTokenForPid = { apiToken = value; this }

  def withProcStartTime(value: Long): SendTokenForPid = { procStartTime = value; this }

  def withCommandOrigin(value: String): SendTokenForPid = { commandOrigin = value; this }

  def withCommandId(value: String): SendTokenForPid = { commandId = value; this }
}
