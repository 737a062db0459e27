/*
 * Checks that WsfsHttpClient.putTokenForPid sends a PUT with a JSON body to a stub daemon. It goes
 * to the wsfs stub, whose port comes from spark.wsfs.rpcPort in the running SparkContext, or to
 * the DBFS fuse stub when that daemon is chosen. The body carries the token, the process start
 * time, the command origin and the command id. A 503 reply surfaces as an HttpResponseException.
 */
package org.apache.spark.api.python

import scala.io.Source

import com.fasterxml.jackson.databind.ObjectMapper
import com.nortevik.stubs.FuseDaemonStub
import org.apache.http.client.HttpResponseException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}

class WsfsHttpClientTest {

  @Test
  def putsTheTokenOfAProcessToEachDaemon(): Unit = {
    val wsfs = new FuseDaemonStub(0)
    val dbfsFuse = new FuseDaemonStub(1019)
    val sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("wsfs")
      .set("spark.wsfs.rpcPort", wsfs.boundPort.toString))
    try {
      val pid = ProcessHandle.current().pid().toInt
      val client = new WsfsHttpClient
      client.putTokenForPid(pid, "token-1", WsfsCommandOrigin.PythonDriver, "cmd-7")
      val (method, path, body) = wsfs.received.head
      assertEquals(("PUT", s"/api/1/pid/$pid"), (method, path))
      val json = new ObjectMapper().readTree(body)
      assertEquals("token-1", json.get("apiToken").asText())
      val stat = Source.fromFile(s"/proc/$pid/stat").mkString
      // Cutting after the last ")" avoids spaces inside the command name, and the remaining fields
      // start at the process state. Index 19 of that split is therefore field 22 of
      // /proc/pid/stat, the start time.
      val startTime = stat.substring(stat.lastIndexOf(")") + 2).split(" ")(19).toLong
      assertEquals(startTime, json.get("procStartTime").asLong())
      assertEquals("PythonDriver", json.get("commandOrigin").asText())
      assertEquals("cmd-7", json.get("commandId").asText())

      client.putTokenForPid(pid, "", WsfsCommandOrigin.WebTerminal, fuseDaemon = FuseDaemon.DBFSFuse)
      val (_, fusePath, fuseBody) = dbfsFuse.received.head
      assertEquals(s"/dbfs-fuse-api/1/pid/$pid", fusePath)
      // With an empty token, the DBFS fuse body carries a start time of 0.
      assertEquals(0L, new ObjectMapper().readTree(fuseBody).get("procStartTime").asLong())

      wsfs.status = 503
      val e = assertThrows(classOf[HttpResponseException], () =>
        client.putTokenForPid(pid, "token-1", WsfsCommandOrigin.PythonWorker))
      assertEquals(503, e.getStatusCode)
    } finally {
      sc.stop()
      wsfs.stop()
      dbfsFuse.stop()
    }
  }
}
