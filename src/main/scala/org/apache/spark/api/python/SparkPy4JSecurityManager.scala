/*
 * Holds one shared Py4J whitelisting security manager, created once when the object initializes.
 */
package org.apache.spark.api.python

import org.apache.spark.SparkConf
import py4j.security.WhitelistingPy4JSecurityManager

object SparkPy4JSecurityManager {

  val manager: WhitelistingPy4JSecurityManager = new WhitelistingPy4JSecurityManager()

  def initPy4jConfRedaction(conf: SparkConf): Unit =
    throw new UnsupportedOperationException()
}
