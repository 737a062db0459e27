/*
 * Defines a singleton task location whose host is the literal "*".
 */
package org.apache.spark.scheduler

private[spark] case object WildcardLocation extends TaskLocation {
  override val host = "*"

  /**
   * Prints only the host, so this location shows up as "*".
   */
  override def toString: String = host
}
