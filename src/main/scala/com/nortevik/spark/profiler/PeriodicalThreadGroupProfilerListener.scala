/*
 * Turns periodic async-profiler results into per-timestamp shares of samples by thread group, kept
 * apart for driver and non-driver profiles. onStart must run before any result arrives, because it
 * creates the map that onProfileResult appends to and getDistribution reads.
 */
package com.nortevik.spark.profiler

import java.io.ByteArrayInputStream

import scala.collection.mutable

class PeriodicalThreadGroupProfilerListener()
  extends PeriodicalAsyncProfilerListener {
  var data: mutable.HashMap[Long, mutable.ArrayBuffer[DistributionDetail]] = null

  override def onProfileResult(timeMillis: Long, profileFilePath: String,
                               bytes: Array[Byte]): Unit = {
    val (header, profile, _) =
      AsyncProfilerReader.parseSummaryFormat(new ByteArrayInputStream(bytes))
    // Profiles with the same timestamp share one buffer; a path containing "driver" marks a driver
    // profile.
    data.getOrElseUpdate(timeMillis, new mutable.ArrayBuffer[DistributionDetail]())
      .append(DistributionDetail(timeMillis - startTime, profileFilePath, header.totalSamples,
        profile.groupBy(_.threadGroupName).mapValues(_.map(_.samples).sum),
        profileFilePath.contains("driver")))
  }

  def threadGroupsSeen(dists: Iterable[DistributionDetail]): Set[String] =
    // reduce throws on an empty iterable.
    dists.map(_.groups.keySet).reduce(_ ++ _)

  override def onStart(startTimeMillis: Long): Unit = {
    super.onStart(startTimeMillis)
    data = new mutable.HashMap[Long, mutable.ArrayBuffer[DistributionDetail]]()
  }

  def getDistribution(driver: Boolean): Map[Long, Map[String, Double]] = {
    val threadGroups = data.values.flatten.filter(_.isDriver == driver)
      .flatMap(_.groups.keySet).toSet
    data.mapValues { x =>
      val filtered = x.filter(_.isDriver == driver)
      val totalSamples = filtered.map(_.totalSamples).sum
      threadGroups.map { group =>
        // A group missing from a profile counts as 0, so counts 30 and 10 over totals 100 and 100
        // give 0.2; a timestamp with no matching profiles divides by zero and yields NaN.
        group -> filtered.map(_.groups.getOrElse(group, 0)).sum.toDouble / totalSamples
      }.toMap
    }.toMap
  }

  case class DistributionDetail(timestampMs: Long, profileName: String, totalSamples: Int,
    groups: Map[String, Int], isDriver: Boolean)
}
