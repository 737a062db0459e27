package org.apache.spark.prefetch

import java.util.concurrent.ConcurrentHashMap

/** A [[FileMetadataStore]] that keeps the metadata of each path in memory. */
class InMemoryFileMetadataStore extends FileMetadataStore {
  private val metadataByPath = new ConcurrentHashMap[String, FileMetadata]

  override def getMetadata(filePath: String): Option[FileMetadata] =
    Option(metadataByPath.get(filePath))

  override def updateMetadata(filePath: String, metadata: FileMetadata): Unit =
    metadataByPath.put(filePath, metadata)

  override def clear(): Unit = metadataByPath.clear()
}
