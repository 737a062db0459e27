/*
 * Checks AsyncFileMetadataDownloader with one worker thread. A started download stores its
 * metadata in the in-memory FileMetadataStore through the callback, and starting a path that is
 * already stored does not download it again. getFileMetadata waits up to its timeout and cancels a
 * download that has not started. Removal, cancellation and clearing the store make metadata
 * unavailable. A latch holds the worker on /slow, and the count of download calls shows which
 * downloads ran.
 */
package org.apache.spark.prefetch

import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Case class equality lets assertEquals compare metadata by tag.
 */
case class Etag(tag: String) extends FileMetadata {
  override def getETag(): String = tag
}

class AsyncFileMetadataDownloaderTest {

  @Test
  def downloadsStoreMetadataOnceAndGetWaitsOrCancels(): Unit = {
    // getOrCreateInMemoryStore returns one shared store, so the test clears it at the end.
    val store = FileMetadataStore.getOrCreateInMemoryStore()
    assertSame(store, FileMetadataStore.getOrCreateInMemoryStore())
    val downloader = new AsyncFileMetadataDownloader(1)
    val calls = new AtomicInteger()
    val release = new CountDownLatch(1)
    val download: String => FileMetadata = { path =>
      calls.incrementAndGet()
      if (path == "/slow") release.await(10, TimeUnit.SECONDS)
      if (path == "/broken") throw new IllegalStateException("no such file")
      Etag("etag-of-" + path)
    }
    val callback: (String, FileMetadata) => Unit = store.updateMetadata

    // A get before the download starts would cancel it, so the test waits for the callback.
    def downloaded(path: String): Unit = while (calls.get == 0 || store.getMetadata(path).isEmpty) {
      Thread.sleep(10)
    }
    downloader.initiateFileMetadataDownload("/a", download, callback)
    downloaded("/a")
    assertEquals(Some(Etag("etag-of-/a")), downloader.getFileMetadata("/a", 5000))
    downloader.initiateFileMetadataDownload("/a", download, callback)
    // The second start for /a is not downloaded again, leaving one call in all.
    assertEquals(1, calls.get)

    downloader.initiateFileMetadataDownload("/broken", download, callback)
    while (calls.get < 2) Thread.sleep(10)
    // A download that throws leaves no metadata, the same as a path never requested.
    assertEquals(None, downloader.getFileMetadata("/broken", 5000))
    assertEquals(None, downloader.getFileMetadata("/unknown", 5000))

    // The single thread is busy with /slow, so /queued has not started: get cancels it.
    downloader.initiateFileMetadataDownload("/slow", download, callback)
    while (calls.get < 3) Thread.sleep(10)
    downloader.initiateFileMetadataDownload("/queued", download, callback)
    // Waiting only 50 ms on the running /slow gives None without stopping it, and the later get
    // returns its result.
    assertEquals(None, downloader.getFileMetadata("/slow", 50))
    assertEquals(None, downloader.getFileMetadata("/queued", 5000))
    release.countDown()
    assertEquals(Some(Etag("etag-of-/slow")), downloader.getFileMetadata("/slow", 5000))
    // Three calls: /a, /broken and /slow. The cancelled /queued never ran.
    assertEquals(3, calls.get)

    downloader.removeDownloadedFileMetadata("/a")
    assertEquals(None, downloader.getFileMetadata("/a", 10))
    store.clear()
    // Once the store is cleared, starting /a again downloads it, making the fourth call.
    downloader.initiateFileMetadataDownload("/a", download, callback)
    downloaded("/a")
    assertEquals(Some(Etag("etag-of-/a")), downloader.getFileMetadata("/a", 5000))
    downloader.cancelDownload("/a")
    assertEquals(None, downloader.getFileMetadata("/a", 10))
    assertTrue(downloader.areAllDownloadsDoneForTesting)
    assertEquals(4, calls.get)
    downloader.stop()
    store.clear()
    assertEquals(None, store.getMetadata("/slow"))
  }
}
