/*
 * Binds SubResultCache's abstract metadata, get-result and put-result types to concrete case
 * classes over Java data streams.
 */
package org.apache.spark

import java.io.{DataInputStream, DataOutputStream}

package object subresultcache {
  case class CacheMetaData(lastModified: Long, userMetadata: Map[String, String])
    extends SubResultCache.Metadata

  /**
   * A read yields both the stored metadata and an input stream, whereas a write yields only an
   * output stream.
   */
  case class SubResultCacheGetResult(metadata: CacheMetaData,
                                     inputStream: DataInputStream)
    extends SubResultCache.CacheGetResult[DataInputStream]

  case class SubResultCachePutResult(outputStream: DataOutputStream)
    extends SubResultCache.CachePutResult[DataOutputStream]
}
