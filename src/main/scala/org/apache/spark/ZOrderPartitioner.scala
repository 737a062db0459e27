package org.apache.spark

import java.io._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag
import scala.util.hashing.byteswap32
import scala.collection.mutable.ArraySeq

import org.apache.spark.internal.Logging
import org.apache.spark.rdd.{PartitionPruningRDD, RDD}
import org.apache.spark.serializer.JavaSerializer
import org.apache.spark.util.{CollectionsUtils, Utils}
import org.apache.spark.util.random.SamplingUtils

import scala.util.Random

class ZOrderPartitioner[K, V](
  requiredNumPartitions: Int,
  rdd: RDD[_ <: Product2[K, V]],
  val samplePointsPerPartitionHint: Int = 20)(
  implicit var orderingSeq: Seq[Ordering[K]], ct: ClassTag[K])
  extends Partitioner with Logging {
  require(requiredNumPartitions >= 0,
    s"Number of partitions cannot be negative but found $requiredNumPartitions.")
  require(samplePointsPerPartitionHint > 0,
    s"Sample points per partition must be greater than 0 but found $samplePointsPerPartitionHint")
  /**
   * Lazy and transient, so it is recomputed from orderingSeq after readObject restores it.
   */
  @transient lazy private val orders = orderingSeq.length
  // Normalize the required number of partitions to the 2^n.
  @transient private val partitionsDim: Int = {
    val epsilon: Double = 1e-10
    // Per-dimension bucket count is the smallest power of two whose orders-th power reaches N
    // squared. For N=16 and two orderings this gives 16; for N=10 it gives 16, because 64 is below
    // 100. Epsilon keeps an exact power from rounding down through the log.
    val guess: Int = ((math.log(requiredNumPartitions * requiredNumPartitions)
      / math.log(2) + epsilon) / orders).toInt
    if (math.pow(2, orders * guess) == requiredNumPartitions * requiredNumPartitions) {
      math.pow(2, guess).toInt
    } else {
      math.pow(2, guess + 1).toInt
    }
  }
  private var skewedModeEnabled = rdd.conf.getBoolean("spark.zOrderPartitioner.skewedMode.enabled",
    defaultValue = false)
  logWarning("the skewed mode enable: " + skewedModeEnabled)
  // Per dimension: the upper bounds of the buckets and, for skewed keys, (first bucket, bucket count)
  private var (rangeBounds, skewedBoundInfos): (Seq[Array[K]], Seq[Map[K, (Int, Int)]]) = {
    if (requiredNumPartitions <= 1) {
      (Seq.fill(orderingSeq.length)(Array.empty[K]), Seq.fill(orderingSeq.length)(Map.empty[K, (Int, Int)]))
    } else {
      // This is the sample size we need to have roughly balanced output partitions, capped at 1M.
      val sampleSize = math.min(samplePointsPerPartitionHint.toDouble * partitionsDim, 1e6)
      // Assume the input partitions are roughly balanced and over-sample a little bit.
      val sampleSizePerPartition = math.ceil(3.0 * sampleSize / rdd.partitions.length).toInt
      val (numItems, sketched) = ZOrderPartitioner.sketch(rdd.map(_._1), sampleSizePerPartition)
      if (numItems == 0L) {
        (Seq.fill(orderingSeq.length)(Array.empty[K]), Seq.fill(orderingSeq.length)(Map.empty[K, (Int, Int)]))
      } else {
        // If a partition contains much more than the average number of items, we re-sample from it
        // to ensure that enough items are collected from that partition.
        val fraction = math.min(sampleSize / math.max(numItems, 1L), 1.0)
        val candidates = ArrayBuffer.empty[(K, Float)]
        val imbalancedPartitions = mutable.Set.empty[Int]
        sketched.foreach { case (idx, n, sample) =>
          // Such a partition's reservoir holds too few items for its size, so it is sampled again
          // below.
          if (fraction * n > sampleSizePerPartition) {
            imbalancedPartitions += idx
          } else {
            // The weight is 1 over the sampling probability.
            val weight = (n.toDouble / sample.length).toFloat
            for (key <- sample) {
              candidates += ((key, weight))
            }
          }
        }
        if (imbalancedPartitions.nonEmpty) {
          // Re-sample imbalanced partitions with the desired sampling probability.
          val imbalanced = new PartitionPruningRDD(rdd.map(_._1), imbalancedPartitions.contains)
          val seed = byteswap32(-rdd.id - 1)
          val reSampled = imbalanced.sample(withReplacement = false, fraction, seed).collect()
          val weight = (1.0 / fraction).toFloat
          candidates ++= reSampled.map(x => (x, weight))
        }
        // Each ordering cuts its own bounds from the same keys. Bucket count is capped by the
        // number of samples.
        val results = orderingSeq.zipWithIndex.map{ele => ZOrderPartitioner.determineBounds(
          candidates, math.min(partitionsDim, candidates.size), ele._2, skewedModeEnabled)}
        (results.map(_._1), results.map(_._2))
      }
    }
  }
  // current total number of partition ids
  @transient lazy private val numBlocks: Int = rangeBounds.map(_.length + 1).product
  // total number of blocks per new partition id (rounded up)
  private var blocksPerPartition: Int = {
    // Zero requested partitions, which the require allows, count as one.
    val required = math.max(requiredNumPartitions, 1)
    (if (numBlocks % required == 0) {
      // Ceiling division. With 16 blocks and 10 requested, each partition takes 2 blocks and
      // numPartitions becomes 8.
      numBlocks / required
    } else {
      numBlocks / required + 1
    })
  }
  private var binarySearch: Seq[((Array[K], K) => Int)] = {
    orderingSeq.map(ordering => CollectionsUtils.makeBinarySearch(ordering, ct))
  }
  // Sorted skewed keys, one array per ordering
  private var skewedKeys: Seq[Array[K]] =
    skewedBoundInfos.zip(orderingSeq).map { case (ele, ordering) => ele.keys.toArray.sorted(ordering) }
  private var random = new Random()

  override def numPartitions: Int = {
    // The number of partitions may be reduced compared to the requested number, due to pruning.
    numBlocks / blocksPerPartition
  }

  def getPartition(key: Any): Int = {
    val k = key.asInstanceOf[K]
    val partitions = ArraySeq.fill(orders)(0)
    for (i <- 0 until orders) {
      if (skewedModeEnabled) {
        val pos = binarySearch(i)(skewedKeys(i), k)
        partitions(i) = if (pos < 0) {
          getBucketInRangeBounds(k, i)
        } else {
          // Spread a skewed key randomly over the buckets reserved for it
          val (start, range) = skewedBoundInfos(i)(skewedKeys(i)(pos))
          // nextInt can be negative, hence abs. Range is at least 1, so the result stays inside
          // the reserved buckets. The same key can land in different partitions.
          start + math.abs(random.nextInt() % range)
        }
      } else {
        partitions(i) = getBucketInRangeBounds(k, i)
      }
    }
    val zPart: Int = getZPartition(partitions, rangeBounds.map(_.length + 1))
    // Re-partition the curve into a given range
    val blocksPerPart: Int = numBlocks / numPartitions
    val largeParts: Int = numBlocks % numPartitions
    // The first largeParts partitions take blocksPerPart+1 blocks and the rest take blocksPerPart.
    // With 10 blocks and 3 partitions, blocks 0-3 go to 0, 4-6 to 1 and 7-9 to 2.
    if (zPart > largeParts * (blocksPerPart + 1)) {
      largeParts + (zPart - largeParts * (blocksPerPart + 1)) / blocksPerPart
    } else {
      zPart / (blocksPerPart + 1)
    }
  }

  // left opened and right closed
  private def getBucketInRangeBounds(k: K, dim: Int): Int = {
    var bucketId = 0
    // Only apply binary search if we have enough bins.
    if (rangeBounds(dim).length <= 128) {
      while ((bucketId < rangeBounds(dim).length) && orderingSeq(dim).gt(k, rangeBounds(dim)(bucketId))) {
        bucketId += 1
      }
    } else {
      bucketId = binarySearch(dim)(rangeBounds(dim), k)
      if (bucketId < 0) {
        bucketId = -bucketId - 1
      }
      if (bucketId > rangeBounds(dim).length) {
        bucketId = rangeBounds(dim).length
      }
    }
    bucketId
  }

  // Position of the block along the z-order curve, computed by halving every dimension recursively
  private def getZPartition(partitions: Seq[Int], dims: Seq[Int]): Int = {
    if (numBlocks == 1) {
      return 0
    }
    partitions match {
      case par :: Nil => return par
      case _ => // keep going
    }
    dims match {
      case _ if dims.forall(_ == 1) => 0
      // Dimensions with a single bucket add nothing to the curve, so drop them.
      case _ if dims.contains(1) =>
        (getZPartition _).tupled(partitions.zip(dims).filterNot(_._2 == 1).unzip)
      case _ =>
        // Split every dimension in half: the lower half holds floor(d/2) buckets and the upper
        // half the rest, so odd sizes give a smaller lower half. For dims (4,4) and buckets (3,1)
        // the result is 11, which is the bits of 3 and 1 interleaved, first dimension first.
        val divs = dims.map(_ / 2)
        val countDivs = dims.indices.map(idx => dims(idx) - divs(idx))
        val mask = partitions.zip(divs).map { pair => if (pair._1 < pair._2) 0 else 1}
        // Read the half-flags as a binary number, first dimension most significant, to get the
        // index of the sub-block that holds the key.
        val dom = mask.reduceLeft((y, x) => y * 2 + x)
        // Count every cell in the sub-blocks that come earlier along the curve. Reversing bin
        // lines bit order up with the reduceLeft above.
        val base = (0 until dom).map {
          idx =>
            val bin = dims.indices.map(i => (idx >> i) % 2)
            dims.indices.map {
              i => if (bin.reverse(i) == 1) countDivs(i) else divs(i)
            }.product
        }.sum
        val recurParts = partitions.indices.map {
          idx => if (partitions(idx) < divs(idx)) partitions(idx) else partitions(idx) - divs(idx)
        }
        val recurDim = dims.indices.map{ idx => if (mask(idx) == 1) countDivs(idx) else divs(idx)}
        base + getZPartition(recurParts, recurDim)
    }
  }

  override def equals(other: Any): Boolean = other match {
    // Equality looks at rangeBounds and numPartitions, and hashCode folds the same bounds.
    case r: ZOrderPartitioner[_, _] =>
      r.numPartitions == numPartitions && r.rangeBounds.zip(rangeBounds).forall(pair => pair._1.sameElements(pair._2))
    case _ =>
      false
  }

  override def hashCode(): Int = {
    val prime = 31
    var result = 1
    var i = 0
    while (i < rangeBounds.length) {
      var j = 0
      val rBounds = rangeBounds(i)
      while (j < rBounds.length) {
        result = prime * result + rBounds(j).hashCode
        j += 1
      }
      i += 1
    }
    result
  }

  @throws(classOf[IOException])
  private def writeObject(out: ObjectOutputStream): Unit = Utils.tryOrIOException {
    val sfactory = SparkEnv.get.serializer
    // Treat java serializer with default action rather than going thru the
    // serializer stream route
    sfactory match {
      case js: JavaSerializer =>
        out.defaultWriteObject()
      case _ =>
        out.writeInt(blocksPerPartition)
        out.writeBoolean(skewedModeEnabled)
        out.writeObject(orderingSeq)
        out.writeObject(binarySearch)
        val ser = sfactory.newInstance()
        Utils.serializeViaNestedStream(out, ser) { stream =>
          // The class tag goes first so the reader can rebuild arrays of K.
          stream.writeObject(scala.reflect.classTag[Array[K]])
          stream.writeObject(rangeBounds)
          stream.writeObject(skewedBoundInfos)
          stream.writeObject(skewedKeys)
        }
    }
  }

  @throws(classOf[IOException])
  private def readObject(in: ObjectInputStream): Unit = Utils.tryOrIOException {
    val sfactory = SparkEnv.get.serializer
    sfactory match {
      case js: JavaSerializer =>
        in.defaultReadObject()
      case _ =>
        // The reads must mirror writeObject's order exactly.
        blocksPerPartition = in.readInt()
        skewedModeEnabled = in.readBoolean()
        orderingSeq = in.readObject().asInstanceOf[Seq[Ordering[K]]]
        binarySearch = in.readObject().asInstanceOf[Seq[(Array[K], K) => Int]]
        val ser = sfactory.newInstance()
        Utils.deserializeViaNestedStream(in, ser) { ds =>
          implicit val classTag = ds.readObject[ClassTag[Array[K]]]()
          rangeBounds = ds.readObject[Seq[Array[K]]]()
          skewedBoundInfos = ds.readObject[Seq[Map[K, (Int, Int)]]]()
          skewedKeys = ds.readObject[Seq[Array[K]]]()
        }
        random = new Random()
    }
  }

}

private[spark] object ZOrderPartitioner {

  /**
   * Sketches the input RDD via reservoir sampling on each partition.
   *
   * @param rdd the input RDD to sketch
   * @param sampleSizePerPartition max sample size per partition
   * @return (total number of items, an array of (partitionId, number of items, sample))
   */
  def sketch[K : ClassTag](
      rdd: RDD[K],
      sampleSizePerPartition: Int): (Long, Array[(Int, Long, Array[K])]) = {
    val shift = rdd.id
    val sketched = rdd.mapPartitionsWithIndex { (idx, iter) =>
      // Mixing in the RDD id gives each partition and RDD its own repeatable seed.
      val seed = byteswap32(idx ^ (shift << 16))
      val (sample, n) = SamplingUtils.reservoirSampleAndCount(iter, sampleSizePerPartition, seed)
      Iterator((idx, n, sample))
    }.collect()
    val numItems = sketched.map(_._2).sum
    (numItems, sketched)
  }

  def determineBounds[K](
      candidates: ArrayBuffer[(K, Float)],
      partitions: Int,
      dim: Int,
      skewedModeEnabled: Boolean = false)
  (implicit orderingSeq: Seq[Ordering[K]], ct: ClassTag[K]): (Array[K], Map[K, (Int, Int)]) = {
    val binarySearch: (Array[K], K) => Int = {
      CollectionsUtils.makeBinarySearch[K](orderingSeq(dim), ct)
    }

    val (normalCandidates, skewedKeyAndWeight) = if (skewedModeEnabled) {
      // Aggregate the weights of equal keys, keeping the distinct keys sorted in stakes
      val stakes = ArrayBuffer.empty[K]
      val aggregated = mutable.Map.empty[K, Float]
      candidates.foreach {
        elem =>
          val pos = binarySearch(stakes.toArray, elem._1)
          if (pos < 0) {
            stakes.insert(-pos - 1, elem._1)
            aggregated.put(elem._1, elem._2)
          } else {
            val key = stakes(pos)
            val weight = aggregated(key)
            aggregated.update(key, weight + elem._2)
          }
      }
      val skewedWeightBase = getPercentile(aggregated.values.toArray, 0.85)
      val skewedKeyAndWeight = aggregated.filter(candidate => {
        // A key counts as skewed when its weight is at least 1.5 times the 85th percentile. With a
        // base of 10, a weight of 15 qualifies and 14 does not.
        Math.round(candidate._2 / skewedWeightBase) > 1
      }).toMap
      val (_, normalCandidates) = candidates.partition(candidate => {
        binarySearch(skewedKeyAndWeight.keys.toArray.sorted(orderingSeq(dim)), candidate._1) >= 0
      })
      (normalCandidates, skewedKeyAndWeight)
    } else {
      (candidates, Map.empty[K, Float])
    }

    // normal keys processing
    val ordered = normalCandidates.sortBy(_._1)(orderingSeq(dim))
    val skewedSumWeights = skewedKeyAndWeight.values.sum
    val sumWeights = ordered.map(_._2.toDouble).sum + skewedSumWeights
    val numNormalCandidates = ordered.size
    // Split buckets by weight share. For 16 buckets and 25 of 100 weight skewed, that gives 12
    // normal and 4 skewed.
    val normalPartNum = Math.ceil(partitions * (sumWeights - skewedSumWeights)
      / sumWeights).toInt
    val skewedPartNum = Math.ceil(partitions * skewedSumWeights / sumWeights).toInt
    val step = normalCandidates.map(_._2.toDouble).sum / normalPartNum
    var cumWeight = 0.0
    var target = step
    val bounds = ArrayBuffer.empty[K]
    var i = 0
    var j = 0
    var previousBound = Option.empty[K]
    // At most normalPartNum-1 bounds are cut, giving normalPartNum buckets.
    while ((i < numNormalCandidates) && (j < normalPartNum - 1)) {
      val (key, weight) = ordered(i)
      cumWeight += weight
      if (cumWeight >= target) {
        // Skip duplicate values.
        if (previousBound.isEmpty || orderingSeq(dim).gt(key, previousBound.get)) {
          bounds += key
          target += step
          j += 1
          previousBound = Some(key)
        }
      }
      i += 1
    }

    val skewedBoundInfos = mutable.Map.empty[K, (Int, Int)]
    // skewed keys bounds processing
    // partitionNum is the number of partitions that a skewed key is repeated over
    val realSkewedPartNum =
      // Size the skewed share against the buckets actually produced, since skipped duplicates can
      // leave fewer bounds. For 8 normal buckets and 25 of 100 weight skewed, this gives
      // min(skewedPartNum, 3).
      math.min(skewedPartNum, math.ceil((bounds.size + 1) * skewedSumWeights
        / (sumWeights - skewedSumWeights))).toInt
    for ((key, weights) <- skewedKeyAndWeight.toSeq.sortBy(_._1)(orderingSeq(dim))) {
      var pos = binarySearch(bounds.toArray, key)
      if (pos < 0) pos = -pos - 1
      val partitionNum = math.max(1,
        math.round(realSkewedPartNum * weights / skewedSumWeights))
      // The skewed key now fills buckets pos until pos+partitionNum. Keys go in ascending order, so
      // no later insert shifts a stored position. A plain bucket lookup sends it only to pos, so getPartition spreads it randomly over the reserved range.
      bounds.insertAll(pos, Seq.fill(partitionNum)(key))
      skewedBoundInfos.put(key, (pos, partitionNum))
    }
    (bounds.toArray, skewedBoundInfos.toMap)
  }

  // compute percentile
  // Returns the sample value at the given percentile
  // with a simple linear interpolation method.
  private def getPercentile(arr: Array[Float], p: Double): Double = {
    val ordered = arr.sorted
    val n = ordered.length
    val px = p * (n - 1)
    var i = Math.floor(px).toInt
    // the decimal part of px
    val g = px - i
    // An exact position reads no neighbour, so p=1 or a single value stays in range. For n=5 and
    // p=0.85, the result is 0.6*o(3)+0.4*o(4).
    if (g == 0) {
      ordered(i)
    } else {
      (1 - g) * ordered(i) + g * ordered(i + 1)
    }
  }
}
