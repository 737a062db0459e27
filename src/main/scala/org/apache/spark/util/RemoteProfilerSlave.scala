/*
 * Driver-side ProfilerSlave relaying start and stop to an executor's slave endpoint as one-way
 * messages.
 */
package org.apache.spark.util

import com.nortevik.spark.profiler.RunParameters

import org.apache.spark.rpc.RpcEndpointRef

class RemoteProfilerSlave(endpoint: RpcEndpointRef) extends ProfilerSlave {
  override def start(parameters: RunParameters): Unit = {
    endpoint.send(StartProfiling(parameters))
  }

  override def stop(): Unit = {
    endpoint.send(StopProfiling())
  }
}
