/*
 * Runs a real Gradle assembleRelease on copies of the example project and checks what the analysis
 * plugin leaves behind: classMaps.json and so.json under build/outputs/analysis,
 * target/analysis.zip, and the form fields and files the local HTTP server recorded. The three
 * shared builds are lazy companion properties, so each runs at most once, on the first test that
 * reads it, and several tests then check the same output; the onlyJenkins test builds its own. The
 * SDK setup script also runs lazily and once, because build reads sdk for ANDROID_HOME. Each build
 * appends its GAI block to app/build.gradle and passes the server port as -PanalysisPort.
 */
package com.teldafen.analysis

import com.google.gson.Gson
import com.teldafen.analysis.tasks.SoFoundResult
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Builds fresh copies of example/ with Debian's Gradle and the SDK stand-in, as a user runs it.
 */
class ExampleBuildIT {

    /**
     * A finished build: app is the copied app module, log the whole Gradle output, and server the
     * folder where the HTTP server stored each request in a subfolder numbered from 1.
     */
    class Build(val app: File, val log: String, val server: File) {
        /**
         * Where the tests expect classMaps.json and so.json to be written.
         */
        val analysis = File(app, "build/outputs/analysis")
        /** The fields of the first push the server stand-in received. */
        val fields by lazy { File(server, "1/fields.txt").readLines().associate { it.substringBefore('=') to it.substringAfter('=') } }
    }

    companion object {
        /**
         * The working directory is taken as the repository root; example/, target/ and stubs/ are
         * all resolved against it.
         */
        private val root = File("").absoluteFile
        /**
         * Runs the setup script on first access only and yields stubs/android-sdk/sdk; a failing
         * script fails that first build through run's exit-code assertion.
         */
        private val sdk by lazy {
            run(root, listOf("bash", "stubs/android-sdk/setup.sh"), emptyMap())
            File(root, "stubs/android-sdk/sdk").path
        }
        /**
         * Default build with the server listening, read by the classMaps, so.json, zip and default
         * push tests.
         */
        private val defaultBuild by lazy { build("", server = true) }
        /** Nothing listens on its push port, and findSoVariantName names no variant. */
        private val noServerBuild by lazy { build("findSoVariantName = 'none'") }
        /**
         * The ${'$'} keeps a literal $ in the Kotlin raw string, so Gradle expands buildDir
         * itself; nativelib is a files() notation for the AAR file in the repo folder instead of
         * its coordinates.
         */
        private val localBuild by lazy {
            build("""
                localAnalysis = true
                localApkFile = "${'$'}buildDir/outputs/apk/release/app-release-unsigned.apk"
                targetDir = "${'$'}buildDir/elsewhere"
            """, server = true, nativelib = "files('../repo/com/example/nativelib/1.0/nativelib-1.0.aar')")
        }

        /**
         * Merges output and errors into a temp log file, waits at most 15 minutes and fails the
         * test on timeout or a nonzero exit, with the full log as the failure message; returns the
         * log text.
         */
        private fun run(dir: File, command: List<String>, env: Map<String, String>): String {
            val log = File.createTempFile("run", ".log")
            val builder = ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log)
            // BUILD_ variables set where the tests run are removed before env is added, so none
            // reach Gradle; tests that expect no build number rely on this.
            builder.environment().keys.removeAll { it.startsWith("BUILD_") }
            builder.environment().putAll(env)
            val process = builder.start()
            assertTrue("timed out: $command", process.waitFor(15, TimeUnit.MINUTES))
            val out = log.readText()
            assertEquals(out, 0, process.exitValue())
            return out
        }

        /**
         * Copies the example beside a link to target/ (its plugin repository) and builds it, with
         * the analysis server stand-in listening when server is set, and nothing on the port else.
         * nativelib replaces the app's dependency notation for the AAR shipping .so files.
         */
        fun build(gai: String, server: Boolean = false, nativelib: String = "'com.example:nativelib:1.0'"): Build {
            // Each call works in a new temp directory, so builds never share outputs or the
            // project's .gradle folder.
            val env = mapOf("ANDROID_HOME" to sdk)
            val dir = Files.createTempDirectory("example").toFile()
            // A link rather than a copy, so the example resolves ../target to this repository's
            // target folder as it is.
            Files.createSymbolicLink(File(dir, "target").toPath(), File(root, "target").toPath())
            val example = File(dir, "example")
            File(root, "example").copyRecursively(example)
            // Removes outputs a build in the source example folder may have left, so the existence
            // checks on target and so.json see only this build's results.
            listOf("app/build", "app/target", ".gradle").forEach { File(example, it).deleteRecursively() }
            val gradle = File(example, "app/build.gradle")
            // Swaps the nativelib notation and appends the block at the end; for example gai
            // "onlyJenkins = true" makes the last lines GAI {, onlyJenkins = true, }.
            gradle.writeText(gradle.readText().replace("'com.example:nativelib:1.0'", nativelib) + "\nGAI {\n$gai\n}\n")
            val stored = File(dir, "server")
            // Kept when no server is started: nothing is expected to listen on this port, so the
            // push fails to connect, which the noServer tests rely on.
            var port = 9
            var process: Process? = null
            if (server) {
                // Port 0 lets the server pick a free one; its first output line ends in ":<port>",
                // and the digits after the last colon become the port passed to Gradle.
                process = ProcessBuilder("java", File(root, "stubs/analysis-server/AnalysisServer.java").path, "0", stored.path)
                        .redirectErrorStream(true).start()
                port = process.inputStream.bufferedReader().readLine().substringAfterLast(':').toInt()
            }
            try {
                // With the daemon off, the build runs in its own process, so the env map and the
                // port property apply to this build only.
                val log = run(example, listOf("gradle", "--no-daemon", "assembleRelease", "-PanalysisPort=$port"), env)
                assertTrue(log, log.contains("BUILD SUCCESSFUL"))
                return Build(File(example, "app"), log, stored)
            } finally {
                // Stops the server even when the build fails; the requests it stored stay on disk
                // for Build.fields and the file checks.
                process?.destroy()
            }
        }
    }

    @Test
    fun classMapsHasANodeForEachDependencyAndTheProjectClasses() {
        val json = File(defaultBuild.analysis, "classMaps.json").readText()
        val nodes = Gson().fromJson(json, ClassMaps::class.java).classMapNodes
        val byName = nodes.associateBy { it.modelName }
        // Order matters: dependency jars in declaration order, then Project last; each jar node
        // lists only its own classes.
        assertEquals(listOf("com.example:plainlib:1.0", "com.example:nativelib:1.0", "Project"), nodes.map { it.modelName })
        assertEquals(listOf("com/example/plain/Greeter.class"), byName.getValue("com.example:plainlib:1.0").classNodeList.map { it.className })
        assertEquals(listOf("com/example/nativelib/NativeLib.class"), byName.getValue("com.example:nativelib:1.0").classNodeList.map { it.className })
        assertTrue(byName.getValue("com.example:plainlib:1.0").size > 0)
        val project = byName.getValue("Project").classNodeList
        // The escaped $ keeps R$string literal; it checks that generated resource classes count as
        // project classes.
        assertTrue(project.map { it.className }.containsAll(listOf("com/example/app/MainActivity.class", "com/example/app/R\$string.class")))
        assertTrue(project.all { it.size > 0 })
    }

    @Test
    fun soJsonNamesTheAarWithItsLibrariesByAbi() {
        val found = Gson().fromJson(File(defaultBuild.analysis, "so.json").readText(), Array<SoFoundResult>::class.java)
        assertEquals(1, found.size)
        assertEquals(listOf("com.example", "nativelib", "1.0"), listOf(found[0].group, found[0].name, found[0].version))
        // Each lib's group holds the ABI folder name and soList the .so files found under it, so
        // both ABIs list libnative.so.
        assertEquals(mapOf("arm64-v8a" to listOf("libnative.so"), "armeabi-v7a" to listOf("libnative.so")),
                found[0].libs.associate { it.group to it.soList })
    }

    @Test
    fun soJsonNamesALocalFileAarByItsFileName() {
        val found = Gson().fromJson(File(localBuild.analysis, "so.json").readText(), Array<SoFoundResult>::class.java)
        // A files() dependency has no coordinates, so group and version come out empty and name is
        // the AAR file name; single() also asserts there is exactly one result.
        assertEquals(listOf("", "nativelib-1.0.aar", ""), found.map { listOf(it.group, it.name, it.version) }.single())
    }

    @Test
    fun zipHoldsClassMapsSoJsonAndTheBusinessFile() {
        ZipFile(File(defaultBuild.app, "target/analysis.zip")).use { zip ->
            val names = zip.entries().toList().filter { !it.isDirectory }.map { it.name }.sorted()
            assertEquals(listOf("analysis/classMaps.json", "analysis/so.json", "analysisDoc/business.json"), names)
            // The zipped so.json must have the same text as the one on disk.
            assertEquals(File(defaultBuild.analysis, "so.json").readText(),
                    zip.getInputStream(zip.getEntry("analysis/so.json")).reader().readText())
        }
    }

    @Test
    fun defaultPushSendsTheSettingsFieldsAndNoFiles() {
        // The logged server answer starts with request 1, so this push was the first request that
        // server received.
        assertTrue(defaultBuild.log.contains("resStr: {\"request\":1,"))
        val fields = defaultBuild.fields
        // Only these keys are compared, so further fields do not break the test; rootDirPath is
        // the text null, not a missing field.
        assertEquals(mapOf("channelName" to "other", "apkName" to "example", "apkVersion" to "1.0", "buildNumber" to "0",
                "isConfuse" to "true", "apkFileDirPath" to "emma", "rootDirPath" to "null", "isLocalAnalysis" to "false"),
                fields.filterKeys { it in listOf("channelName", "apkName", "apkVersion", "buildNumber", "isConfuse",
                        "apkFileDirPath", "rootDirPath", "isLocalAnalysis") })
        // Only fields.txt in folder 1 means the default push uploaded no file parts.
        assertEquals(listOf("fields.txt"), File(defaultBuild.server, "1").list()!!.toList())
    }

    @Test
    fun localAnalysisPushesTheApkAndTheArchiveFromTargetDir() {
        assertEquals("true", localBuild.fields["isLocalAnalysis"])
        val apk = File(localBuild.app, "build/outputs/apk/release/app-release-unsigned.apk")
        assertTrue(apk.readBytes().contentEquals(File(localBuild.server, "1/file/example").readBytes()))
        val archive = File(localBuild.app, "build/elsewhere/analysis.zip")
        assertTrue(archive.readBytes().contentEquals(File(localBuild.server, "1/analysisFile/analysis.zip").readBytes()))
        // With targetDir set, the archive is written to build/elsewhere instead of target.
        assertFalse(File(localBuild.app, "target/analysis.zip").exists())
    }

    @Test
    fun pushWithNoServerListeningStillSucceeds() {
        // run has already asserted BUILD SUCCESSFUL, so these lines show the failed push was
        // caught and logged instead of failing the build.
        assertTrue(noServerBuild.log.contains("Catching the exception"))
        assertTrue(noServerBuild.log.contains("pushAnalysisTask request"))
    }

    @Test
    fun onlyJenkinsWithoutBuildNumberRunsNoAnalysisTask() {
        // Built fresh, not shared; with no BUILD_ variables set, neither analysis task appears in
        // the log and neither output exists.
        val build = build("onlyJenkins = true")
        assertFalse(build.log.contains(":app:collectClassMapsJson"))
        assertFalse(build.log.contains(":app:pushAnalysisTask"))
        assertFalse(File(build.analysis, "so.json").exists())
        assertFalse(File(build.app, "target").exists())
    }

    @Test
    fun findSoVariantNamingNoVariantWritesNoSoJson() {
        // findSoTask still runs but writes no so.json when no variant has that name; the zip is
        // built anyway.
        assertTrue(noServerBuild.log.contains(":app:findSoTask"))
        assertFalse(File(noServerBuild.analysis, "so.json").exists())
        assertTrue(File(noServerBuild.app, "target/analysis.zip").exists())
    }
}
