/*
 * Executor-side RPC endpoint turning StartProfiling and StopProfiling messages into calls on the
 * local ProfilerSlave.
 */
package org.apache.spark.util

import org.apache.spark.rpc.{RpcEnv, ThreadSafeRpcEndpoint}

class ProfilerSlaveEndpoint(service: ProfilerSlave, override val rpcEnv: RpcEnv)
  extends ThreadSafeRpcEndpoint {

  override def receive: PartialFunction[Any, Unit] = {
    case StartProfiling(parameters) => service.start(parameters)
    case StopProfiling() => service.stop()
  }
}
