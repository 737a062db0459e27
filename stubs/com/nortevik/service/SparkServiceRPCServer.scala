// Stand-in for the client product's RPC server, which is not rebuilt here. Loading this object
// registers a SparkServerShim that keeps a class loader per session and maps client accumulator
// ids onto the accumulators registered on the server, in order. Test and example classpath only.
package com.nortevik.service

import java.net.URLClassLoader

import scala.collection.mutable

import com.nortevik.spark.util.{SparkServerContext, SparkServerShim}

import org.apache.spark.util.AccumulatorV2

object SparkServiceRPCServer {
  SparkServerContext.serverShim.set(new SparkServerShim {
    private val loaders = mutable.Map[String, ClassLoader]()
    private val registered = mutable.ArrayBuffer[AccumulatorV2[_, _]]()
    private val accumulatorIds = mutable.Map[Long, Long]()

    override def getIsolatedClassLoader(sessionUUID: String): Option[ClassLoader] = synchronized {
      Some(loaders.getOrElseUpdate(sessionUUID,
        new URLClassLoader(Array(), getClass.getClassLoader)))
    }

    override def mapAccumulatorId(clientId: Long): Long = synchronized {
      accumulatorIds.getOrElseUpdate(clientId, registered(accumulatorIds.size).id)
    }

    override def registerAccumulator(acc: AccumulatorV2[_, _]): Unit = synchronized {
      registered += acc
    }

    override def reset(): Unit = synchronized {
      loaders.clear()
      registered.clear()
      accumulatorIds.clear()
    }
  })
}
