package org.apache.spark.prefetch

import org.apache.spark.annotation.Unstable

/** A store for file metadata. */
@Unstable
trait FileMetadataStore {

  /** Read file metadata from this store. */
  def getMetadata(filePath: String): Option[FileMetadata]

  /** Put/update file metadata in this store. */
  def updateMetadata(filePath: String, metadata: FileMetadata): Unit

  /** Remove all metadata from this store. */
  def clear(): Unit
}

object FileMetadataStore {

  /**
   * Volatile so a thread that skips the lock still sees a fully built store; null means none has
   * been created yet.
   */
  @volatile private var inMemoryStoreInstance: FileMetadataStore = _

  /**
   * None means no compatible store has been set.
   */
  @volatile private var metadataPrefetchCompatibleStoreInstance: Option[FileMetadataStore] = None

  /** Returns the singleton [[InMemoryFileMetadataStore]] instance, creating it if needed. */
  def getOrCreateInMemoryStore(): FileMetadataStore = {
    // Double-checked locking.
    if (inMemoryStoreInstance == null) {
      synchronized {
        // Checked again under the lock so two threads that both saw null create only one store.
        if (inMemoryStoreInstance == null) {
          inMemoryStoreInstance = new InMemoryFileMetadataStore()
        }
      }
    }
    inMemoryStoreInstance
  }

  /** Sets a (mock) [[FileMetadataStore]] instance. */
  def setInMemoryStoreForTesting(fileMetadataStore: FileMetadataStore): Unit = {
    // Replaces the store for every caller without taking the lock.
    inMemoryStoreInstance = fileMetadataStore
  }

  /** Returns the current metadata prefetch compatible [[FileMetadataStore]] instance. */
  def getMetadataPrefetchCompatibleStore: Option[FileMetadataStore] = {
    metadataPrefetchCompatibleStoreInstance
  }

  /** Sets the metadata prefetch compatible [[FileMetadataStore]] instance. */
  def setMetadataPrefetchCompatibleStore(fileMetadataStore: Option[FileMetadataStore]): Unit = {
    metadataPrefetchCompatibleStoreInstance = fileMetadataStore
  }
}
