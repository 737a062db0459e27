/*
 * Builds a fresh Hadoop Configuration whose default filesystem is the local file system.
 */
package org.apache.spark

import org.apache.hadoop.conf.Configuration

object HadoopUtil {

  def createAndGetHadoopConfiguration(): Configuration = {
    val conf = new Configuration()
    val defaultFsUri = "file:///"
    conf.set("fs.defaultFS", defaultFsUri)
    // Setting both the current key and its older name means either lookup resolves to the local
    // filesystem.
    conf.set("fs.default.name", defaultFsUri)
    conf
  }

}
