/*
 * Defines the runtime exception raised when a Python security check rejects an operation.
 */
package org.apache.spark.api.python

class PythonSecurityException(message: String) extends RuntimeException(message)
