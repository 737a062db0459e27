// Stand-in for the local FUSE daemons' HTTP API (the workspace file system daemon and the DBFS
// FUSE daemon), which are outside programs. It takes PUT on the token paths, keeps what it got,
// and answers 200 or the status it is told to. Test and example classpath only.
package com.nortevik.stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

import scala.collection.mutable.ArrayBuffer

import com.sun.net.httpserver.{HttpExchange, HttpServer}

class FuseDaemonStub(port: Int) {
  /** (method, path, body) of every request received, in order. */
  val received = ArrayBuffer[(String, String, String)]()

  @volatile var status: Int = 200

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", (exchange: HttpExchange) => {
    val body = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
    val path = exchange.getRequestURI.getPath
    received.synchronized(received += ((exchange.getRequestMethod, path, body)))
    val known = path.matches("/(api|dbfs-fuse-api)/1/pid/\\d+")
    val answer = if (exchange.getRequestMethod != "PUT" || !known) 404 else status
    exchange.sendResponseHeaders(answer, -1)
    exchange.close()
  })
  server.start()

  def boundPort: Int = server.getAddress.getPort

  def stop(): Unit = server.stop(0)
}
