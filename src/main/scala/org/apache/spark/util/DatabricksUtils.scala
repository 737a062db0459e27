package org.apache.spark.util

import java.io._
import java.util.concurrent.locks.Lock
import java.util.zip.ZipInputStream

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.DatabricksSparkConf.DATABRICKS_EVENT_LOGGING_LISTENER_CLASS_NAME
import com.nortevik.spark.DatabricksSparkConf.DATABRICKS_EVENT_LOG_ENABLED
import com.google.common.io.BaseEncoding
import com.google.common.util.concurrent.Striped
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.apache.hadoop.fs._
import org.apache.hadoop.conf.Configuration
import org.apache.spark._
import org.apache.spark.api.python.PythonSecurityUtils
import org.apache.spark.internal.Logging
import org.apache.spark.internal.config.EXTRA_LISTENERS
import org.apache.spark.internal.config.PYSPARK_DRIVER_PYTHON
import org.apache.spark.internal.config.PYSPARK_PYTHON
import org.apache.spark.internal.config.ConfigEntry
import org.apache.spark.shims.ShimUtils
import org.apache.spark.shims.ShimUtils.CommandRunners
import org.apache.spark.annotation.Py4JWhitelist

import scala.annotation.meta.getter
import scala.collection.mutable
import scala.util.control.NonFatal

// scalastyle:off
object DatabricksUtils extends Logging {

  // Filename for the .condarc file which is created while making conda clone for every session
  // to disable safety-checks
  private val CONDA_CLONE_RC_FILE = "conda-clone.condarc"
  private object condaCloneRcFileLock

  var userUtils: UserUtils = new UserUtils

  private val pipCommonOptions = Seq("--disable-pip-version-check")

  private val stripedLocks = Striped.lazyWeakLock(1000)

  val CLUSTER_WIDE_LIBRARY_PREFIX = "__clusterWide_lib_"

  // This pattern should not be used to validate as
  //  "__clusterWide_lib_[0-9]+_dummy-name.egg" is also valid.
  val CLUSTER_WIDE_LIBRARY_PATTERN = (CLUSTER_WIDE_LIBRARY_PREFIX + "[0-9]+_").r

  /**
   * A spark property to indicate a nfs directory for a cluster-wide virtualenv.
   */
  val NFS_CLUSTER_WIDE_VIRTUAL_ENV = "spark.databricks.driverNfs.clusterWideVirtualEnv"

  val PYTHON_PROCESS_UNIQUIFIER_PROPERTY = "spark.databricks.pythonProcess.uniquifier"

  // The prefix for temporary files that are isolated on a per-library basis.
  @(Py4JWhitelist @getter)
  val ISOLATED_LIBRARY_PREFIX = "__dbutils_lib_"

  // Filename for the environment yaml file which is used for isolated environment creation
  // in the entry point
  val CONDA_ENV_YAML_POSTFIX = "_environment.yml"

  // Filename for the conda run command used for running REPL under isolated environment on driver
  val CONDA_RUN_CMD_POSTFIX = "_conda_run_cmd.sh"

  // The path to the conda.sh on DBFS Conda packages
  val DATABRICKS_CONDA_SH_PATH = "/databricks/conda/etc/profile.d/conda.sh"

  // Filename for the requirement file for virtualenv-managed environment
  val PIP_REQUIREMENTS_FILE_POSTFIX = "requirements.txt"

  // Name of the directory under the first local dir that holds the python virtualenvs
  @(Py4JWhitelist @getter)
  val PYTHON_VIRTUALENV_ROOTDIR_NAME = "pythonVirtualEnvDirs"


  def getFilteredExtraListeners(conf: SparkConf): Seq[String] = {
    // An unset EXTRA_LISTENERS is treated as an empty list, so every branch below works on a Seq
    // and never on null.
    val extraListeners: Seq[String] = conf.get(EXTRA_LISTENERS).getOrElse(Seq())
    // Three outcomes. If the flag is unset, the list is returned as is. If it is true, the list is
    // also returned as is and only the reason is logged. If it is false, the event logging
    // listener class is removed from the list.
    conf.get(DATABRICKS_EVENT_LOG_ENABLED) match {
      case None =>
        // Use legacy spark listener registration code path if the flag is not set.
        extraListeners
      case Some(eventLogEnabled: Boolean) =>
        // The class name is required whenever the flag is set, even when it is false, because the
        // false branch needs it to know what to remove.
        val eventLogListenerClassName = conf.get(DATABRICKS_EVENT_LOGGING_LISTENER_CLASS_NAME)
          .getOrElse(throw new SparkException(
          s"${DATABRICKS_EVENT_LOGGING_LISTENER_CLASS_NAME.key} must be set when " +
            s"${DATABRICKS_EVENT_LOG_ENABLED.key} is set"))
        if (eventLogEnabled) {
          if (!extraListeners.isEmpty && !extraListeners.contains(eventLogListenerClassName)) {
            logInfo(
              s"Disabling Databricks event logging listener because ${EXTRA_LISTENERS.key} does " +
                s"not contain the Databricks event logger class")
          } else if (extraListeners.isEmpty) {
            logInfo(
              s"Disabling Databricks event logging listener because ${EXTRA_LISTENERS.key} = is an" +
                s" empty string")
          }
          extraListeners
        } else {
          logInfo(
            s"Disabling Databricks event logging listener because" +
              s" ${DATABRICKS_EVENT_LOG_ENABLED.key} = false")
          extraListeners.filterNot(_ == eventLogListenerClassName)
        }
    }
  }

  /**
   * Normalizes a conf value by parsing it with the registered config entry of `key` and
   * converting it back to a string. Unknown keys and unparsable values are returned unchanged.
   */
  def normalizeSparkConfStringValue(key: String, stringValue: String): String = {
    // Null and "" are returned before the registry lookup, so no converter ever sees them.
    if (stringValue == null || stringValue == "") {
      stringValue
    } else {
      Option(ConfigEntry.findEntry(key)) match {
        case None =>
          // Custom keys have no registered config entry, keep the value as is.
          stringValue
        case Some(entry) =>
          try {
            val parsedValue = entry.valueConverter(stringValue)
            entry.stringConverter(parsedValue)
          } catch {
            case NonFatal(_) =>
              // this could happen for any number of reasons, for example:
              // - the config entry's value converter is too strict (consider things like KMG).
              // - the entry is simply an invalid value.
              stringValue
          }
      }
    }
  }

  /**
   * Download a DBFS zip file and unzip it to `localDir`.
   */
  def unzipFromFile(
      fs: FileSystem,
      dbfsZipFile: Path,
      localDir: File): Seq[File] = {
    val files = new mutable.ArrayBuffer[File]()
    val in = new ZipInputStream(fs.open(dbfsZipFile))
    var out: OutputStream = null
    try {
      var entry = in.getNextEntry
      while (entry != null) {
        if (!entry.isDirectory) {
          // Only the last path component of each entry is kept, so nested entries land flat in
          // localDir. For example, "pkg/dist/a.whl" becomes localDir/a.whl.
          val fileName = localDir.toPath.resolve(entry.getName).getFileName.toString
          val outFile = new File(localDir, fileName)
          files += outFile
          out = new FileOutputStream(outFile)
          IOUtils.copy(in, out)
          // Each output stream is closed before the next entry is opened. The finally block then
          // closes `out` a second time, which has no effect on an already closed FileOutputStream.
          out.close()
          in.closeEntry()
        }
        entry = in.getNextEntry
      }
      in.close()  // so that any error in closing does not get ignored
      logInfo(s"Unzipped from $dbfsZipFile\n\t${files.mkString("\n\t")}")
    } finally {
      // Close everything no matter what happened
      IOUtils.closeQuietly(in)
      IOUtils.closeQuietly(out)
    }
    files
  }

  def getLowPrivilegedUsername(id: String): String = {
    // The result is never longer than 32 characters. With a 36-character UUID id, "spark-" + id is
    // 42 characters, so only the first 26 characters of the id are kept.
    ("spark-" + id).slice(0, 32)
  }
  /**
   * Given the python exec path for the main virtualenv, it returns the corresponding pip exec path.
   */
  private def getPipExecForPython(pythonExec: String): String = {
    if (pythonExec.startsWith(File.separator)) {
      // The python exec is represented as an absolute path.
      val pathComponents = pythonExec.split(File.separator)
      // The path of pip is "/".join(other_components, 'pip')
      (pathComponents.dropRight(1) :+ "pip").mkString(File.separator)
    } else {
      // pythonExec is just a command name, like python3
      pythonExec.replace("python", "pip")
    }
  }

  /**
   * Return the python & pip executables for initializing and retrieving the libs to install
   * for the virtual environment identified by (isolationId, pythonExec).
   * This command is called in driver side, which can never be conda runtime.
   */
  private def getPipExecForPythonVirtualEnv(
      conf: SparkConf, isolationId: String, pythonExec: String): Seq[String] = {
    val virtualEnvDir = getOrCreatePythonVirtualEnvDir(conf, isolationId, pythonExec)

    val virtualEnvPython = virtualEnvDir + "/bin/python"
    val virtualEnvPip = virtualEnvDir + "/bin/pip"
    val virtualEnvPipObj = new File(virtualEnvPip)
    if (virtualEnvPipObj.exists()) {
      Seq(virtualEnvPython, virtualEnvPip)
    } else {
      throw new SparkException(s"InternalError: pip is not installed for $virtualEnvDir")
    }
  }

  /**
   * Return the python & pip executables for the library file identified by libFileName.
   * This command should be only called on drivers, because some libs file are uploaded
   * for installation on the driver only.
   */
  private def getPipExec(conf: SparkConf, libFileName: String): Seq[String] = {
    // Resolution order is driver conf, executor conf, driver env var, executor env var, then plain
    // "python".
    val pythonExec = conf.get(PYSPARK_DRIVER_PYTHON)
      .orElse(conf.get(PYSPARK_PYTHON))
      .orElse(sys.env.get("PYSPARK_DRIVER_PYTHON"))
      .orElse(sys.env.get("PYSPARK_PYTHON"))
      .getOrElse("python")
    // An encoded (isolated) name selects that session's virtualenv and yields [python, pip]. Any
    // other name yields only the pip that sits next to the base interpreter.
    decodeIsolatedLibraryName(libFileName) match {
      case Some((isolationId, origName)) =>
        // Library file is uploaded by user
        getPipExecForPythonVirtualEnv(conf, isolationId, pythonExec)
      case None =>
        // Library file is platform-provided file for all users
        Seq(getPipExecForPython(pythonExec))
    }
  }

  /**
   * Return the pip command that installs the wheel `whl`, looking up dependencies in `whlHouse`.
   */
  private def getWhlInstallationCommand(
      pipExec: Seq[String],
      whl: String,
      whlHouse: File): Seq[String] = {
    // --find-links lets pip resolve the wheel's dependencies from the other files in the same
    // directory.
    pipExec ++ Seq(
        "install",
        "--upgrade",
        "--find-links=" + whlHouse.getCanonicalPath,
        whl) ++ pipCommonOptions
  }

  def getWhlInstallationCommandSeq(
    whlFile: File, conf: SparkConf): Seq[String] = {
    // The pip executable must be chosen from the still-encoded file name. The next call moves the
    // file to its original name, which no longer decodes to an isolation id.
    val pipExec = getPipExec(conf, whlFile.getName)
    val targetWhlFile = getIsolatedLibraryFileForWhl(
      whlFile, conf.get(DatabricksSparkConf.PythonSecurity.SHOULD_RUN_AS_LOW_PRIVILEGE_USER))

    getWhlInstallationCommand(pipExec, targetWhlFile.getAbsolutePath, targetWhlFile.getParentFile)
  }

  def unzipAndGetWhlInstallationCommandSeqs(
      zipFile: File, targetDir: File,
      conf: SparkConf,
      hadoopConf: Configuration): Seq[Seq[String]] = {
    val pipExec = getPipExec(conf, zipFile.getName)
    // For example, "x.wheelhouse.zip" is unpacked into targetDir/x.
    val subDir = new File(targetDir, zipFile.getName.stripSuffix(".wheelhouse.zip"))
    if (!subDir.exists()) subDir.mkdir()

    val zipFilePath = new Path(zipFile.getCanonicalFile.toURI.toString)
    val allFiles = unzipFromFile(zipFilePath.getFileSystem(hadoopConf), zipFilePath, subDir)

    val user = decodeIsolatedLibraryName(zipFile.getName) match {
      case Some((isoId: String, _: String)) =>
        if (conf.get(DatabricksSparkConf.PythonSecurity.SHOULD_RUN_AS_LOW_PRIVILEGE_USER)) {
          Some(getLowPrivilegedUsername(isoId))
        } else {
          None
        }
      // This is for platform's default python environment, which is shared by all users,
      // that's why we don't set low privilege here.
      case None =>
        None
    }

    // Ownership changes only for isolated libraries when running as a low-privilege user. Every
    // unzipped file is chowned, not only the wheels.
    if (user.isDefined) {
      FileUtil.setOwner(subDir, user.get, user.get)
      allFiles.foreach(whl => FileUtil.setOwner(whl, user.get, user.get))
    }

    // Sorting by path makes the order of the install commands deterministic. Files that are not
    // .whl are unpacked but get no command.
    allFiles
      .map(_.getAbsolutePath)
      .sorted
      .withFilter(_.endsWith(".whl"))
      .map(whl => getWhlInstallationCommand(pipExec, whl, subDir))
  }

  /**
   * Return the command to install the library identified by `pypiFile` on the driver.
   */
  def getPyPIInstallationCommandSeq(
      pypiFile: File,
      conf: SparkConf): Seq[String] = {
    val pipExec = getPipExec(conf, pypiFile.getName)
    val (pkg, version, repo, extras) = readPyPIInstallationInfo(pypiFile)
    if (pkg == null || pkg.isEmpty) {
      throw new SparkException("No pypi package is specified for the library installation")
    }
    // For example, pkg "foo", extras "bar" and version "1.0" give "foo[bar]==1.0". A missing line
    // in the file reads as null and means "not given".
    val pkgWithExtras = if (extras != null && !extras.isEmpty()) {
      s"""$pkg[$extras]"""
    } else {
      pkg
    }
    val projectSeq = {
      if (version == null || version.isEmpty) {
        Seq("install", pkgWithExtras)
      } else {
        Seq("install", s"""$pkgWithExtras==$version""")
      }
    }
    val repoSeq = {
      if (repo == null || repo.isEmpty) {
        Seq()
      } else {
        Seq("--index-url", repo)
      }
    }
    pipExec ++ projectSeq ++ repoSeq ++ pipCommonOptions
  }

  /**
   * Read (pypi-package, pypi-version, pypi-repo, pypi-extras) from a file.
   */
  private def readPyPIInstallationInfo(pypiFile: File): (String, String, String, String) = {
    // The reader is built outside the try, so a missing file surfaces as an unwrapped
    // FileNotFoundException. Only read errors are wrapped.
    val reader = new BufferedReader(new FileReader(pypiFile))
    try {
      val pkg = reader.readLine()
      val version = reader.readLine()
      val repo = reader.readLine()
      val extras = reader.readLine()
      (pkg, version, repo, extras)
    } catch {
      case ex: IOException =>
        throw new SparkException(
          s"Failed to read pypi installation information in ${pypiFile.getAbsolutePath}", ex)
    } finally {
      reader.close()
    }
  }

  /**
   * If the `libFile` is isolated for a Python virtualenv, return a new file which renames the
   * file name from encoded string to the original library file name.
   *
   * Wheel requires a standard naming convention and if it is not followed then you might get an
   * error like `not a valid wheel filename`
   */
  private def getIsolatedLibraryFileForWhl(
      libFile: File,
      runAsLowPrivilegeUser: Boolean): File = {
    val fileName = libFile.getName
    decodeIsolatedLibraryName(fileName) match {
      case Some((isolationId, origName)) =>
        val user = getLowPrivilegedUsername(isolationId)
        val isolatedLibDir = new File(
          libFile.getParentFile, s"isolatedLibDir-${isolationId}")
        // The lock is keyed by directory path so that concurrent installs for one isolation id
        // create the directory once. Ownership is set only by the call whose mkdir succeeded.
        withStripedLock (isolatedLibDir.getAbsolutePath) {
          if (!isolatedLibDir.exists()) {
            if (isolatedLibDir.mkdir() && runAsLowPrivilegeUser) {
              FileUtil.setOwner(isolatedLibDir, user, user)
            }
          }
        }
        val newFile = new File(isolatedLibDir, origName)
        logInfo(s"Rename file ${libFile.getAbsolutePath} to ${newFile.getAbsolutePath}")
        // pip parses the wheel file name, so the file must carry its original name rather than the
        // encoded one.
        libFile.renameTo(newFile)
        if (runAsLowPrivilegeUser) FileUtil.setOwner(newFile, user, user)
        newFile

      case None =>
        libFile
    }
  }

  def getRequirementsFileInstallationCommandSeq(requirement: File, conf: SparkConf): Seq[String] = {
    val pipExec = getPipExec(conf, requirement.getName())
    pipExec ++ Seq("install", "-r", requirement.getAbsolutePath) ++ pipCommonOptions
  }

  private def withStripedLock(key: String)(f: => Unit): Unit = {
    // The stripes are reentrant locks that serialize threads in this JVM only. Distinct keys can
    // share one of the 1000 stripes, so taking locks on two different keys in opposite orders in
    // two threads could block both.
    val l: Lock = stripedLocks.get(key)
    l.lock()
    try {
      f
    } finally {
      l.unlock()
    }
  }

  private def getOrCreateVirtualEnvRootDir(conf: SparkConf): String = {
    val localDirs = Utils.getConfiguredLocalDirs(conf)
    if (localDirs.isEmpty) {
      throw new IOException("Failed to get configured local dirs!")
    }
    // Only the first configured local dir is used, so every virtualenv lives under
    // <localDir0>/pythonVirtualEnvDirs.
    val rootDir = new File(localDirs(0))
    withStripedLock (rootDir.getAbsolutePath) {
      rootDir.mkdirs()
    }
    val virtualenvDir = new File(rootDir, PYTHON_VIRTUALENV_ROOTDIR_NAME)
    withStripedLock (virtualenvDir.getAbsolutePath) {
      virtualenvDir.mkdirs()
      if (conf.get(DatabricksSparkConf.PythonSecurity.SHOULD_RUN_AS_LOW_PRIVILEGE_USER)) {
        // Mode 1730 sets the sticky bit, which lets only the owner of an entry delete or rename
        // it. Group members can create and enter entries but cannot list them, and others get no
        // access.
        FileUtil.setOwner(virtualenvDir, null, "spark-users")
        // Chmod the dir to avoid users from deleting each others files.
        FileUtil.chmod(virtualenvDir.getAbsolutePath, "1730")
      }
    }
    virtualenvDir.getAbsolutePath
  }

  def getPythonVirtualEnvDir(isolationId: String): String = {
    // This requires SparkEnv to be initialized. The result has the form
    // <localDir0>/pythonVirtualEnvDirs/virtualEnv-<isolationId>.
    getOrCreateVirtualEnvRootDir(SparkEnv.get.conf) + s"/virtualEnv-${isolationId}"
  }

  // Get the default root conda environment that Spark driver runs on
  def getCondaRootEnv(): String = sys.env.getOrElse("DATABRICKS_ROOT_CONDA_ENV", "")

  def isCondaRuntime(): Boolean = sys.env.get("DEFAULT_DATABRICKS_ROOT_CONDA_ENV").isDefined

  // Get the scripts that looks like:
  // set -e
  // . /databricks/conda/etc/profile.d/conda.sh > /dev/null
  // conda activate <CONDA_ENV_DIR> > /dev/null
  // exec $@
  def getCondaEnvProcessStartScript(isolationId: String, condaEnvDir: File): File = {
    new File(condaEnvDir, "python_start_" + isolationId + ".sh")
  }

  private def createCondaEnvProcessStartScript(isolationId: String,
      condaEnvDir: File): File = {
    val scriptFile = getCondaEnvProcessStartScript(isolationId, condaEnvDir)

    // This re-takes the isolationId lock that getOrCreatePythonVirtualEnvDir may already hold.
    // That works because the stripes are reentrant.
    withStripedLock (isolationId) {
      // The script is written once per isolation id. An existing file is reused without being
      // rewritten.
      if (!scriptFile.exists()) {
        scriptFile.createNewFile()

        val content =
          s"""|set -e
              |. $DATABRICKS_CONDA_SH_PATH > /dev/null
              |conda activate ${condaEnvDir.getAbsolutePath} > /dev/null
              |exec "$$@"""".stripMargin
        FileUtils.writeStringToFile(scriptFile, content)
      }
    }

    scriptFile
  }

  // Create script <parent of condaEnvDir>/conda_<id>.sh .
  private def createCondaCloneScript(
      condaRoot: String,
      isolationId: String,
      condaEnvDir: File,
      asUser: Option[String]): File = {
    val condaParentDir = condaEnvDir.getParentFile
    val scriptFile = new File(condaParentDir, "conda_" + isolationId + ".sh")
    scriptFile.createNewFile()

    // We need to create .condarc file here. Why?
    //
    // Conda clone operations check if the environment you are trying to clone is *not* corrupted.
    // Corruption here means the json file of all the installed packages which conda checks for
    // sanity against all the files on the disk. To do so it may try look into anaconda.org for the
    // package. Now the packages we install are sometimes not indexed on anaconda.org and thus
    // you may get `PackagesNotFoundError`. Making safety_check disabled avoids this check.
    //
    // Note: ideally we can create just one copy of .condarc file for one root-conda-env. But we
    // are creating a copy here because it's immutable info and won't introduce much diff.
    val condaCloneRcFile = new File(condaParentDir, CONDA_CLONE_RC_FILE)
    // One JVM-wide monitor guards the .condarc file for all parent dirs, not one lock per
    // directory.
    condaCloneRcFileLock.synchronized {
      if (!condaCloneRcFile.exists()) {
        FileUtils.writeStringToFile(condaCloneRcFile,
          s"safety_checks: disabled")
        // The file is made readable by everyone and writable by no one, so the clone can read it
        // even when run for another user.
        condaCloneRcFile.setReadable(true, false)
        condaCloneRcFile.setWritable(false, false)
      }
    }

    val cloneContent =
        s"""|set -e
          |. $DATABRICKS_CONDA_SH_PATH
          |export CONDARC=${condaCloneRcFile.getCanonicalPath}
          |conda list --name $condaRoot --quiet > /dev/null
          |conda create --prefix ${condaEnvDir.getAbsolutePath} --clone $condaRoot -y
          |""".stripMargin
    // Because of "set -e", the appended chown runs only if the clone succeeded.
    val scriptContent: String = asUser match {
      case Some(user) =>
        val setOwner = s"chown -R $user:$user ${condaEnvDir.getAbsolutePath}"
        cloneContent + setOwner + "\n"
      case _ =>
        cloneContent
    }
    FileUtils.writeStringToFile(scriptFile, scriptContent)
    scriptFile
  }

  /**
   * Run the script generated above to create a clone of root conda environment. Also create the
   * script to launch Python REPL in created conda environment.
   */
  def createCondaEnv(condaRoot: String, isolationId: String,
    condaEnvDir: File, asUser: Option[String]): Unit = {
    val cloneScript = createCondaCloneScript(condaRoot, isolationId, condaEnvDir, asUser)
    if (asUser.isDefined) {
      FileUtil.setOwner(cloneScript, asUser.get, null);
    }

    logInfo("Clone env from " + condaRoot + " to prefix " + condaEnvDir.getAbsolutePath)
    // The clone script is deleted only if this call returns.
    val cloneResult = Utils.executeAndGetOutput(Seq("bash", cloneScript.getAbsolutePath))
    // clean up clone script
    cloneScript.delete()
    logInfo("Conda clone result is " + cloneResult)

    val processStartScript = createCondaEnvProcessStartScript(isolationId, condaEnvDir)
    if (asUser.isDefined) {
      FileUtil.setOwner(processStartScript, asUser.get, null);
    }
  }

  def createPythonVirtualEnv(
      pythonExec: String,
      virtualEnvDir: File,
      asUser: Option[String],
      includePip: Boolean = true): Unit = {

    // create virtualenv
    val cmd = Seq("virtualenv",
      virtualEnvDir.getAbsolutePath,
      "-p",
      pythonExec,
      "--no-download", // disable download so it won't try to install latest pip/wheel/setuptools
      "--no-setuptools",
      "--no-wheel") ++ (if (includePip) Nil else Seq("--no-pip"))
    ShimUtils.executeAndGetOutput(cmd, virtualEnvDir.getParentFile, asUser = asUser)
    logInfo("created python virtualenv: " + virtualEnvDir.getAbsolutePath)
  }

  /**
   * For the given virtualenv-generated virtualenvDir, locate the directory which contains
   * the system libs inside the virtualenv.
   */
  def getPythonLibDirFromVirtualenv(virtualEnvDir: File, asUser: Option[String]): String = {
    getPythonLibDirFromExec(virtualEnvDir.getAbsolutePath + "/bin/python", asUser)
  }

  def getPythonLibDirFromExec(pythonExec: String, asUser: Option[String]): String = {
    val command =
      "from distutils.sysconfig import get_python_lib; print(get_python_lib())"
    // stripLineEnd drops the newline that Python's print adds.
    Utils.executePythonAndGetOutput(pythonExec, command,
      asUser = asUser).stripLineEnd
  }

  def getSitesFromPath(pythonExec: String, asUser: Option[String]): String = {
    // Entries are joined and split on a single space, so this assumes that no sys.path entry
    // contains a space.
    val sites = Utils.executePythonAndGetOutput(pythonExec,
      "import sys; dirs=[p for p in sys.path if 'package' in p]; print(' '.join(dirs))",
      asUser = asUser).stripLineEnd.split(" ")
    // Python's site module executes .pth lines that start with "import". Each line therefore adds
    // one of the target interpreter's package dirs to sys.path.
    val addsites = sites.map{ site =>
      s"""import site; site.addsitedir('$site')"""
    }
    addsites.mkString("\n")
  }

  def createSiteCustomizeScriptForVirtualenv(
      pythonExec: String,
      virtualEnvDir: File,
      asUser: Option[String]): Unit = {
    val content = getSitesFromPath(pythonExec, asUser)
    val libDirPath = getPythonLibDirFromVirtualenv(virtualEnvDir, asUser)
    // get_python_lib returns ".../site-packages", so its parent plus "site-packages" names that
    // same directory.
    val scriptFile = new File(new File(libDirPath).getParentFile, "site-packages/sites.pth")
    scriptFile.createNewFile()
    logInfo("created sites.pth at " + scriptFile.getAbsolutePath)
    FileUtils.writeStringToFile(scriptFile, content)
    if (asUser.isDefined) {
      FileUtil.setOwner(scriptFile, asUser.get, null);
      scriptFile.setExecutable(true)
    }
  }

  def createSiteCustomizeScriptForCurrentPyExec(
      currentPythonExec: String,
      targetPythonExec: String): Unit = {
    val content = getSitesFromPath(targetPythonExec, None)
    val currentDirPath = getPythonLibDirFromExec(currentPythonExec, None)
    // Writing this file into the current interpreter's lib dir makes the current interpreter also
    // see the target interpreter's packages.
    val scriptFile = new File(new File(currentDirPath), "sites.pth")
    scriptFile.createNewFile()
    logInfo(s"Created sites.pth at ${scriptFile.getAbsolutePath}, to include " +
      s"libs installed by python exec $targetPythonExec")
    FileUtils.writeStringToFile(scriptFile, content)
  }

  /**
   * Return the directory of the generated python virtualenv by (isolationId, pythonExec).
   * This method is executed on both driver and worker.
   * No duplication of work guaranteed inside this method.
   */
  def getOrCreatePythonVirtualEnvDir(
      conf: SparkConf,
      isolationId: String,
      pythonExec: String): String = {
    val virtualEnvDir = new File(getPythonVirtualEnvDir(isolationId))
    // The existence check and creation run under one per-isolation-id lock, so within this JVM
    // only the first caller builds the environment. The existing directory is the only marker that
    // it was built.
    withStripedLock (isolationId) {
      if (!virtualEnvDir.exists()) {
        val asUser = if (conf.get(
              DatabricksSparkConf.PythonSecurity.SHOULD_RUN_AS_LOW_PRIVILEGE_USER)) {
          Some(getLowPrivilegedUsername(isolationId))
        } else None
        if (isCondaRuntime()) {
          val condaRoot = getCondaRootEnv()
          // Create cloned conda environment
          createCondaEnv(condaRoot, isolationId, virtualEnvDir, asUser)
        } else {
          createPythonVirtualEnv(pythonExec, virtualEnvDir, asUser)
          createSiteCustomizeScriptForVirtualenv(pythonExec, virtualEnvDir, asUser)
        }
      }
    }
    virtualEnvDir.getAbsolutePath
  }

  def waitForEnvironmentFileSystem(envDirName: String, maxAttempts: Int = 24): Unit = {
    val envDir = new File(envDirName)
    var attempts = 0

    while (!envDir.exists()) {
      // With the default of 24, the loop sleeps up to 25 times at 5 s each, about 125 s, before
      // throwing. If the directory already exists, it returns after 0 attempts.
      if (attempts > maxAttempts) {
        throw new SparkException(s"Environment directory not found at ${envDir.getAbsolutePath}")
      }
      attempts += 1

      val backoff = 5000
      Thread.sleep(backoff)
    }
    logInfo(s"Environment directory found at ${envDir.getAbsolutePath} " +
      s"after $attempts attempts")
  }

  /**
   * This optional spark property is used as the hint to set the right PYSPARK_DRIVER_PYTHON
   * for conda runtime.
   */
  def PIP_MAGIC_PYTHON_EXEC_PROPERTY: String = "spark.databricks.conda.condaPythonExec"
  /**
   * This is an alias of the same property key, so setting either name sets both.
   */
  def CONDA_MAGIC_PYTHON_EXEC_PROPERTY: String = PIP_MAGIC_PYTHON_EXEC_PROPERTY
  def ISOLATION_ID_PROPERTY: String = "spark.databricks.isolationID"

  /**
   * Obtain the isolated library name by encoding the isolation-id into the original library name.
   */
  def encodeIsolatedLibraryName(origName: String, isolationId: String): String = {
    ISOLATED_LIBRARY_PREFIX + isolationId + "_" + origName
  }

  /**
   * Test whether the library name is encoded with isolation-id, and decode it if encoded
   * (isolationId, origFileName) will be returned in this case.
   *
   */
  def decodeIsolatedLibraryName(name: String): Option[(String, String)] = {
    // The id must have UUID form (8-4-4-4-12 hex). Regex extraction requires a whole-string match,
    // and "(.+)" keeps any underscores of the original name. For example, "a_b.whl" encoded with a
    // UUID id decodes back to (id, "a_b.whl").
    val Pattern = (ISOLATED_LIBRARY_PREFIX +
      "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})_(.+)").r

    name match {
      case Pattern(sessionId, libname) =>
        Some((sessionId, libname))
      case _ =>
        None
    }
  }

  def getIsolatedLibraryNamePrefixWithId(isolationId: String): String = {
    ISOLATED_LIBRARY_PREFIX + isolationId + "_"
  }

  def isCredentialPassThroughEnabled: Boolean =
    // This is false when no SparkEnv exists yet.
    Option(SparkEnv.get).exists(_.conf.get(PythonSecurityUtils.ENABLE_CREDENTIAL_PASSTHROUGH))

  def R_NOTEBOOK_SCOPED_LIBRARY_PATH: String = "spark.databricks.r.notebookScopedLibraryPath"

  def getSecretConfKeys(conf: SparkConf): Set[String] = {
    getSecretKeys(conf,
      DatabricksSparkConf.SecretRedactor.SPARK_SECRET_CONF_KEYS_TO_REDACT)
  }

  def getSecretEnvVarKeys(conf: SparkConf): Set[String] = {
    getSecretKeys(conf,
      DatabricksSparkConf.SecretRedactor.SPARK_SECRET_ENVVAR_KEYS_TO_REDACT)
  }

  private def getSecretKeys(conf: SparkConf, keyConf: ConfigEntry[String]): Set[String] = {
    // The conf value holds comma-separated Base64 entries, each decoded as UTF-8. Empty entries
    // are skipped, and a malformed entry makes Guava throw IllegalArgumentException.
    conf.get(keyConf).split(",")
      .filter(_ != "")
      .map( key =>
      new String(BaseEncoding.base64().decode(key), "UTF-8")
    ).toSet
  }

  def getPhysicalMemorySizeInBytes(): Long = {
    val os = java.lang.management.ManagementFactory
      .getOperatingSystemMXBean
      .asInstanceOf[com.sun.management.OperatingSystemMXBean]
    os.getTotalPhysicalMemorySize
  }
}
