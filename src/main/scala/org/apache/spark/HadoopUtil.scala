package org.apache.spark

import org.apache.hadoop.conf.Configuration

object HadoopUtil {

  def createAndGetHadoopConfiguration(): Configuration = {
    val conf = new Configuration()
    val bindAddress = "file:///"
    conf.set("fs.defaultFS", bindAddress)
    // Also set the deprecated key so either lookup resolves to local files.
    conf.set("fs.default.name", bindAddress)
    conf
  }

}
