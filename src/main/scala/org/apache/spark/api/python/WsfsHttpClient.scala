/*
 * Sends a process's API credential to a local FUSE daemon over HTTP. putTokenForPid reads the
 * process start time from procfs, builds a SendTokenForPid record with the token, origin and
 * command id, and picks a URL for the chosen daemon. The record is turned into JSON and sent by
 * PUT through one Jetty client that all instances share. The companion object creates that client
 * once, under a lock, on first use. Any reply other than 200 raises HttpResponseException.
 */
package org.apache.spark.api.python

import java.util.concurrent.TimeUnit

import scala.io.Source

import com.nortevik.spark.DatabricksSparkConf
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.fasterxml.jackson.module.scala.ScalaObjectMapper
import org.apache.http.client.HttpResponseException
import org.apache.http.client.utils.URIBuilder
import org.eclipse.jetty.client.HttpClient
import org.eclipse.jetty.client.api.ContentResponse
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.client.util.StringContentProvider
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler

import org.apache.spark.SparkEnv
import org.apache.spark.internal.Logging
import org.apache.spark.wsfs.SendTokenForPid

class WsfsHttpClient {
  val host = "http://localhost"
  val apiVersion = "1"
  /**
   * Read from the Spark configuration when the instance is built, so an active SparkEnv must exist
   * by then.
   */
  val wsfsPort = SparkEnv.get.conf.get(DatabricksSparkConf.WSFS_RPC_PORT)
  val dbfsFusePort = 1019

  /**
   * Record the token for @pid with the selected FUSE daemon under .../@apiVersion/pid/@pid
   */
  @throws[HttpResponseException]
  def putTokenForPid(
    pid: Int, credential: String, commandOrigin: WsfsCommandOrigin,
    commandId: String = "", fuseDaemon: FuseDaemon = FuseDaemon.WSFS): Unit = {

    // With an empty credential the start time is 0 and procfs is not read. Otherwise a process
    // with no /proc entry makes the read throw.
    val procStartTime = if (credential.nonEmpty) getProcStartTime(pid) else 0
    val rpc = new SendTokenForPid()
      .withApiToken(credential)
      .withProcStartTime(procStartTime)
      .withCommandOrigin(commandOrigin.toString)
      .withCommandId(commandId)
    // FuseDaemon is sealed, so these two cases cover every value.
    fuseDaemon match {
      case FuseDaemon.WSFS => putJson(getWsfsPidUrl(pid), rpc)
      case FuseDaemon.DBFSFuse => putJson(getDbfsFusePidUrl(pid), rpc)
    }
  }

  private def getWsfsPidUrl(pid: Int) = {
    new URIBuilder(host)
      .setPort(wsfsPort)
      .setPath(s"/api/$apiVersion/pid/$pid")
      .build()
      .toString
  }

  private def getDbfsFusePidUrl(pid: Int) = {
    new URIBuilder(host)
      .setPort(dbfsFusePort)
      .setPath(s"/dbfs-fuse-api/$apiVersion/pid/$pid")
      .build()
      .toString
  }

  /**
   * Read proc starttime from linux procfs file system.
   * Format: "%d (%s) %c %d ..."
   *          pid, tcomm, state, ppid...
   * e.g.) "8410 (bash) S 8409 ..."
   */
  private def getProcStartTime(pid: Int): Long = {
    val bufferedSource = Source.fromFile(s"/proc/$pid/stat")
    val data = bufferedSource.mkString
    bufferedSource.close()

    // Removes up to last ")" in case command line argument containing ")".
    val statData = data.substring(data.lastIndexOf(")") + 2)
    // For "8410 (bash) S 8409 ...", statData begins at the state field "S", which is field 3.
    val starttime = statData.split(" ")(19) // 22 - 2 (pid, tcomm) - 1 (index 0 based)
    starttime.toLong
  }

  @throws[HttpResponseException]
  private def putJson[T](url: String, data: T): Unit = {
    sendJson("PUT", url, data)
  }

  @throws[HttpResponseException]
  private def postJson[T](url: String, data: T): Unit = {
    sendJson("POST", url, data)
  }

  @throws[HttpResponseException]
  private def sendJson[T](method: String, url: String, data: T): Unit = {
    val req: Request = WsfsHttpClient.getHttpClient.newRequest(url)
      .timeout(30, TimeUnit.SECONDS)
      .content(new StringContentProvider(JsonUtil.toJson(data)))
      .method(method)

    // Blocks until a reply arrives or the 30-second timeout expires.
    val resp: ContentResponse = req.send()
    val statusCode = resp.getStatus
    // Any status other than 200, including other 2xx codes, is an error, and the reply body goes
    // into the exception.
    if (statusCode != 200) {
      throw new HttpResponseException(statusCode, resp.getContentAsString )
    }
  }
}

object WsfsHttpClient extends Logging {
  private var httpClient: HttpClient = null

  def getHttpClient: HttpClient = {
    // The lock keeps concurrent first callers from each building and starting a separate client.
    this.synchronized {
      if (httpClient == null) {
        httpClient = newHttpClient()
      }
      httpClient
    }
  }

  private def newHttpClient() = {
    val client = new HttpClient()
    val pool = new QueuedThreadPool
    // Daemon threads let the JVM exit while the shared client is still running. The scheduler's
    // true flag does the same for its thread.
    pool.setDaemon(true)
    client.setExecutor(pool)
    client.setScheduler(new ScheduledExecutorScheduler(s"${classOf[HttpClient].getSimpleName}@$hashCode", true))
    client.start()
    client
  }
}

object JsonUtil {
  /**
   * One shared mapper. The Scala module lets it serialize Scala types.
   */
  val mapper = new ObjectMapper with ScalaObjectMapper
  mapper.registerModule(DefaultScalaModule)

  def toJson[T](obj: T) = {
    mapper.writeValueAsString(obj)
  }
}

/**
 * The case object's toString, for example "PythonWorker", is the origin string sent in the
 * request.
 */
sealed trait WsfsCommandOrigin
object WsfsCommandOrigin {
  case object Unknown extends WsfsCommandOrigin
  case object PythonDriver extends WsfsCommandOrigin
  case object PythonWorker extends WsfsCommandOrigin
  case object RDriver extends WsfsCommandOrigin
  case object RWorker extends WsfsCommandOrigin
  case object HadoopFilesystem extends WsfsCommandOrigin
  case object WebTerminal extends WsfsCommandOrigin
}

sealed trait FuseDaemon
object FuseDaemon {
  case object WSFS extends FuseDaemon
  case object DBFSFuse extends FuseDaemon
}
