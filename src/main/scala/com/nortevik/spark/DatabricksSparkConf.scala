/*
 * Declares the typed Spark configuration entries that the library reads, built through the shim's
 * configBuilder because Spark's ConfigBuilder is private[spark]. Each val is a ConfigEntry that
 * the shim's implicit get reads from a SparkConf. An entry made with createWithDefault or
 * createWithDefaultString gives its default when the key is unset. An entry made with
 * createOptional gives an Option, which is None when the key is unset. The nested objects group
 * the profiler, Python security and secret redaction entries under their own key prefixes.
 */
package com.nortevik.spark

import java.util.concurrent.TimeUnit

import org.apache.spark.network.util.ByteUnit
import org.apache.spark.shims.ShimSparkConf.configBuilder

/** The configuration entries that this library reads from the SparkConf. */
object DatabricksSparkConf {

  /**
   * A per-id cap: with it set to 2, adding a, b and c under one id keeps b and c, as
   * AdviceStoreTest checks.
   */
  val ADVICE_STORE_NUM_ADVICE_RETAINED_PER_ID =
    configBuilder("spark.adviceStore.numAdviceRetainedPerId")
      .doc("Maximum number of advice kept for one execution id or job group id.")
      .intConf
      .createWithDefault(50)

  /**
   * The id limits count whole ids, not advice. With 2 executions retained, adding ids 1, 2 and 3
   * leaves 2 entries, and id 1 gives no advice.
   */
  val ADVICE_STORE_NUM_EXECUTIONS_RETAINED =
    configBuilder("spark.adviceStore.numExecutionsRetained")
      .doc("Maximum number of execution ids whose advice is kept.")
      .longConf
      .createWithDefault(1000L)

  /**
   * With the limit at 1, the test's second group g2 evicts g1, so g1 then gives Nil.
   */
  val ADVICE_STORE_NUM_JOB_GROUPS_RETAINED =
    configBuilder("spark.adviceStore.numJobGroupsRetained")
      .doc("Maximum number of job group ids whose advice is kept.")
      .longConf
      .createWithDefault(1000L)

  val WSFS_RPC_PORT =
    configBuilder("spark.wsfs.rpcPort")
      .doc("Port on localhost of the workspace file system daemon's HTTP API.")
      .intConf
      .createWithDefault(7071)

  /**
   * The entry is an Option[String], so with the key unset there is no class name to look for.
   */
  val DATABRICKS_EVENT_LOGGING_LISTENER_CLASS_NAME =
    configBuilder("spark.eventLogging.listenerClassName")
      .doc("Class name of the event logging listener among spark.extraListeners.")
      .stringConf
      .createOptional

  /**
   * Three states: None when unset, Some(true) or Some(false). The doc names only false as removing
   * the listener.
   */
  val DATABRICKS_EVENT_LOG_ENABLED =
    configBuilder("spark.eventLogging.enabled")
      .doc("When false, the event logging listener is removed from spark.extraListeners.")
      .booleanConf
      .createOptional

  /**
   * timeConf(TimeUnit.SECONDS) reads the value as a Long number of seconds. The default "1h" reads
   * as 3600, and "30min" would read as 1800.
   */
  val EVENT_LOG_ROTATION_INTERVAL =
    configBuilder("spark.eventLog.rotation.interval")
      .doc("Minimum time between two rotations of the event log file.")
      .timeConf(TimeUnit.SECONDS)
      .createWithDefaultString("1h")

  /**
   * bytesConf(ByteUnit.BYTE) reads a size string as a Long count of bytes in 1024-based units, so
   * the default "1m" gives 1048576.
   */
  val EVENT_LOG_ROTATION_MIN_FILE_SIZE =
    configBuilder("spark.eventLog.rotation.minFileSize")
      .doc("Size that the event log file must reach before it is rotated.")
      .bytesConf(ByteUnit.BYTE)
      .createWithDefaultString("1m")

  val EVENT_LOG_ROTATION_MAX_FILES_TO_RETAIN =
    configBuilder("spark.eventLog.rotation.maxFilesToRetain")
      .doc("Number of newest rotated event log files that are kept.")
      .intConf
      .createWithDefault(10)

  val SUB_RESULT_CACHE_ENABLED =
    configBuilder("spark.subResultCache.enabled")
      .doc("Whether the sub-result cache implementation is loaded and used.")
      .booleanConf
      .createWithDefault(false)

  val SUB_RESULT_CACHE_IMPLEMENTATION =
    configBuilder("spark.subResultCache.implementation")
      .doc("Class name of the sub-result cache, with a public no-argument constructor.")
      .stringConf
      .createWithDefault("")

  object Profiler {
    val PROFILER_PATH =
      configBuilder("spark.profiler.path")
        .doc("Directory, on any Hadoop file system, that profile results are copied to.")
        .stringConf
        .createWithDefaultString(null)

    /**
     * An Option[String], read with no fallback when unset.
     */
    val CLUSTER_ID =
      configBuilder("spark.profiler.clusterId")
        .doc("Sub-directory of the profiler path for this cluster's results.")
        .stringConf
        .createOptional
  }

  object PythonSecurity {
    /**
     * Every flag gets the spark.pythonSecurity. prefix, is a boolean and defaults to false. For
     * example, "dfAcls.enabled" becomes the key spark.pythonSecurity.dfAcls.enabled.
     */
    private def flag(name: String, doc: String) =
      configBuilder(s"spark.pythonSecurity.$name").doc(doc).booleanConf.createWithDefault(false)

    val ENABLE_CREDENTIAL_PASSTHROUGH =
      flag("credentialPassthrough.enabled", "Whether credential passthrough is enabled.")
    val ENABLE_DF_ACLS = flag("dfAcls.enabled", "Whether DataFrame ACLs are enforced.")
    val ENABLE_DF_ACLS_FILE_ACCESS =
      flag("dfAcls.fileAccess.enabled", "Whether DataFrame ACLs guard file access.")
    val ONLY_ALLOW_TRUSTED_FILESYSTEMS =
      flag("onlyTrustedFilesystems.enabled", "Whether Python may use only trusted file systems.")
    val ENABLE_PROCESS_ISOLATION =
      flag("processIsolation.enabled", "Whether Python processes are isolated.")
    val ENABLE_IPTABLES = flag("iptables.enabled", "Whether iptables rules confine Python.")
    val ENABLE_PY4J_SECURITY = flag("py4jSecurity.enabled", "Whether py4j calls are checked.")
    val SHOULD_RUN_AS_LOW_PRIVILEGE_USER =
      flag("lowPrivilegeUser.enabled", "Whether Python runs as a low-privilege user.")
    val USE_FILE_BASED_COLLECT =
      flag("fileBasedCollect.enabled", "Whether collect hands results to Python in a file.")
    val SPARK_PYTHON_TO_JVM_TRUSTED_DATA_TRANSFER_ENABLED =
      flag("trustedDataTransfer.enabled", "Whether Python sends data to the JVM as trusted.")

    /**
     * The entry yields the raw string, so whoever reads it splits it on commas.
     */
    val TRUSTED_FILESYSTEMS =
      configBuilder("spark.pythonSecurity.trustedFilesystems")
        .doc("Comma-separated class names of the file systems that Python may use.")
        .stringConf
        .createWithDefault("")

    val CREDENTIAL_PASSTHROUGH_DEPENDENCY_DOWNLOAD_DISALLOWED_SCHEMES =
      configBuilder("spark.pythonSecurity.credentialPassthrough.disallowedDownloadSchemes")
        .doc("Comma-separated schemes that dependencies may not be downloaded from under " +
          "credential passthrough.")
        .stringConf
        .createWithDefault("")

    /**
     * Optional, so an unset key gives None rather than a class name.
     */
    val ADLS_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME =
      configBuilder("spark.pythonSecurity.adls.tokenProviderClassName")
        .doc("Token provider class for ADLS under credential passthrough.")
        .stringConf
        .createOptional

    val ADLS_GEN2_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME =
      configBuilder("spark.pythonSecurity.adlsGen2.tokenProviderClassName")
        .doc("Token provider class for ADLS Gen2 under credential passthrough.")
        .stringConf
        .createOptional
  }

  object SecretRedactor {
    /**
     * The entry gives the whole value as one string. Splitting it on commas and decoding the
     * Base64 names is left to the caller.
     */
    val SPARK_SECRET_CONF_KEYS_TO_REDACT =
      configBuilder("spark.secretRedactor.confKeys")
        .doc("Comma-separated Base64 names of the Spark conf keys that hold secrets.")
        .stringConf
        .createWithDefault("")

    val SPARK_SECRET_ENVVAR_KEYS_TO_REDACT =
      configBuilder("spark.secretRedactor.envVarKeys")
        .doc("Comma-separated Base64 names of the environment variables that hold secrets.")
        .stringConf
        .createWithDefault("")
  }
}
