package com.nortevik.spark.util

import scala.util.Try

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

object DbfsReflectionUtils {
  /**
   * The class name of the file system at the root of the path's file system: wrappers that
   * expose `getWrappedFs` are followed down to the file system that they wrap.
   */
  def getRootFileSystemName(path: Path, hadoopConf: Configuration): String = {
    def wrappedBy(fs: AnyRef): Option[AnyRef] =
      Try(fs.getClass.getMethod("getWrappedFs")).toOption.flatMap(m => Option(m.invoke(fs)))

    var fs: AnyRef = path.getFileSystem(hadoopConf)
    var wrapped = wrappedBy(fs)
    while (wrapped.isDefined) {
      fs = wrapped.get
      wrapped = wrappedBy(fs)
    }
    fs.getClass.getName
  }
}
