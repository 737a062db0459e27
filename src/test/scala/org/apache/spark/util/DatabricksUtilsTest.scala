/*
 * Tests the utility object's conf helpers, its pip command builders, the creation of Python
 * virtual envs and conda environments, isolated library names and secret-key decoding. One local
 * SparkContext is started once and shared by every test. It has low-privilege Python turned on,
 * /usr/bin/python3 as its Python, and a local dir under a temp root. Tests that pass sc.conf rely
 * on that setup, while tests that pass a fresh SparkConf do not get the low-privilege behaviour.
 * Several steps shell out to groupadd, useradd, userdel, stat and bash, so the host must be Linux
 * and allow user and group management.
 */
package org.apache.spark.util

import java.io.{File, FileOutputStream}
import java.nio.file.{Files, Paths}
import java.nio.file.attribute.PosixFileAttributes
import java.util.{Base64, UUID}
import java.util.zip.{ZipEntry, ZipOutputStream}

import scala.sys.process._

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.{SparkConf, SparkContext, SparkException}

/**
 * PER_CLASS lets start and stop be plain instance methods and makes root, localDir and sc one
 * shared instance for all tests.
 */
@TestInstance(Lifecycle.PER_CLASS)
class DatabricksUtilsTest {
  private val python = "/usr/bin/python3"
  /**
   * Set to true only on sc's conf, so venvs built from sc.conf belong to a per-id user, while
   * venvs built from new SparkConf() belong to the current user.
   */
  private val lowPrivilege = "spark.pythonSecurity.lowPrivilegeUser.enabled"
  /**
   * Created when the test instance is built and never deleted here; every per-test temp dir is
   * made inside it.
   */
  private val root = Files.createTempDirectory("utils").toFile
  /**
   * Becomes spark.local.dir, so virtual envs are expected under localDir/pythonVirtualEnvDirs.
   */
  private val localDir = new File(root, "local")
  private var sc: SparkContext = _

  @BeforeAll
  def start(): Unit = {
    localDir.mkdirs()
    // setExecutable(true, false) grants execute to every user, so a low-privilege user can
    // traverse these directories down to its venv.
    Seq(root, localDir).foreach(_.setExecutable(true, false))
    // The -f flag makes groupadd succeed when the group already exists, and !! throws on a
    // non-zero exit, so setup fails before any test runs; useradd later adds users to this group.
    Seq("groupadd", "-f", "spark-users").!!
    sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("utils")
      .set("spark.local.dir", localDir.getPath).set("spark.pyspark.python", python)
      .set(lowPrivilege, "true"))
  }

  @AfterAll
  def stop(): Unit = sc.stop()

  /**
   * Overwrites any existing file with the given content, empty by default, in the platform
   * charset, and returns the file.
   */
  private def file(dir: File, name: String, content: String = ""): File = {
    val f = new File(dir, name)
    Files.write(f.toPath, content.getBytes)
    f
  }

  /**
   * Needs a POSIX file system, since PosixFileAttributes cannot be read elsewhere.
   */
  private def owner(f: File): String =
    Files.readAttributes(f.toPath, classOf[PosixFileAttributes]).owner().getName

  @Test
  def extraListenersAreFilteredByTheEventLoggingFlag(): Unit = {
    // Trace: with event logging unset, both listeners come back. Enabling it without a listener
    // class name throws. Naming e.EventLogger keeps both. Disabling it again drops the named
    // listener and leaves only a.Listener.
    val conf = new SparkConf().set("spark.extraListeners", "a.Listener,e.EventLogger")
    assertEquals(Seq("a.Listener", "e.EventLogger"), DatabricksUtils.getFilteredExtraListeners(conf))
    conf.set("spark.eventLogging.enabled", "true")
    assertThrows(classOf[SparkException], () => DatabricksUtils.getFilteredExtraListeners(conf))
    conf.set("spark.eventLogging.listenerClassName", "e.EventLogger")
    assertEquals(Seq("a.Listener", "e.EventLogger"), DatabricksUtils.getFilteredExtraListeners(conf))
    conf.set("spark.eventLogging.enabled", "false")
    assertEquals(Seq("a.Listener"), DatabricksUtils.getFilteredExtraListeners(conf))
  }

  @Test
  def confValuesComeBackInTheirEntrysCanonicalForm(): Unit = {
    // Known duration keys come back in milliseconds (2 min = 2 × 60 × 1000 = 120000ms) and
    // booleans in lower case. Unparseable values, unknown keys, null and empty strings are
    // returned as given.
    assertEquals("120000ms", DatabricksUtils.normalizeSparkConfStringValue("spark.network.timeout", "2min"))
    assertEquals("true", DatabricksUtils.normalizeSparkConfStringValue("spark.eventLog.enabled", "TRUE"))
    assertEquals("soon", DatabricksUtils.normalizeSparkConfStringValue("spark.network.timeout", "soon"))
    assertEquals("2min", DatabricksUtils.normalizeSparkConfStringValue("my.own.key", "2min"))
    assertNull(DatabricksUtils.normalizeSparkConfStringValue("spark.network.timeout", null))
    assertEquals("", DatabricksUtils.normalizeSparkConfStringValue("spark.network.timeout", ""))
  }

  @Test
  def wheelhousesAndWheelsGetPipCommands(): Unit = {
    val dir = Files.createTempDirectory(root.toPath, "whl").toFile
    val zip = new File(dir, "deps.wheelhouse.zip")
    val out = new ZipOutputStream(new FileOutputStream(zip))
    // One directory entry, one nested wheel, one top-level wheel and one non-wheel file; each file
    // entry's content is its own name.
    for (name <- Seq("pkg/", "pkg/dist/b-1.0-py3-none-any.whl", "a-2.0-py3-none-any.whl", "notes.txt")) {
      out.putNextEntry(new ZipEntry(name))
      if (!name.endsWith("/")) out.write(name.getBytes)
      out.closeEntry()
    }
    out.close()
    val flat = new File(dir, "flat")
    flat.mkdir()
    // The result is flat: the directory entry is dropped, the nested path is stripped so every
    // file sits directly in flat, and the non-wheel file is unpacked too.
    val unzipped = DatabricksUtils.unzipFromFile(FileSystem.getLocal(new Configuration()),
      new Path(zip.toURI), flat)
    assertEquals(Set("b-1.0-py3-none-any.whl", "a-2.0-py3-none-any.whl", "notes.txt"),
      unzipped.map(_.getName).toSet)
    assertTrue(unzipped.forall(_.getParentFile == flat))

    // The expected wheelhouse directory is the zip's name without the .wheelhouse.zip suffix, next
    // to the zip.
    val house = new File(dir, "deps")
    val common = Seq("--disable-pip-version-check")
    // The expected order puts a before b although the zip lists b first. Each command uses the pip
    // beside the configured python (/usr/bin/python3 gives /usr/bin/pip), --find-links pointing at
    // the wheelhouse, and the wheel's absolute path.
    assertEquals(Seq("a-2.0-py3-none-any.whl", "b-1.0-py3-none-any.whl").map { whl =>
      Seq("/usr/bin/pip", "install", "--upgrade", s"--find-links=${house.getCanonicalPath}",
        new File(house, whl).getAbsolutePath) ++ common
    }, DatabricksUtils.unzipAndGetWhlInstallationCommandSeqs(zip, dir, sc.conf, new Configuration()))

    // For a single wheel, --find-links is the wheel's own directory.
    val platform = file(dir, "c-1.0-py3-none-any.whl")
    assertEquals(Seq("/usr/bin/pip", "install", "--upgrade", s"--find-links=${dir.getCanonicalPath}",
      platform.getAbsolutePath) ++ common,
      DatabricksUtils.getWhlInstallationCommandSeq(platform, new SparkConf().set("spark.pyspark.python", python)))

    val id = UUID.randomUUID().toString
    // The isolated name carries the id. Building its command moves the file into
    // isolatedLibDir-<id> under its decoded name and runs the venv's python with the venv's pip
    // instead of the system pip.
    val isolated = file(dir, DatabricksUtils.encodeIsolatedLibraryName("d_e-1.0-py3-none-any.whl", id))
    // Only the path is needed here, to build the expected command.
    val venv = DatabricksUtils.getPythonVirtualEnvDir(id)
    val moved = new File(new File(dir, s"isolatedLibDir-$id"), "d_e-1.0-py3-none-any.whl")
    assertEquals(Seq(s"$venv/bin/python", s"$venv/bin/pip", "install", "--upgrade",
      s"--find-links=${moved.getParentFile.getCanonicalPath}", moved.getAbsolutePath) ++ common,
      DatabricksUtils.getWhlInstallationCommandSeq(isolated, new SparkConf().set("spark.pyspark.python", python)))
    // The wheel is moved, not copied: the encoded file is gone afterwards.
    assertTrue(moved.exists() && !isolated.exists())
  }

  @Test
  def pypiAndRequirementsFilesGetPipCommands(): Unit = {
    val dir = Files.createTempDirectory(root.toPath, "pypi").toFile
    val conf = new SparkConf().set("spark.pyspark.python", python)
    val common = Seq("--disable-pip-version-check")
    // A spec file is read line by line as name, version, index URL and extras, which gives
    // name[extras]==version followed by --index-url; a file holding only a name gives a bare name,
    // and an empty first line throws even when a version follows.
    assertEquals(Seq("/usr/bin/pip", "install", "requests[socks]==2.31.0", "--index-url",
      "https://pypi.internal/simple") ++ common, DatabricksUtils.getPyPIInstallationCommandSeq(
      file(dir, "full", "requests\n2.31.0\nhttps://pypi.internal/simple\nsocks\n"), conf))
    assertEquals(Seq("/usr/bin/pip", "install", "six") ++ common,
      DatabricksUtils.getPyPIInstallationCommandSeq(file(dir, "plain", "six\n"), conf))
    assertThrows(classOf[SparkException], () =>
      DatabricksUtils.getPyPIInstallationCommandSeq(file(dir, "empty", "\n1.0\n"), conf))
    val requirements = file(dir, "requirements.txt", "six\n")
    // A requirements file is passed as -r with its absolute path.
    assertEquals(Seq("/usr/bin/pip", "install", "-r", requirements.getAbsolutePath) ++ common,
      DatabricksUtils.getRequirementsFileInstallationCommandSeq(requirements, conf))
  }

  @Test
  def virtualEnvsAreMadeOncePerIsolationIdWithTheBaseSites(): Unit = {
    val id = UUID.randomUUID().toString
    // A fresh SparkConf is passed, yet the expected path lies under the shared context's local
    // dir.
    val venv = new File(DatabricksUtils.getOrCreatePythonVirtualEnvDir(new SparkConf(), id, python))
    assertEquals(new File(localDir, s"pythonVirtualEnvDirs/virtualEnv-$id"), venv)
    // With None the interpreter is queried as the current user; the lib dir lies inside the venv
    // and ends in site-packages.
    val libDir = DatabricksUtils.getPythonLibDirFromExec(s"$venv/bin/python", None)
    assertTrue(libDir.startsWith(venv.getPath) && libDir.endsWith("site-packages"), libDir)
    // The .pth text is built from the base interpreter's site dirs, one import site;
    // site.addsitedir(...) line per dir, so the venv can see the base packages.
    val sites = DatabricksUtils.getSitesFromPath(python, None)
    assertTrue(sites.contains("import site; site.addsitedir('/usr/lib/python3/dist-packages')"), sites)
    assertEquals(sites, new String(Files.readAllBytes(Paths.get(libDir, "sites.pth"))))
    // The marker survives the second call, which shows that an existing venv dir is reused rather
    // than rebuilt.
    val marker = file(venv, "marker")
    DatabricksUtils.getOrCreatePythonVirtualEnvDir(new SparkConf(), id, python)
    assertTrue(marker.exists())
    val rootDir = venv.getParentFile
    // stat -c %a prints the octal permission bits of the shared pythonVirtualEnvDirs directory.
    assertEquals("1730", Seq("stat", "-c", "%a", rootDir.getPath).!!.trim)
    assertTrue(new File(venv, "bin/pip").exists())
    val noPip = new File(rootDir, s"noPip-$id")
    // With includePip = false the venv gets a python but no pip.
    DatabricksUtils.createPythonVirtualEnv(python, noPip, None, includePip = false)
    assertTrue(new File(noPip, "bin/python").exists() && !new File(noPip, "bin/pip").exists())

    // Deleting sites.pth and regenerating it for the venv's python must give back exactly the same
    // text.
    Files.delete(Paths.get(libDir, "sites.pth"))
    DatabricksUtils.createSiteCustomizeScriptForCurrentPyExec(s"$venv/bin/python", python)
    assertEquals(sites, new String(Files.readAllBytes(Paths.get(libDir, "sites.pth"))))
  }

  @Test
  def lowPrivilegeVirtualEnvsBelongToTheirUser(): Unit = {
    val id = UUID.randomUUID().toString
    // The name is "spark-" plus the id, cut to 32 characters: 6 + 36 = 42 characters for a UUID
    // id, so only its first 26 characters remain.
    val user = DatabricksUtils.getLowPrivilegedUsername(id)
    assertEquals(("spark-" + id).take(32), user)
    // -M creates no home directory; the user joins the group made in start.
    Seq("useradd", "-M", "-G", "spark-users", user).!!
    try {
      // sc.conf carries the low-privilege flag, so the venv's files must belong to the new user.
      val venv = DatabricksUtils.getOrCreatePythonVirtualEnvDir(sc.conf, id, python)
      assertEquals(user, owner(new File(venv, "pyvenv.cfg")))
      // The lib dir is queried as that user, and sites.pth is then looked up under site-packages
      // next to it.
      val sitesPth = new File(DatabricksUtils.getPythonLibDirFromExec(s"$venv/bin/python", Some(user)))
        .getParentFile.toPath.resolve("site-packages/sites.pth").toFile
      assertEquals(user, owner(sitesPth))
    } finally {
      // A single ! ignores userdel's exit code, so cleanup never hides the test's own result.
      Seq("userdel", user).!
    }
  }

  @Test
  def condaEnvironmentsAreClonedByScript(): Unit = {
    val condaSh = new File(DatabricksUtils.DATABRICKS_CONDA_SH_PATH)
    val dir = Files.createTempDirectory(root.toPath, "conda").toFile
    val rootEnv = new File(dir, "root-env")
    // The root env holds a marker file, so a successful clone shows up as a copy of it.
    file({ rootEnv.mkdirs(); rootEnv }, "python-marker")
    val id = UUID.randomUUID().toString
    assertFalse(condaSh.exists(), "conda is not expected on this machine")
    // Without conda the clone fails, and the clone script stays for a look.
    assertThrows(classOf[SparkException], () =>
      DatabricksUtils.createCondaEnv(rootEnv.getPath, id, new File(dir, "env1"), Some("nobody")))
    val cloneScript = new File(dir, s"conda_$id.sh")
    val condarc = new File(dir, "conda-clone.condarc")
    assertEquals(
      s"""set -e
         |. ${condaSh.getPath}
         |export CONDARC=${condarc.getCanonicalPath}
         |conda list --name ${rootEnv.getPath} --quiet > /dev/null
         |conda create --prefix ${dir.getPath}/env1 --clone ${rootEnv.getPath} -y
         |chown -R nobody:nobody ${dir.getPath}/env1
         |""".stripMargin, new String(Files.readAllBytes(cloneScript.toPath)))
    assertEquals("safety_checks: disabled", new String(Files.readAllBytes(condarc.toPath)))

    // With the conda stand-in the clone succeeds, and the start script activates the clone.
    condaSh.getParentFile.mkdirs()
    // The copied script from stubs/conda makes the sourced conda.sh exist, so the clone can
    // succeed.
    Files.copy(Paths.get("stubs/conda/conda.sh"), condaSh.toPath)
    try {
      val env = new File(dir, "env2")
      DatabricksUtils.createCondaEnv(rootEnv.getPath, id, env, None)
      assertTrue(new File(env, "python-marker").exists())
      // On success the clone script is removed.
      assertFalse(cloneScript.exists())
      // The start script sources conda.sh, activates the env and then runs exec "$@", so the
      // wrapped command replaces the shell; $$ writes a literal $ in the interpolated string.
      val start = DatabricksUtils.getCondaEnvProcessStartScript(id, env)
      assertEquals(
        s"""set -e
           |. ${condaSh.getPath} > /dev/null
           |conda activate ${env.getAbsolutePath} > /dev/null
           |exec "$$@"""".stripMargin, new String(Files.readAllBytes(start.toPath)))
      assertEquals("hello world", Seq("bash", start.getPath, "sh", "-c", "echo hello world").!!.trim)
    } finally {
      // Removing the tree holding conda.sh lets the absence check at the start of this test pass
      // on the next run.
      Seq("rm", "-rf", "/databricks").!
    }
  }

  @Test
  def isolatedNamesSecretsAndEnvironment(): Unit = {
    val id = UUID.randomUUID().toString
    // Encoding and then decoding with a UUID id gives the pair back; an id that is not a UUID, or
    // a plain name, decodes to None.
    val encoded = DatabricksUtils.encodeIsolatedLibraryName("my_lib_1.whl", id)
    assertEquals(Some((id, "my_lib_1.whl")), DatabricksUtils.decodeIsolatedLibraryName(encoded))
    assertEquals(None, DatabricksUtils.decodeIsolatedLibraryName(
      DatabricksUtils.encodeIsolatedLibraryName("lib.whl", "session-1")))
    assertEquals(None, DatabricksUtils.decodeIsolatedLibraryName("lib.whl"))

    def b64(s: String) = Base64.getEncoder.encodeToString(s.getBytes("UTF-8"))
    // Each secret key is Base64 of its UTF-8 name in a comma list; the empty element between the
    // two commas is skipped, and an unset conf gives an empty set.
    val conf = new SparkConf()
      .set("spark.secretRedactor.confKeys", s"${b64("spark.my.password")},,${b64("fs.key")}")
      .set("spark.secretRedactor.envVarKeys", b64("API_TOKEN"))
    assertEquals(Set("spark.my.password", "fs.key"), DatabricksUtils.getSecretConfKeys(conf))
    assertEquals(Set("API_TOKEN"), DatabricksUtils.getSecretEnvVarKeys(conf))
    assertEquals(Set(), DatabricksUtils.getSecretConfKeys(new SparkConf()))

    assertFalse(DatabricksUtils.isCredentialPassThroughEnabled)
    // An existing path returns; for a missing path, maxAttempts = 0 makes the call throw without
    // waiting.
    DatabricksUtils.waitForEnvironmentFileSystem(root.getPath)
    assertThrows(classOf[SparkException], () =>
      DatabricksUtils.waitForEnvironmentFileSystem(new File(root, "missing").getPath, maxAttempts = 0))
    assertTrue(DatabricksUtils.getPhysicalMemorySizeInBytes() > 0)
  }
}
