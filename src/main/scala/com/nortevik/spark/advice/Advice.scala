package com.nortevik.spark.advice

/**
 * Advice for a query or job, made of components. Advice that concerns the same thing can be
 * combined: tryCombine gives the combined advice, or None when the two cannot be combined.
 */
trait Advice {
  def adviceTag: String

  def version: Int

  def components: Seq[AdviceComponent]

  def tryCombine(other: Advice): Option[Advice]
}
