/*
 * Reports whether the RAPIDS SQL plugin is in effect: the active SparkContext must hold a plugin
 * whose class name contains NVIDIA_SQL_PLUGIN, and the configured flag must be true.
 */
package org.apache.spark

private[spark] trait AbstractKnownPlugins {
  def isNvidiaRapidsEnabled(getConfString: String => String): Boolean
  def hasNvidiaSQLPlugin: Boolean
}

private[spark] object KnownPlugins extends AbstractKnownPlugins {
  val NVIDIA_SQL_PLUGIN: String = "com.nvidia.spark.SQLPlugin"
  val RAPIDS_SQL_CONF_KEY: String = "spark.rapids.sql.enabled"
  val RAPIDS_SQL_CONF_DEFAULT: Boolean = true

  override def hasNvidiaSQLPlugin: Boolean = {
    // With no active SparkContext this is false.
    SparkContext.getActive.exists { sc =>
      sc.getPlugins.exists { x =>
        x.getClass.getName.contains(NVIDIA_SQL_PLUGIN)
      }
    }
  }

  override def isNvidiaRapidsEnabled(getConfString: String => String): Boolean = {
    // Short-circuits, so the configuration is read only when the plugin is loaded.
    hasNvidiaSQLPlugin && isRapidsEnabled(getConfString)
  }

  private def isRapidsEnabled(getConfString: String => String): Boolean = {
    try {
      getConfString(KnownPlugins.RAPIDS_SQL_CONF_KEY).toBoolean
    } catch {
      // a missing key falls back to the default
      case _: NoSuchElementException => KnownPlugins.RAPIDS_SQL_CONF_DEFAULT
    }
  }
}
