package org.apache.spark.prefetch

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{Callable, ConcurrentHashMap, Executors, Future, TimeUnit}
import java.util.function.{Consumer, Function}
import javax.annotation.concurrent.ThreadSafe

import scala.util.control.NonFatal

import org.apache.spark.internal.Logging
import org.apache.spark.util.ThreadUtils

/**
 * Class to download file metadata asynchronously using a thread pool.
 */
@ThreadSafe
class AsyncFileMetadataDownloader(private[prefetch] val downloadParallelism: Int) extends Logging {

  // Map to store submitted file metadata download tasks.
  private val submittedMap = new ConcurrentHashMap[String, FutureWrapper]

  // Thread pool to download file metadata asynchronously.
  private val threadPool = Executors.newFixedThreadPool(downloadParallelism,
    ThreadUtils.namedThreadFactory("async-file-metadata-downloader"))

  logInfo(s"Started with download parallelism: $downloadParallelism")

  /**
   * Initiates downloading of file metadata for the given file in background using the given
   * download function. It puts the download task in a queue, from where it is picked up
   * by threads in the thread pool. The method won't block for download to start or finish.
   * After initiating the download, the caller can call the getFileMetadata method to get
   * the downloaded metadata, if it has finished or wait for the download to finish.
   * <p>
   * Note - The method won't initiate download of the file metadata in following cases.
   * - The file metadata has already been downloaded and not removed yet.
   * - Downloading of the file metadata has already been initiated but not removed yet.
   *
   * @param filePath             - Path of file to be downloaded.
   * @param downloadFunction     - Function to be used for downloading metadata.
   * @param postDownloadCallback - Callback function to be called post download.
   */
  def initiateFileMetadataDownload(filePath: String,
                                   downloadFunction: String => FileMetadata,
                                   postDownloadCallback: (String, FileMetadata) => Unit):
  Unit = {

    // If downloading of file metadata hasn't been initiated yet, create a task for it
    // and then submit it for execution.
    submittedMap.computeIfAbsent(filePath, new Function[String, FutureWrapper] {
      override def apply(filePath: String): FutureWrapper = {
        // AtomicBoolean to track whether downloading has started or not.
        val hasDownloadStarted = new AtomicBoolean(false)
        // computeIfAbsent runs this function at most once per absent key, so concurrent callers
        // for one path submit one task; other callers for that key wait until it returns.
        val future = threadPool.submit(new Callable[FileMetadata] {
          override def call(): FileMetadata = {
            // Set before the download so get can tell a queued task from a running one.
            hasDownloadStarted.set(true)
            val downloadedFileMetadata = downloadFileMetadata(filePath, downloadFunction)
            // The callback runs on the pool thread before the future completes, so readers wait
            // for it too. If it throws, get returns None.
            postDownloadCallback(filePath, downloadedFileMetadata)
            downloadedFileMetadata
          }
        })
        logDebug(s"Submitted task to fetch metadata for file: $filePath")
        FutureWrapper(future, hasDownloadStarted, filePath)
      }
    })
  }

  /**
   * Returns the downloaded file metadata for the given file. If downloading of file
   * metadata has been initiated earlier then it waits for download to finish.
   *
   * @param filePath      - Path of file for which metadata is to be returned.
   * @param timeoutMillis - Timeout for the call in milliseconds.
   * @return Some(FileMetadata) if metadata for the given file exists and download, if initiated,
   *         finishes within the timeout. Otherwise, None.
   */
  def getFileMetadata(filePath: String, timeoutMillis: Long): Option[FileMetadata] = {
    // An unknown path returns None at once, without waiting.
    Option(submittedMap.get(filePath)).flatMap(_.get(timeoutMillis))
  }

  /**
   * Cancels the download of file metadata for the given file, if it has been initiated.
   *
   * @param filePath - Path of file for which download is to be cancelled.
   */
  def cancelDownload(filePath: String): Unit = {
    // The entry is removed first, so a later initiate call for this path submits a new task.
    Option(submittedMap.remove(filePath)).foreach(_.cancel(true))
  }

  /**
   * Removes the downloaded file metadata for the given file.
   *
   * @param filePath - Path of file for which downloaded metadata is to be removed.
   */
  def removeDownloadedFileMetadata(filePath: String): Unit = {
    // Does not cancel: a running task continues and its callback still runs.
    submittedMap.remove(filePath)
  }

  private def downloadFileMetadata(file: String,
                                   downloadFunction: String => FileMetadata): FileMetadata = {
    val startTime = System.nanoTime
    val fileMetadata = downloadFunction(file)
    val endTime = System.nanoTime
    logDebug(s"Downloaded metadata for file: $file," +
      s"elapsed time: ${(endTime - startTime) / 1000} micros")
    fileMetadata
  }

  /**
   * Must be called before discarding the downloader instance.
   */
  def stop(): Unit = {
    logInfo("Stopping")
    // Interrupts running downloads and drops queued ones before the entries are discarded.
    threadPool.shutdownNow()
    submittedMap.clear()
  }

  /**
   * Whether downloading for all submitted tasks has finished. To be used for testing only.
   *
   * @return whether downloading for all submitted tasks has finished
   */
  private[prefetch] def areAllDownloadsDoneForTesting: Boolean = {
    var areAllDownloadsDone = true
    // A parallelism threshold of Long.MaxValue runs sequentially on this thread, so the var is
    // updated without races.
    submittedMap.forEachValue(Long.MaxValue, new Consumer[FutureWrapper] {
      override def accept(future: FutureWrapper): Unit = {
        areAllDownloadsDone = areAllDownloadsDone && future.isDone
      }
    })
    areAllDownloadsDone
  }

  case class FutureWrapper(future: Future[FileMetadata],
                           hasDownloadStarted: AtomicBoolean,
                           file: String) {

    /**
     * Returns file metadata. It will block for download to finish
     * if download has started but not finished.
     */
    def get(timeoutMillis: Long): Option[FileMetadata] = {
      var ret: Option[FileMetadata] = None

      // A cancelled entry stays in the map, so this path keeps returning None and is not
      // resubmitted until it is removed.
      if (!hasDownloadStarted.get) {
        // Downloading hasn't started yet. Cancel the task and return None.
        future.cancel(true)
      }

      if (!future.isCancelled) {
        // Either downloading is in progress or finished. Wait for result.
        ret = getResultFromFuture(future, file, timeoutMillis)
      }

      ret
    }

    private def getResultFromFuture(future: Future[FileMetadata], file: String,
                                    timeoutMillis: Long): Option[FileMetadata] = {
      try {
        // A null result from the download function becomes None.
        Option(future.get(timeoutMillis, TimeUnit.MILLISECONDS))
      } catch {
        case _: java.util.concurrent.CancellationException => None
        case _: InterruptedException =>
          Thread.currentThread().interrupt()
          None
        // A timeout leaves the task running, so a later call may still get its result.
        case _: java.util.concurrent.TimeoutException => None
        case ee: java.util.concurrent.ExecutionException =>
          logWarning(s"Got execution exception while reading metadata for file: $file", ee)
          None
        case NonFatal(t) =>
          logWarning(s"Got non fatal exception while reading metadata for file: $file", t)
          None
      }
    }

    /**
     * Tries to cancel the download task.
     *
     * @param mayInterruptIfRunning whether a running download may be interrupted
     * @return whether the downloading could be cancelled or not
     */
    def cancel(mayInterruptIfRunning: Boolean): Boolean = {
      future.cancel(mayInterruptIfRunning)
    }

    /**
     * Whether download has finished or not.
     */
    def isDone: Boolean = future.isDone
  }
}
