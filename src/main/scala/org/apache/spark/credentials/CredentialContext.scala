package org.apache.spark.credentials

import java.util.concurrent.ConcurrentHashMap

/** Credentials of this process, by key (such as a path). */
object CredentialContext {
  private val credentials = new ConcurrentHashMap[String, String]

  def getCredential(key: String): Option[String] = Option(credentials.get(key))

  def putCredential(key: String, value: String): Unit = credentials.put(key, value)
}
