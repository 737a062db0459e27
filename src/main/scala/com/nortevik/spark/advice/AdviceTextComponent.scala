package com.nortevik.spark.advice

/**
 * An advice component that delivers textual formatted strings.
 */
trait AdviceTextComponent extends AdviceComponent {

  /**
   * Component text content with optional parameters.
   * Parameters are specified as placeholders substituted with actual value
   * using ${} code.
   */
  val content: String

  /**
   * Optional component parameters: key-value map.
   * Text component may define any number of parameters as key-value pairs.
   */
  val params: Map[String, Any]

  /**
   * Base-class entries come first, so a "content" or "params" key from super is replaced by this
   * component's values.
   */
  override def toMap: Map[String, Any] = {
    super.toMap ++ Map(
      "content" -> this.content,
      "params" -> this.params
    )
  }

  override def toString(): String = {
    var result = this.content
    for ((paramName, paramValue) <- params) {
      // Example: "Use ${n} cores" with n -> 4 gives "Use 4 cores". Placeholders with no matching
      // key stay as written, and a null value throws.
      result = result.replace("${" + paramName + "}", paramValue.toString)
    }
    result
  }
}
