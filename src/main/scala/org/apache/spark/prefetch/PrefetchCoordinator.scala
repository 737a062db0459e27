package org.apache.spark.prefetch

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{ScheduledExecutorService, TimeUnit}

import scala.collection.{Iterator, mutable}
import scala.collection.mutable.ArrayBuffer
import scala.util.control.NonFatal

import org.apache.spark.{SparkConf, SparkContext, SparkEnv}
import org.apache.spark.internal.Logging
import org.apache.spark.rdd.RDD
import org.apache.spark.scheduler._
import org.apache.spark.util.{SerializableBuffer, ThreadUtils, Utils}

/**
 * Prefetch Coordinator is hosted in the Driver and coordinates the starting of metadata prefetch
 * in executors.
 * - It runs a scheduling loop that in every iteration, assigns files to executors and sends
 * prefetch requests to executors.
 * - New scheduling iteration is triggered either after a pre-configured interval or when
 * new job has been submitted.
 */
class PrefetchCoordinator(
    listenerBus: LiveListenerBus,
    sparkContext: SparkContext,
    prefetchClient: PrefetchBackendClient,
    dynamicTaskLocalityPrefsProvider: DynamicTaskLocalityPreferencesProvider) extends Logging {
  private val conf: SparkConf = sparkContext.getConf
  private var listener: PrefetchCoordinatorListener = _

  /**
   * Mapping from [[ExecutorInfo#executorId]] to [[ExecutorInfo]] for all executors that
   * have registered with the PrefetchCoordinator.
   */
  private[prefetch] val executors = new mutable.LinkedHashMap[String, ExecutorInfo]

  /**
   * Infinite continuous iterator across all [[ExecutorInfo#executorId]]s. Used to loop through
   * executors in round-robin fashion.
   */
  private[prefetch] val executorIdIter = getContinuousMutableIterator(executors)

  /**
   * A single-threaded scheduler that fetches file assignments from the PrefetchCoordinator
   * and sends the assignments to executors.
   */
  private val executor: ScheduledExecutorService =
    ThreadUtils.newDaemonSingleThreadScheduledExecutor("spark-prefetch-coordinator")
  private var isAlive = new AtomicBoolean(false)

  /**
   * SparkEnv must already be set when the coordinator is constructed.
   */
  private val closureSerializer = SparkEnv.get.closureSerializer.newInstance()

  private[prefetch] val stageIdToMetadataPrefetchInfoMap =
    new mutable.HashMap[Int, ArrayBuffer[InternalRddFileMetadataPrefetchInfo]]

  /**
   * Mapping from executor id to the files that have been assigned to it for prefetch. To prevent
   * this data structure from growing too large, [[maxFilesToTrackPerExecutor]] number of files
   * are tracked at any given time per executor. The older files are periodically flushed
   * @see [[GARBAGE_COLLECT_INTERVAL_CONFIG_KEY]].
   */
  private[prefetch] var executorIdToAssignedFiles = new mutable.HashMap[String,
    mutable.LinkedHashSet[String]]

  /**
   * Mapping from file to the executor ids it has been assigned to. Since [[executorIdToAssignedFiles]]
   * is only a subset of all assigned to files, every file that is added to or removed from
   * [[executorIdToAssignedFiles]] is correspondingly updated or removed from
   * [[fileToAssignedExecutorIdsMap]]
   */
  private[prefetch] var fileToAssignedExecutorIdsMap = new mutable.HashMap[String,
    mutable.LinkedHashSet[String]]

  private val pollingLoopIntervalMillis =
  conf.getLong(PrefetchCoordinator.SCHEDULE_INTERVAL_CONFIG_KEY, 200)

  private val gcIntervalMillis =
    conf.getLong(PrefetchCoordinator.GARBAGE_COLLECT_INTERVAL_CONFIG_KEY, 60000)

  /**
   * Set at construction, so the first GC runs only after one full interval.
   */
  private var lastGcTime = System.nanoTime()

  private val maxFilesToTrackPerExecutor =
    conf.getInt(PrefetchCoordinator.GARBAGE_COLLECT_MAX_FILES_PER_EXECUTOR_CONFIG_KEY, 1000)

  def start(): Unit = {
    require(Utils.isMetadataPrefetchEnabled(conf), "PrefetchCoordinator is started when " +
      "metadata prefetch isn't enabled. Code bug!!")

    // Register LiveListener to keep track of joining/leaving executors and completed stages.
    listener = new PrefetchCoordinatorListener
    listenerBus.addToManagementQueue(listener)

    isAlive.set(true)

    // Start the scheduling loop to periodically assign files to executors.
    val scheduleTask = new Runnable() {
      override def run() = safeSchedule()
    }
    // Fixed delay with a single thread means iterations never overlap; the first runs immediately.
    executor.scheduleWithFixedDelay(
      scheduleTask, 0, pollingLoopIntervalMillis, TimeUnit.MILLISECONDS)

    logInfo("Started PrefetchCoordinator")
  }

  def stop(): Unit = {
    isAlive.set(false)
    Option(listener).foreach(listenerBus.removeListener)
    executor.shutdown()
    // Waits up to 10 seconds for an in-flight iteration to finish.
    executor.awaitTermination(10, TimeUnit.SECONDS)
  }

  private def stopNow(): Unit = {
    isAlive.set(false)
    // Used from the scheduler thread itself on a fatal error, so it cannot wait for its own
    // termination.
    executor.shutdownNow()
  }

  def onJobStart(
      jobId: Int,
      stageIdToMetadataPrefetchInfoMap: collection.Map[Int, Array[RddFileMetadataPrefetchInfo]]
  ) = synchronized {
    var newPrefetchWorkAvailable = false
    stageIdToMetadataPrefetchInfoMap.foreach {
      case (stageId, metadataPrefetchInfos) =>
        // The per-stage buffer is shared, so RDDs added by different jobs for the same stage are
        // deduplicated by rddId.
        val existingMetadataPrefetchInfos =
          this.stageIdToMetadataPrefetchInfoMap.getOrElse(stageId,
            ArrayBuffer.empty[InternalRddFileMetadataPrefetchInfo])
        metadataPrefetchInfos.foreach { metadataPrefetchInfo =>
          val existingRddMetadataPrefetchInfoOption =
            existingMetadataPrefetchInfos.find(_.rddId == metadataPrefetchInfo.rddId)
          if (existingRddMetadataPrefetchInfoOption.isDefined) {
            // rdd has already been added for this stage, so ignore the new one.
            logDebug(s"Ignoring duplicate metadataPrefetchInfo for " +
              s"rdd ${metadataPrefetchInfo.rddId} of stage $stageId (job: $jobId).")
          } else {
            existingMetadataPrefetchInfos += InternalRddFileMetadataPrefetchInfo(
              metadataPrefetchInfo)
            // Only a genuinely new RDD triggers an immediate schedule; duplicates wait for the
            // regular interval.
            newPrefetchWorkAvailable = true
          }
          // Stores the buffer, which matters when getOrElse created a new one.
          this.stageIdToMetadataPrefetchInfoMap.put(stageId, existingMetadataPrefetchInfos)
        }
    }

    // Schedule new work when new prefetch work is available.
    if (newPrefetchWorkAvailable) {
      safeSchedule()
    }
  }

  def calculateExecutorPreferences(
      rdds: Seq[RDD[_]],
      partitions: Seq[Int]
  ): collection.Map[Int, collection.Map[Int, Seq[ExecutorInfo]]] = {
    val startTime = System.nanoTime()
    def calculateExecutorPreference(files: Seq[String]): Seq[String] = {
      val executorIds = files.flatMap { file =>
        fileToAssignedExecutorIdsMap.getOrElse(file, List.empty[String])
      }
      // if no executorIds, then no preference
      // if there is only one executorId, then we cannot get a better preference
      if (executorIds.isEmpty || executorIds.size == 1) {
        executorIds
      } else {
        // map of each executor id and the number of files it has been assigned
        val executorIdToCountMap = executorIds.groupBy(x => x).mapValues(_.size)
        val countToExecutorIdsMap = executorIdToCountMap.groupBy {
          case (executorId, count) => count
        }.mapValues(x => x.keys)

        // return executor ids with highest number of matching files
        countToExecutorIdsMap.toSeq.sortBy(_._1).reverse.map { case (count, executorIds) =>
          executorIds
        }.head.toSeq
      }
    }

    val executorPreferences = synchronized {
      // Only FileSource RDDs get an entry; a partition with no known files maps to an empty
      // preference.
      rdds.filter(_.isInstanceOf[FileSource]).map { rdd =>
        val fileSource = rdd.asInstanceOf[FileSource]
        val partitionToFilesMap = fileSource.getFiles
        val map = partitions.map { partition =>
          val filesForPartition = partitionToFilesMap.getOrElse(partition, List.empty[String])
          val executorIds = calculateExecutorPreference(filesForPartition)
          (partition, executorIds.flatMap(key => executors.get(key)))
        }.toMap
        (rdd.id, map)
      }.toMap
    }
    logDebug(s"Getting executor preferences for files took " +
      s"${(System.nanoTime() - startTime) / 1000} micros. " +
      s"Executor preferences: $executorPreferences")
    executorPreferences
  }

  private[spark] def updateFileToAssignedExecutorIdsMapForTesting(
      file: String, executorIds: Seq[String]) = synchronized {
    fileToAssignedExecutorIdsMap(file) = mutable.LinkedHashSet(executorIds: _*)
  }

  /**
   * Holding the coordinator lock serializes scheduling with onJobStart, the listener callbacks and
   * calculateExecutorPreferences, since all of them touch the same maps.
   */
  private[spark] def safeSchedule(): Unit = synchronized {
    // Makes onJobStart a no-op for scheduling before start() and after stop().
    if (!isAlive.get) return
    try {
      schedule()
    } catch {
      case NonFatal(e) =>
        logWarning(s"Uncaught exception in thread ${Thread.currentThread().getName}", e)
      // A fatal error stops the loop and is rethrown. NonFatal errors are only logged because an
      // exception escaping the task would suppress every later scheduleWithFixedDelay run.
      case e if !NonFatal(e) =>
        stopNow()
        throw e
    }
  }

  private def schedule(): Unit = synchronized {
    val executorIdToNumFilesAssigned = mutable.Map[String, Int]()

    // Returns the executor already holding the most of these files, plus the files it lacks. Ties
    // go to whichever executor first reached the count, because of the strict >. For example, f1
    // on [a, b] and f2 on [b] gives (Some(b), Seq()).
    def findIdAndUnassignedFilesForExecutorWithMostExistingFiles(files: Seq[String]):
        (Option[String], Seq[String]) = {
      val executorIdToAssignedFiles: mutable.HashMap[String, mutable.HashSet[String]] =
        mutable.HashMap[String, mutable.HashSet[String]]()
      var executorIdWithHighestAssignedFiles: Option[String] = None
      var highestAssignedFilesToAnExecutor: Int = 0

      files.foreach { file =>
        val assignedExecutorIds = fileToAssignedExecutorIdsMap.getOrElse(file, List())
        assignedExecutorIds.foreach { executorId =>
          val filesAssignedToExecutor =
            executorIdToAssignedFiles.getOrElse(executorId, mutable.HashSet[String]())
          val count = filesAssignedToExecutor.size + 1
          filesAssignedToExecutor += file
          executorIdToAssignedFiles(executorId) = filesAssignedToExecutor
          if (count > highestAssignedFilesToAnExecutor) {
            executorIdWithHighestAssignedFiles = Some(executorId)
            highestAssignedFilesToAnExecutor = count
          }
        }
      }

      if (executorIdWithHighestAssignedFiles.isDefined) {
        (executorIdWithHighestAssignedFiles,
          files.diff(executorIdToAssignedFiles(executorIdWithHighestAssignedFiles.get).toSeq))
      }
      else (None, files)
    }

    // An unknown executor id has limit 0, so it is never chosen.
    def canAssignFilesToExecutorInThisIteration(executorIdOptional: Option[String]): Boolean = {
      executorIdOptional.map { executorId =>
        val maxFilesToAssignToExecutorPerIteration =
          executors.get(executorId).map(_.maxFilesToAssignToExecutorPerIteration).getOrElse(0)
        val numFilesAssignedInCurrentIteration =
          executorIdToNumFilesAssigned.getOrElse(executorId, 0)
        numFilesAssignedInCurrentIteration < maxFilesToAssignToExecutorPerIteration
      }.getOrElse(false)
    }

    def findExecutorIdAndUnassignedFiles(files: Seq[String]): (Option[String], Seq[String]) = {
      val (executorIdWithMostExistingFiles, unassignedFilesForExecutorWithMostExistingFiles) =
        findIdAndUnassignedFilesForExecutorWithMostExistingFiles(files)

      var (executorId, unassignedFiles) =
        if (canAssignFilesToExecutorInThisIteration(executorIdWithMostExistingFiles)) {
          (executorIdWithMostExistingFiles, unassignedFilesForExecutorWithMostExistingFiles)
        } else {
          (None, files)
        }

      // executorIdIter never ends while there are executors.
      // If executorsIds is empty, calling executorIdIter.next() results in an exception.
      for (_ <- 0 until executorIdIter.size if executorId.isEmpty) {
        // If all executors already have enough work, then don't assign work to any of them
        // in this iteration.
        val executorIdTemp = Some(executorIdIter.next()._1)
        // The loop runs at most executorIdIter.size times, so each executor is tried once and an
        // empty executor map never calls next(). The round-robin position advances across calls,
        // spreading partitions across executors.
        if (canAssignFilesToExecutorInThisIteration(executorIdTemp)) {
          executorId = executorIdTemp
          // An executor picked round-robin is treated as holding none of the files, so the whole
          // partition counts as unassigned.
          unassignedFiles = files
        }
      }
      (executorId, unassignedFiles)
    }

    def calculateExecutorToPrefetchRequestMap(
        rddMetadataPrefetchInfo: InternalRddFileMetadataPrefetchInfo,
        serializedPrefetchFunction: ByteBuffer,
        stageId: Int):
        mutable.LinkedHashMap[String, InternalExecutorPrefetchRequest] = {
      val executorToPrefetchRequestMap =
        new mutable.LinkedHashMap[String, InternalExecutorPrefetchRequest]

      rddMetadataPrefetchInfo.metadataInfo.toSeq.sortBy(_._1).foreach {
        case (partitionId, files) =>
          var (executorIdOptional, unassignedFiles) = findExecutorIdAndUnassignedFiles(files)
          // Empty when the chosen executor already has every file, or when the partition has no
          // files. Either way the partition is dropped below without sending a request.
          if (unassignedFiles.nonEmpty) {
            // executorId is only None when all executors are at capacity and should
            // not be assigned any more work in this scheduling iteration.
            executorIdOptional match {
              case Some(executorId) =>
                // Assigned to the executor with most existing files, or the next one in
                // round-robin order if there are no executors with existing files
                val executorInfo = executors(executorId)
                val numFilesAssignedInCurrentIteration =
                  executorIdToNumFilesAssigned.getOrElse(executorId, 0)
                // allow partially adding this partition's files
                // only if the number of files assigned so far is less than the max limit
                if (numFilesAssignedInCurrentIteration <
                    executorInfo.maxFilesToAssignToExecutorPerIteration) {
                  // The request carries all files of the partition, not only unassignedFiles, and
                  // the whole partition is added at once. One iteration can therefore pass the
                  // per-executor limit by up to one partition's files.
                  val partitionDataInfo = new InternalPartitionFileMetadataPrefetchInfo(
                    rddMetadataPrefetchInfo.rddId,
                    partitionId,
                    files,
                    new SerializableBuffer(serializedPrefetchFunction)
                  )
                  val executorPrefetchInfoForStage =
                    executorToPrefetchRequestMap.getOrElse(executorId,
                      InternalExecutorPrefetchRequest(executorId, stageId,
                        ArrayBuffer[InternalPartitionFileMetadataPrefetchInfo]()))
                  executorPrefetchInfoForStage.partitionPrefetchInfos += partitionDataInfo
                  executorToPrefetchRequestMap.put(executorId, executorPrefetchInfoForStage)
                }
                // The count is updated even when nothing was added, so later partitions in this
                // iteration see the executor as fuller.
                executorIdToNumFilesAssigned(executorId) =
                  numFilesAssignedInCurrentIteration + files.size
              case None =>
              // No executor available to take more work.
            }
          } else {
            // All files for the partition have already been assigned to this executor, so
            // remove that partition and update internal data structures.
            rddMetadataPrefetchInfo.metadataInfo -= partitionId
            files.foreach { file =>
              fileToAssignedExecutorIdsMap.get(file).foreach { executorIds =>
                executorIds.foreach { executorId =>
                  executorIdToAssignedFiles.get(executorId).foreach { assignedFiles =>
                    // Removing and re-adding moves the file to the end of the LinkedHashSet,
                    // marking it most recently used so garbage collection, which trims from the
                    // front, keeps it longest.
                    assignedFiles -= file
                    assignedFiles += file
                  }
                }
              }
            }
          }
      }
      executorToPrefetchRequestMap
    }

    // Stages and, below, partitions are visited in ascending id order, so lower ids get executor
    // capacity first within an iteration.
    stageIdToMetadataPrefetchInfoMap.toSeq.sortBy(_._1).foreach {
      case (stageId, rddMetadataPrefetchInfos) =>
        rddMetadataPrefetchInfos.foreach { rddMetadataPrefetchInfo =>
          if (rddMetadataPrefetchInfo.metadataPrefetchFunction.isDefined) {
            // Cleaned and serialized once per RDD per iteration; every partition request of that
            // RDD shares the resulting buffer.
            val cleanedFunction = sparkContext.clean(
              rddMetadataPrefetchInfo.metadataPrefetchFunction.get)
            val serializedPrefetchFunction = closureSerializer.serialize(cleanedFunction)

            val executorToPrefetchRequestMap = calculateExecutorToPrefetchRequestMap(
              rddMetadataPrefetchInfo, serializedPrefetchFunction, stageId)

            // Send prefetch request to each executor
            executorToPrefetchRequestMap.foreach {
              case (executor, prefetchRequest) =>
                requestExecutorToPrefetch(prefetchRequest, rddMetadataPrefetchInfo, stageId)
            }
          }
        }

        // Only RDDs with unassigned partitions and a prefetch function are kept. Partitions left
        // over because every executor was at capacity are retried next iteration, and the stage is
        // removed once nothing is left.
        val nonEmptyRddMetadataPrefetchInfos = rddMetadataPrefetchInfos.filterNot { info =>
          info.metadataInfo.isEmpty || info.metadataPrefetchFunction.isEmpty
        }
        if (nonEmptyRddMetadataPrefetchInfos.isEmpty) {
          this.stageIdToMetadataPrefetchInfoMap -= stageId
        } else {
          this.stageIdToMetadataPrefetchInfoMap(stageId) = nonEmptyRddMetadataPrefetchInfos
        }
    }

    // nanoTime difference converted to milliseconds. GC runs at most once per interval, at the end
    // of a scheduling pass.
    if ((System.nanoTime() - lastGcTime) / 1000000 > gcIntervalMillis) {
      garbageCollectMetadata()
      lastGcTime = System.nanoTime()
    }
  }

  /**
   * The maximum number of files that can be assigned to an executor in a single scheduling
   * iteration. This is calculated as (t/100)*p, where t is the [[pollingLoopIntervalMillis]] and
   * p is the maximum number of files that can be fetched by all cores on an executor per 100ms
   */
  def getMaxFilesToAssignToExecutorPerScheduleCycle(numCores: Int) = {
    val metadataPrefetchBackendParallelism =
      MetadataPrefetchUtils.getPrefetchBackendParallelism(SparkEnv.get, numCores)
    val filesDownloadedByOneThreadPerScheduleCycle =
      // For example, a 200 ms interval gives 2 and a backend parallelism of 8 gives 16 files per
      // cycle. Intervals under 100 ms would give 0, so the value is clamped to 1.
      Math.max((pollingLoopIntervalMillis / 100).toInt, 1)
    metadataPrefetchBackendParallelism * filesDownloadedByOneThreadPerScheduleCycle
  }

  private[prefetch] def garbageCollectMetadata(): Unit = synchronized {
    def removeTrackedFilesExceedingGcThreshold(): collection.Map[String, Seq[String]] = {
      val removedFileToExecutorIdTuples = executorIdToAssignedFiles.toSeq.flatMap {
        case (executorId, assignedFiles) =>
          val numFilesToDelete = assignedFiles.size - maxFilesToTrackPerExecutor
          if (numFilesToDelete > 0) {
            // Keeps the oldest entries at the front of the set. For example, with 1005 tracked
            // files and a limit of 1000, numFilesToDelete is 5, dropRight(1000) leaves the first
            // 5, and drop(5) below keeps the newest 1000.
            val filesBeingDeleted = assignedFiles.dropRight(
              assignedFiles.size - numFilesToDelete)
            executorIdToAssignedFiles(executorId) = assignedFiles.drop(numFilesToDelete)
            filesBeingDeleted.map(x => x -> executorId).toSeq
          } else Seq.empty[(String, String)]
      }
      // Groups the removed pairs into file to executor ids, since one file can be trimmed from
      // several executors.
      removedFileToExecutorIdTuples.groupBy(_._1).mapValues(_.map(_._2))
    }

    val removedFileToExecutorIdsMap = removeTrackedFilesExceedingGcThreshold()
    removedFileToExecutorIdsMap.foreach { case (file, removedExecutorIds) =>
      // The subtraction builds a new set, which is written back. A file with no executors left is
      // removed from the map entirely.
      fileToAssignedExecutorIdsMap.get(file).map(_ -- removedExecutorIds).foreach { executorIds =>
        if (executorIds.isEmpty) {
          fileToAssignedExecutorIdsMap -= file
        } else {
          fileToAssignedExecutorIdsMap(file) = executorIds
        }
      }
    }

    logDebug("Garbage collected Prefetch Coordinator metadata. Total number of executors: " +
      s"${executors.size}. Total number of files tracked: ${fileToAssignedExecutorIdsMap.size}" +
      s". Removed num files: ${removedFileToExecutorIdsMap.size}")
  }

  private def requestExecutorToPrefetch(
      prefetchRequest: InternalExecutorPrefetchRequest,
      rddMetadataPrefetchInfo: InternalRddFileMetadataPrefetchInfo,
      stageId: Int): Unit = {
    val executorId = prefetchRequest.executorId
    val rddMetadataPrefetchInfos = toRddMetadataPrefetchInfos(prefetchRequest)
    prefetchClient.startFetchingFileMetadata(executorId, stageId, rddMetadataPrefetchInfos)
    // Locality is updated with the partitions in this request, pointing tasks at the executor that
    // was just asked to prefetch them.
    updateDynamicTaskLocalityPreferences(stageId, prefetchRequest)
    val filesAssignedToExecutor = executorIdToAssignedFiles.getOrElse(executorId,
      mutable.LinkedHashSet.empty[String])
    val filesNewlyAssignedToExecutor = prefetchRequest.partitionPrefetchInfos.flatMap(_.files)
    // Remove then append so these files move to the most-recent end and survive the next trim.
    filesAssignedToExecutor --= filesNewlyAssignedToExecutor
    filesAssignedToExecutor ++= filesNewlyAssignedToExecutor
    executorIdToAssignedFiles(executorId) = filesAssignedToExecutor

    // Update rddMetadataPrefetchInfo to remove partitions that have been assigned to a executor
    prefetchRequest.partitionPrefetchInfos.map(_.partitionId).foreach {
      // Assigned partitions are removed so later iterations do not reassign them.
      partitionId => rddMetadataPrefetchInfo.metadataInfo -= partitionId
    }
    // Update fileToAssignedExecutorIdsMap with list of updated executors
    filesNewlyAssignedToExecutor.foreach { file =>
      val execIds = fileToAssignedExecutorIdsMap
        .getOrElse(file, mutable.LinkedHashSet.empty[String])
      // Same reordering for the executor list of each file, keeping the most recent executor last.
      execIds -= executorId
      execIds += executorId
      fileToAssignedExecutorIdsMap(file) = execIds
    }
  }

  private def updateDynamicTaskLocalityPreferences(
    stageId: Int,
    prefetchRequest: InternalExecutorPrefetchRequest): Unit = {
    this.executors.get(prefetchRequest.executorId).foreach { executorInfo =>
      dynamicTaskLocalityPrefsProvider.updateLocalityPreferences(stageId,
        prefetchRequest.partitionPrefetchInfos.map {
        partitionPrefetchInfo =>
          partitionPrefetchInfo.partitionId -> Seq(executorInfo.toTaskLocation())
      }.toMap)
    }
  }

  private def toRddMetadataPrefetchInfos(
      executorPrefetchInfoForStage: InternalExecutorPrefetchRequest):
      Seq[SerializableRddFileMetadataPrefetchInfo] = {
    executorPrefetchInfoForStage.partitionPrefetchInfos.groupBy(_.rddId).map {
      case (rddId, partitionInfos) =>
        // Files are deduplicated across partitions; every partition of an RDD here carries the
        // same serialized function, so the first one is used.
        val files = partitionInfos.flatMap(_.files).distinct
        val serializedPrefetchFunction = partitionInfos.head.serializedPrefetchFunction
        SerializableRddFileMetadataPrefetchInfo(
          rddId,
          files,
          serializedPrefetchFunction
        )
    }.toSeq
  }

  private def onExecutorAdded(executorInfo: ExecutorInfo): Unit = synchronized {
    if (!executors.contains(executorInfo.executorId)) {
      // A duplicate registration keeps the first ExecutorInfo.
      executors(executorInfo.executorId) = executorInfo
    } else {
      logWarning(s"Duplicate executor ${executorInfo.executorId} has registered with " +
        "Prefetch Coordinator")
    }
    // Do not reschedule to give more work to this executor.
    // We wait for the next scheduling interval.
  }

  private def getContinuousMutableIterator[A](iterable: mutable.Iterable[A]): Iterator[A] = {
    new Iterator[A] {
      // Each pass re-iterates the live map, so executors added or removed show up from the next
      // pass on.
      private val iterator = Iterator.continually(iterable).flatten
      override def hasNext: Boolean = iterable.nonEmpty
      override def next(): A = {
        if (iterable.isEmpty) {
          throw new NoSuchElementException("next on empty iterator")
        }
        iterator.next()
      }
      // Overridden because the default Iterator.size would consume this endless iterator and never
      // return; it reports the current number of executors instead.
      override def size: Int = if (iterable.isEmpty) 0 else iterable.size
    }
  }

  private def onExecutorRemoved(executorId: String): Unit = synchronized {
    if (executors.remove(executorId).isDefined) {
      // Only when an already tracked executor is removed, do we want to do all the
      // book-keeping work necessary
      if (executorIdToAssignedFiles.contains(executorId)) {
        // Files tracked for the removed executor are unlinked from it; files with no executor left
        // are dropped.
        val assignedFiles = executorIdToAssignedFiles.remove(executorId).get
        // Remove from fileToAssignedExecutorIdsMap files that were assigned to removed executor
        assignedFiles.foreach { file =>
          val executorIdsOpt = fileToAssignedExecutorIdsMap.get(file)
          executorIdsOpt.foreach(_ -= executorId)
          // remove files that don't have any executors left
          if (executorIdsOpt.isEmpty || executorIdsOpt.get.isEmpty) {
            fileToAssignedExecutorIdsMap -= file
          }
        }
      }
      logDebug(s"Existing executor $executorId has been removed. New total is ${executors.size}")
    } else {
      logDebug(s"Unknown executor $executorId has been removed!")
    }
  }

  private def onStageCompleted(stageInfo: StageInfo): Unit = synchronized {
    if (this.stageIdToMetadataPrefetchInfoMap.remove(stageInfo.stageId).isDefined) {
      logDebug("Removed metadata-prefetchable RDD info for completed stage " +
        s"${stageInfo.stageId}")
    }
  }

  private class PrefetchCoordinatorListener() extends SparkListener {
    override def onExecutorAdded(executorAdded: SparkListenerExecutorAdded): Unit = {
      PrefetchCoordinator.this.onExecutorAdded(ExecutorInfo(executorAdded.executorId,
        executorAdded.executorInfo.executorHost,
        executorAdded.executorInfo.totalCores,
        getMaxFilesToAssignToExecutorPerScheduleCycle(executorAdded.executorInfo.totalCores)))
    }

    override def onExecutorRemoved(executorRemoved: SparkListenerExecutorRemoved): Unit = {
      PrefetchCoordinator.this.onExecutorRemoved(executorRemoved.executorId)
    }

    override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = {
      PrefetchCoordinator.this.onStageCompleted(stageCompleted.stageInfo)
    }
  }
}

object PrefetchCoordinator {
  val SCHEDULE_INTERVAL_CONFIG_KEY = "spark.metadataPrefetch.prefetchCoordinator.scheduleInterval"
  val GARBAGE_COLLECT_INTERVAL_CONFIG_KEY =
    "spark.metadataPrefetch.prefetchCoordinator.gc.interval"
  val GARBAGE_COLLECT_MAX_FILES_PER_EXECUTOR_CONFIG_KEY =
    "spark.metadataPrefetch.prefetchCoordinator.gc.maxFilesPerExecutor"
}

private case class InternalRddFileMetadataPrefetchInfo(
    rddId: Int,
    metadataInfo: mutable.Map[Int, Seq[String]],
    metadataPrefetchFunction: Option[String => FileMetadata])

private object InternalRddFileMetadataPrefetchInfo {
  def apply(r: RddFileMetadataPrefetchInfo): InternalRddFileMetadataPrefetchInfo = {
    // Copied into a fresh mutable map, because partitions are removed from it as they are
    // assigned.
    new InternalRddFileMetadataPrefetchInfo(r.rddId,
      mutable.HashMap(r.partitionToFilesMap.toSeq: _*),
      r.metadataReadFunction)
  }
}

private case class InternalExecutorPrefetchRequest(
    executorId: String,
    stageId: Int,
    partitionPrefetchInfos: ArrayBuffer[InternalPartitionFileMetadataPrefetchInfo])

private case class InternalPartitionFileMetadataPrefetchInfo(
    rddId: Int,
    partitionId: Int,
    files: Seq[String],
    serializedPrefetchFunction: SerializableBuffer)

private[spark] case class ExecutorInfo(executorId: String, host: String, numCores: Int,
    maxFilesToAssignToExecutorPerIteration: Int) {
  /**
   * Executor-level location, so the scheduler can prefer the exact executor holding the prefetched
   * metadata.
   */
  def toTaskLocation(): TaskLocation = TaskLocation(host, executorId)
}
