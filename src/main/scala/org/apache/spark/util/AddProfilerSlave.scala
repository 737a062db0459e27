/*
 * Message registering an executor's slave endpoint with the driver's master.
 */
package org.apache.spark.util

import org.apache.spark.rpc.RpcEndpointRef

case class AddProfilerSlave(executorId: String, serviceRef: RpcEndpointRef)
