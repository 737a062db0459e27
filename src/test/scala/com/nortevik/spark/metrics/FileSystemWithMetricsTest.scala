package com.nortevik.spark.metrics

import java.io.File
import java.net.URI
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, LocalFileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import org.apache.spark.{SparkConf, SparkContext, TaskContext}
import org.apache.spark.shims.ShimInputMetrics._

object FileSystemWithMetricsTest {
  /**
   * A new Configuration on each call, so that settings changed by one test, such as the corruption
   * keys, stay out of the others.
   */
  def metricsConf(): Configuration = {
    val conf = new Configuration()
    FileSystemWithMetrics.enableFileSystemMetrics(conf)
    conf
  }
}

class FileSystemWithMetricsTest {
  import FileSystemWithMetricsTest.metricsConf

  @TempDir var dir: File = _

  /** Reads the file byte by byte inside a task and gives the task's sampled bytes and time. */
  private def sampledRead(sampling: Boolean, file: String): (Long, Long) = {
    // Each call starts its own SparkContext, because the sampling key is read from the SparkConf.
    val sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("fs-metrics")
      .set(FileSystemWithMetrics.FILESYSTEM_METRICS_SAMPLING_KEY, sampling.toString))
    try {
      // One element in one partition gives exactly one task, so TaskContext.get() holds the
      // metrics that the reads added to.
      sc.parallelize(Seq(1), 1).map { _ =>
        val in = FileSystem.get(new URI("file:///"), metricsConf()).open(new Path(file))
        var n = 0
        // Each read() is a separate call. The 1000 one-byte reads are followed by one read that
        // returns -1 and counts no byte.
        while (in.read() >= 0) n += 1
        in.close()
        val metrics = TaskContext.get().taskMetrics().inputMetrics
        (metrics.sampledBytesRead, metrics.sampledTimeRead)
      }.collect().head
    } finally {
      sc.stop()
    }
  }

  @Test
  def readsInATaskAddSampledTimeAndBytesToItsInputMetrics(): Unit = {
    val file = new File(dir, "data.bin")
    Files.write(file.toPath, Array.fill[Byte](1000)(7))
    val (sampledBytes, sampledTime) = sampledRead(sampling = true, file.getPath)
    // With sampling on, only 10 of the 1000 one-byte reads, one in each hundred, are expected in
    // the sampled bytes.
    assertEquals(10L, sampledBytes)
    assertTrue(sampledTime > 0)
    // With sampling off, every byte read is counted, giving all 1000.
    assertEquals(1000L, sampledRead(sampling = false, file.getPath)._1)
  }

  @Test
  def wrappedLocalFileSystemHandsOperationsOn(): Unit = {
    val fs = FileSystem.get(new URI("file:///"), metricsConf())
    assertTrue(fs.isInstanceOf[LocalFileSystemWithMetrics])
    val wrapped = fs.asInstanceOf[LocalFileSystemWithMetrics].getWrappedFs()
    assertEquals(classOf[LocalFileSystem], wrapped.getClass)
    assertEquals("file", fs.getUri.getScheme)

    // A FileSystemWithMetrics built directly, with a plain Configuration, is expected to wrap
    // LocalFileSystem as well.
    val plain = new FileSystemWithMetrics()
    plain.initialize(new URI("file:///"), new Configuration())
    assertEquals(classOf[LocalFileSystem], plain.getWrappedFs().getClass)

    for (f <- Seq(fs, plain)) {
      // Each file system works in its own directory, named after its class, so the two passes
      // cannot collide.
      val base = new Path(new File(dir, f.getClass.getSimpleName).toURI)
      assertTrue(f.mkdirs(new Path(base, "sub")))
      val out = f.create(new Path(base, "a.txt"))
      out.write("hello".getBytes)
      out.close()
      assertEquals(5L, f.getFileStatus(new Path(base, "a.txt")).getLen)
      assertTrue(f.rename(new Path(base, "a.txt"), new Path(base, "sub/b.txt")))
      // LocalFileSystem is a checksum file system and writes .crc side files, so these are
      // filtered out.
      assertEquals(Seq("b.txt"), f.listStatus(new Path(base, "sub")).map(_.getPath.getName)
        .filterNot(_.endsWith(".crc")).toSeq)
      val in = f.open(new Path(base, "sub/b.txt"))
      assertEquals('h'.toInt, in.read())
      in.close()
      assertTrue(f.delete(new Path(base, "sub"), true))
      assertFalse(new File(dir, s"${f.getClass.getSimpleName}/sub").exists())
      f.setWorkingDirectory(base)
      assertEquals(base, f.getWorkingDirectory)
    }
    // The wrapper's working directory matches the wrapped file system's, which shows that
    // setWorkingDirectory is forwarded.
    assertEquals(fs.getWorkingDirectory, wrapped.getWorkingDirectory)
  }

  /**
   * Writes 4096 bytes with values 0 to 250 repeating, either in 100-byte blocks (the last one 96
   * bytes) or one byte per call. Then it reads the file back. For each differing byte it returns
   * three bytes: the index's low byte, the index's high byte, and the XOR of the two values. A
   * flip of bit 0 at index 1234 gives 0xD2, 0x04, 1.
   */
  private def written(conf: Configuration, name: String, blocks: Boolean): Array[Byte] = {
    val data = Array.tabulate[Byte](4096)(i => (i % 251).toByte)
    val path = new Path(new File(dir, name).toURI)
    val out = FileSystem.get(new URI("file:///"), conf).create(path)
    if (blocks) data.grouped(100).foreach(out.write) else data.foreach(b => out.write(b))
    out.close()
    val read = Files.readAllBytes(new File(dir, name).toPath)
    assertEquals(data.length, read.length)
    data.indices.filter(i => data(i) != read(i)).map(i => (i, data(i) ^ read(i))).toArray
      .flatMap { case (i, flip) => Array(i.toByte, (i >> 8).toByte, flip.toByte) }
  }

  @Test
  def corruptionInjectionFlipsOneLowBitOfParquetFilesInTheRange(): Unit = {
    val conf = metricsConf()
    conf.setBoolean(FileSystemWithMetrics.FILESYSTEM_CORRUPTION_KEY, true)
    // Probability 1.0 means every eligible file is corrupted. The range of offset 1000 and size
    // 500 covers indices 1000 to 1499.
    conf.setDouble(FileSystemWithMetrics.FILESYSTEM_CORRUPTION_PROBABILITY_KEY, 1.0)
    conf.setLong(FileSystemWithMetrics.FILESYSTEM_CORRUPTION_RANGE_OFFSET_KEY, 1000)
    conf.setLong(FileSystemWithMetrics.FILESYSTEM_CORRUPTION_RANGE_SIZE_KEY, 500)
    for ((name, blocks) <- Seq("bytes.parquet" -> false, "blocks.parquet" -> true)) {
      val diff = written(conf, name, blocks)
      assertEquals(3, diff.length, name)
      val index = (diff(0) & 0xff) | ((diff(1) & 0xff) << 8)
      assertTrue(index >= 1000 && index < 1500, s"$name corrupted at $index")
      // An XOR of 1 means only the lowest bit changed.
      assertEquals(1, diff(2))
    }
    // A name not ending in .parquet gets no corruption.
    assertEquals(0, written(conf, "other.csv", blocks = true).length)
    // An offset past the end of the file, even beyond 2^32, changes no byte.
    conf.setLong(FileSystemWithMetrics.FILESYSTEM_CORRUPTION_RANGE_OFFSET_KEY, (1L << 32) + 100)
    assertEquals(0, written(conf, "far.parquet", blocks = true).length)
    // With injection turned off, the same settings change nothing.
    conf.setBoolean(FileSystemWithMetrics.FILESYSTEM_CORRUPTION_KEY, false)
    assertEquals(0, written(conf, "off.parquet", blocks = true).length)
  }

  @Test
  def samplersAndCloudStorageMetricsCount(): Unit = {
    // The arguments are by-name, so fail would throw only if the sampler evaluated the branch it
    // must skip.
    assertEquals("i", new SamplerAlways().sample("i", fail[String]()))
    assertEquals("p", new SamplerNever().sample(fail[String](), "p"))
    val period = new SamplerWithPeriod(3)
    // With period 3, calls 0 and 3 take the instrumented branch, giving i, p, p, i, p.
    assertEquals(Seq("i", "p", "p", "i", "p"), (1 to 5).map(_ => period.sample("i", "p")))
    val cloud = new CloudStorageMetrics
    cloud.incRequestBytesCount(5)
    cloud.incRequestBytesCount(7)
    // Counts add up across calls: 5 + 7 = 12.
    assertEquals(12L, cloud.requestBytesCount.value)
  }
}
