package org.apache.spark.util

/** Helpers about OS users; DatabricksUtils keeps a replaceable instance. */
class UserUtils
