package org.apache.spark.prefetch

import org.apache.spark.annotation.Unstable
import org.apache.spark.rdd.RDD
import org.apache.spark.util.SerializableBuffer

/** A generic trait for file metadata. */
trait FileMetadata {

  /** The identifier for the version of a file (e.g. ETag for S3 files), or null if there is
   * none. */
  def getETag(): String = null
}

/** File information which is used to prefetch file metadata of an RDD's partitions. */
case class RddFileMetadataPrefetchInfo(
  rddId: Int,
  partitionToFilesMap: Map[Int, Seq[String]],
  metadataReadFunction: Option[String => FileMetadata])

/** Same as [[RddFileMetadataPrefetchInfo]] but with a serialized metadata read function. */
case class SerializableRddFileMetadataPrefetchInfo(
  rddId: Int,
  files: Seq[String],
  serializableFileMetadataReadFunction: SerializableBuffer)

/** A trait which enables RDDs to provide files whose metadata can be prefetched. */
@Unstable
trait FileSource { this: RDD[_] =>

  /** Returns file paths which should be used to prefetch metadata. This maps partition id to a
   * sequence of file paths. */
  def getFiles: Map[Int, Seq[String]]

  /** Returns a function which reads metadata of a file at given path. */
  def getFileMetadataReadFunction: Option[String => FileMetadata]
}
