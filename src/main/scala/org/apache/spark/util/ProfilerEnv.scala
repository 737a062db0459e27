/*
 * Builds one process's profiler pair: a ProfilerService and a LocalProfilerService registered with
 * some ProfilerMaster. Local mode keeps both in-process, the driver also publishes its master over
 * RPC, and executors reach the driver's master remotely.
 */
package org.apache.spark.util

import com.nortevik.spark.profiler.{AsyncProfiler, AsyncProfilerWorker, LocalProfilerService, ProfilerService}

import org.apache.spark.SparkConf
import org.apache.spark.rpc.RpcEnv
import org.apache.spark.scheduler.{LiveListenerBus, SparkListener, SparkListenerExecutorRemoved}

object ProfilerEnv {
  val ENDPOINT_NAME: String = "PROFILER_SERVICE"

  def create(
      conf: SparkConf,
      executorId: String,
      isDriver: Boolean,
      isLocal: Boolean,
      listenerBus: LiveListenerBus,
      rpcEnv: RpcEnv): (ProfilerService, LocalProfilerService) = {

    /** Create a slave for providing local profiler capabilities. */
    def createLocalService(master: ProfilerMaster): LocalProfilerService = {
      val slave = new LocalProfilerService(
        executorId, master, conf, AsyncProfiler.tryCreate(), new AsyncProfilerWorker)
      // A slave that cannot profile is still returned but never registered with the master.
      if (slave.canProfile) {
        master.add(executorId, slave)
      }
      slave
    }

    if (isLocal) {
      val master = new ProfilerService(executorId, isLocal)
      return (master, createLocalService(master))
    }

    if (isDriver) {
      val master = new ProfilerService(executorId, isLocal)
      // Executors look this endpoint up by ENDPOINT_NAME via RpcUtils.makeDriverRef.
      rpcEnv.setupEndpoint(ENDPOINT_NAME, new ProfilerMasterEndpoint(master, rpcEnv))
      listenerBus.addToManagementQueue(new SparkListener {
        // Removal uses the executor id the slave was added under.
        override def onExecutorRemoved(executorRemoved: SparkListenerExecutorRemoved): Unit = {
          master.remove(executorRemoved.executorId)
        }
      })
      return (master, createLocalService(master))
    }

    // The executor's own ProfilerService is separate from this remote master.
    val master = new RemoteProfilerMaster(
      RpcUtils.makeDriverRef(ENDPOINT_NAME, conf, rpcEnv), rpcEnv)
    (new ProfilerService(executorId, isLocal), createLocalService(master))
  }
}
