/*
 * Executor-side ProfilerMaster forwarding everything to the driver's endpoint as one-way messages.
 */
package org.apache.spark.util

import org.apache.spark.rpc.{RpcEndpointRef, RpcEnv}

class RemoteProfilerMaster(endpoint: RpcEndpointRef, rpcEnv: RpcEnv)
  extends ProfilerMaster {

  override def result(executorId: String, runId: String, path: Option[String], done: Boolean)
  : Unit = {
    endpoint.send(ReturnProfileResult(executorId, runId, path, done))
  }

  override def add(executorId: String, slave: ProfilerSlave): Unit = {
    // The slave is published on this executor's RpcEnv first, so the driver gets a reference to
    // command.
    val ref = rpcEnv.setupEndpoint(ProfilerEnv.ENDPOINT_NAME, new ProfilerSlaveEndpoint(slave, rpcEnv))
    endpoint.send(AddProfilerSlave(executorId, ref))
  }
}
