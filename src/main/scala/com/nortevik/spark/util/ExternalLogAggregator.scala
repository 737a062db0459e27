package com.nortevik.spark.util

import java.io.{BufferedInputStream, File, FileInputStream, FileNotFoundException}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, NoSuchFileException, Paths}
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import scala.util.{Failure, Success, Try}

import org.apache.spark.internal.Logging

/**
 * Tails external log file and hands the incremental portion of the file to a callback.
 *
 * [[maxLineLength]] is helpful in limiting memory pressure if the logger happens to write very
 * long lines (for example a spark task writing user data or exception). However, if the logger
 * were to write random bytes (no newline char) for an extended duration, it could cause oom.
 * This is how it works;
 * +  [[logFile]] is periodically polled using the [[logFetchRetryWait]]. If the file has grown,
 * we open [[logFile]] as a [[BufferedInputStream]] and seek to the [[offSet]].
 * [[offSet]] is the total bytes read from the underlying [[logFile]].
 * + [[readLine]] will try to read [[maxLineLength]] into [[lineBuffer]] until it encounters `\n`.
 * Before we move on to the next line, the following actions are performed
 *   - Callback [[logConsumeFn]] is called with the line just read
 *   - [[offSet]] is updated to reflect total bytes consumed.
 *   - We then write the updated [[offSet]] to the [[numBytesConsumedBookmarkPath]]
 *
 * The [[offSet]] book-keeping allows us to recover from driver-restarts. There's a chance
 * that the bookmark information is stale in the event the underlying [[logFile]] is deleted, and
 * subsequently recreated with the same name. In this situation, we compare the [[fileKey]] of the
 * [[logFile]] against the [[openedLogFileKey]], if they do not match, we reset the book-keeping
 * to read from byte offset 0.
 *
 * @param logPath: path where external log resides (driver's local file system) that needs to
 *                 be tailed.
 * @param numBytesConsumedBookmarkPath: A bookmark representing the total bytes of the external log
 *                                    that has been handed to [[logConsumeFn]].
 *                                    If it becomes necessary to restart the logger, passing in an
 *                                    appropriate value for [[numBytesConsumedBookmarkPath]] ensures
 *                                    we don't re-read content of the log that has already been
 *                                    consumed.
 * @param logFetchRetryWait: time to wait before attempts to check for more data on [[logPath]]
 * @param maxLineLength: maximum length (in bytes) allowed for each log line. Longer lines are
 *                     truncated.
 * @param logConsumeFn: callback fn that will be called with each new line
 */
private class ExternalLogAggregator(
    logPath: String,
    numBytesConsumedBookmarkPath: String,
    logFetchRetryWait: Duration,
    maxLineLength: Int,
    logConsumeFn: (String) => Unit) extends Logging with Runnable {

  private val logFile = new File(logPath)

  /**
   * [[offSet]] is total bytes read from [[logPath]] so far.
   * It is inclusive of new lines. For example, if we read 2 lines
   * "foo\n", "bar\n" from logFile, offSet = 8 (4 bytes per line)
   * It is important to track this so we can resume (Eg: after driver bounce)
   * from where we left off
   */
  private var offSet: Long = Try(loadBookmarkedOffSet()) match {
    case Success(value) => value
    // Any failure, including a bookmark that does not parse as a Long, restarts from byte 0 and
    // re-delivers the whole file.
    case Failure(ex) => {
      logError(s"loadBookmarkedOffSet failed. setting offSet to 0", ex)
      0L // 0 means read entire file from the beginning
    }
  }

  /**
   *  [[inpStream]] is setup to read [[maxLineLength]] bytes
   *  into [[lineBuffer]] from current offset. We manually track offSet
   *  since we're potentially seeking to skip already consumed bytes with
   *  a newly opened file input stream.
   */
  private var inpStream: BufferedInputStream = null

  /**
   * If the underlying [[logFile]] is deleted, and created again,
   * then the log aggregator might pick up stale offSet information
   * rendering itself in a bind to make further progress (unless a
   * sufficient number of bytes are written to logFile
   * to satisfy offSet == fileSize condition).
   * To safeguard against this situation, we will track the file key of the opened
   * [[logFile]].
   */
  private var openedLogFileKey: Object = null

  // Hold the line temporarily in this buffer
  private val lineBuffer: Array[Byte] = new Array[Byte](maxLineLength)

  // Creates the bookmark's directory up front, since Files.write in updateOffSetAndSetBookmark
  // does not create missing parent directories.
  Paths.get(numBytesConsumedBookmarkPath).toAbsolutePath().getParent().toFile().mkdirs()

  case class ReadLineResult(
    val line: String,
    // provides the starting offSet for the next line
    val nextStartOffset: Long)

  /**
   * Never exits. Call this method from a new thread.
   */
  override def run(): Unit = {
    var lastLogFetchFailed: Boolean = false
    var fileSizePrev: Long = 0
    while (true) {
      // Reads only when the length differs from the length seen before the last attempt; after a
      // failure it sleeps once, then waits for a length change.
      if (lastLogFetchFailed
        || !logFile.exists() || logFile.length() == fileSizePrev) {
        Thread.sleep(logFetchRetryWait.toMillis)
        lastLogFetchFailed = false
      } else {
        // Captured before reading, so bytes appended during consumeNewLines make the next length
        // differ and trigger another pass.
        fileSizePrev = logFile.length()
        Try(consumeNewLines) match {
          case Failure(ex) => {
            logError(s"Failure in processFileChangeEvent.", ex)
            lastLogFetchFailed = true
          }
          case Success(value) => lastLogFetchFailed = false
        }
      }
    }
  }

  /**
   * Reads the line from [[inpStream]] into [[lineBuffer]] until
   * byte representation for newLine '\n' is encountered.
   * @param startOffSet: byte offset from the beginning of [[logFile]].
   *                 This is used to compute [[ReadLineResult.nextStartOffset]].
   *                 This is expected to be in sync with the `current` offset pointed to by the
   *                 [[inpStream]].
   * @return The line read and the start offset for next line
   */
  def readLine(
    startOffSet: Long): Option[ReadLineResult] = {

    // init step
    val newLine: Byte = 0x0A
    val nullByte: Byte = 0x00
    // read() returns -1 at end of stream; it is kept as an Int so a 0xFF data byte differs.
    val eofByte: Int = -1
    var numBytesRead = 0L
    var byteRead: Int = nullByte
    var lineLength = 0

    // Marks the line start so a line without a trailing newline can be reset and re-read whole
    // once more bytes arrive.
    inpStream.mark(maxLineLength)

    byteRead = inpStream.read()
    while(byteRead != newLine) {
      // end of stream reached.
      if (byteRead == eofByte) {
        inpStream.reset() // let future calls try again
        return None // end of file reached
      }
      // truncate long lines
      if (lineLength < maxLineLength) {
        // only write to the buffer when there's enough space
        lineBuffer(lineLength) = byteRead.toByte
        // Bytes past maxLineLength are still counted in numBytesRead but are not stored in
        // lineBuffer.
        lineLength += 1
      }
      numBytesRead += 1 // record the fact that we read 1 more byte from input stream
      byteRead = inpStream.read()
    }

    // expire the mark (and potentially free the memory held by the
    //`BufferedInputStream` to buffer the data between mark and reset)
    inpStream.mark(-1)

    // Example: "foo\n" read from startOffSet 8 gives numBytesRead 4 and nextStartOffset 12.
    numBytesRead += 1 // make sure to include the new line character in num bytes read

    // At this point, we have encountered the `newLine` character.
    var retLine = new String(lineBuffer, 0, lineLength, StandardCharsets.UTF_8)
    // Excludes the newline. Example: maxLineLength 4 and "abcdef\n" give lineLength 4 and
    // numBytesRead 7; 6 > 4, so "abcd" plus the marker is returned.
    if (numBytesRead - 1 > lineLength) {
      // we truncated the long line. Indicate that fact in the ret value
      retLine = retLine + "...LONG LINE TRUNCATED..."
    }
    Option(ReadLineResult(
      retLine,
      startOffSet + numBytesRead /* next start offset */))
  }

  /**
   * If there are more lines to be consumed in [[logPath]] hand them over
   * to the [[logConsumeFn]] one at a time.
   */
  private[spark] def consumeNewLines() {
    val t = Try {
      ensureInputStreamExists()
      if (inpStream != null) {
        var nextStartOffset = offSet
        var lastLine = readLine(nextStartOffset)
        while (lastLine.isDefined) {
          logConsumeFn(lastLine.get.line)
          nextStartOffset = lastLine.get.nextStartOffset
          // The bookmark is written after the callback returns, so a restart re-delivers at most
          // the line whose callback finished before the write.
          updateOffSetAndSetBookmark(nextStartOffset)
          lastLine = readLine(nextStartOffset)
        }
      }
    }
    t match {
      case Failure(ex) => {
        // close the input stream in case of any errors
        unsetInputStream()
        throw ex
      }
      case Success(value) => {}
    }
  }

  private def lookupLogFile(): BasicFileAttributes = {
    val path = Paths.get(logFile.getPath())
    try {
      Files.readAttributes[BasicFileAttributes](
        path,
        classOf[BasicFileAttributes])
    } catch {
      case ex: FileNotFoundException => null
      case ex: NoSuchFileException => null
    }
  }

  private def unsetInputStream(): Unit = {
    if (inpStream != null) {
      try {
        inpStream.close()
      } catch {
        case ex: Exception => {
          logError(s"Unable to close fuse log", ex)
        }
      }
      inpStream = null
    }
  }

  private def ensureInputStreamExists(): Unit = {
    // First check if logFile changed underneath us. If so, reset the `offSet`
    // field to read from the start of the file.
    val logFileInode = lookupLogFile()
    // The null check must come first because the later conditions dereference logFileInode.
    // openedLogFileKey is null until the first open, or when fileKey() returns null; then only
    // deletion and truncation are detected.
    if (
      logFileInode == null // file deleted. book-keeping is now stale
      || (openedLogFileKey != null
        && !logFileInode.fileKey().equals(openedLogFileKey)) // file recreated. book-keeping is stale
      || (logFileInode.size() < offSet) // truncated.
    ) {
      // Resetting to 0 also rewrites the bookmark, so a restart after deletion does not resume at
      // the stale offset.
      unsetInputStream()
      // reset book-keeping and return early if the logFile does not exist.
      updateOffSetAndSetBookmark(0L /* start from the beginning of the file */)
      if (logFileInode == null) {
        return // give up waiting on logFile to be recreated.
      }
    }

    // If there is a new logFile that's ready to be consumed, open the inputStream.
    if (inpStream == null) {
      try {
        inpStream = new BufferedInputStream(new FileInputStream(logFile))
        openedLogFileKey = logFileInode.fileKey()
        // Positions the new stream at the bookmarked offSet so readLine's startOffSet matches the
        // stream position.
        inpStream.skip(offSet)
      } catch {
        // The file vanished between lookup and open; inpStream stays null, so consumeNewLines
        // reads nothing this pass.
        case ex: FileNotFoundException => updateOffSetAndSetBookmark(0L)
        case ex: NoSuchFileException => updateOffSetAndSetBookmark(0L)
      }
    } // else we continue reading from existing inpStream
  }

  private def updateOffSetAndSetBookmark(newOffSet: Long): Unit = {
    offSet = newOffSet
    // Default options create or truncate the file, so it holds only the decimal offset that
    // loadBookmarkedOffSet parses.
    Files.write(
      Paths.get(numBytesConsumedBookmarkPath),
      offSet.toString().getBytes(StandardCharsets.UTF_8))
  }

  private def loadBookmarkedOffSet(): Long = {
    val path = Paths.get(numBytesConsumedBookmarkPath)
    if (path.toFile().exists()) {
      new String(
        Files.readAllBytes(path),
        StandardCharsets.UTF_8).toLong
    } else {
      0L
    }
  }
}
