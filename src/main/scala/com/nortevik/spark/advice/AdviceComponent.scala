package com.nortevik.spark.advice

/** One part of an advice; toMap is the form in which it is recorded. */
trait AdviceComponent {
  def toMap: Map[String, Any] = Map.empty
}
