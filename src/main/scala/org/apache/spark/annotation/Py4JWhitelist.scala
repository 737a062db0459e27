package org.apache.spark.annotation

/** Marks a member that Python may reach through py4j. */
class Py4JWhitelist extends scala.annotation.StaticAnnotation
