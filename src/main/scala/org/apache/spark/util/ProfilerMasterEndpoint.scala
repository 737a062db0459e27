/*
 * Driver-side RPC endpoint that hands slave registrations and profile results to the wrapped
 * ProfilerMaster, wrapping each slave reference so the master can command it.
 */
package org.apache.spark.util

import org.apache.spark.rpc.{RpcEnv, ThreadSafeRpcEndpoint}

class ProfilerMasterEndpoint(service: ProfilerMaster, override val rpcEnv: RpcEnv)
  extends ThreadSafeRpcEndpoint {

  override def receive: PartialFunction[Any, Unit] = {
    case AddProfilerSlave(executorId, ref) =>
      service.add(executorId, new RemoteProfilerSlave(ref))
    case ReturnProfileResult(executorId, runId, path, done) =>
      service.result(executorId, runId, path, done)
  }
}
