package com.teldafen.analysis

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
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

    class Build(val app: File, val log: String) {
        val analysis = File(app, "build/outputs/analysis")
    }

    companion object {
        private val root = File("").absoluteFile
        private val sdk by lazy {
            run(root, listOf("bash", "stubs/android-sdk/setup.sh"), emptyMap())
            File(root, "stubs/android-sdk/sdk").path
        }
        private val defaultBuild by lazy { build("") }

        private fun run(dir: File, command: List<String>, env: Map<String, String>): String {
            val log = File.createTempFile("run", ".log")
            val builder = ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log)
            builder.environment().keys.removeAll { it.startsWith("BUILD_") }
            builder.environment().putAll(env)
            val process = builder.start()
            assertTrue("timed out: $command", process.waitFor(15, TimeUnit.MINUTES))
            val out = log.readText()
            assertEquals(out, 0, process.exitValue())
            return out
        }

        /** Copies the example beside a link to target/ (its plugin repository) and builds it. */
        fun build(gai: String, port: Int = 9, env: Map<String, String> = emptyMap()): Build {
            val host = env + ("ANDROID_HOME" to sdk)
            val dir = Files.createTempDirectory("example").toFile()
            Files.createSymbolicLink(File(dir, "target").toPath(), File(root, "target").toPath())
            val example = File(dir, "example")
            File(root, "example").copyRecursively(example)
            listOf("app/build", "app/target", ".gradle").forEach { File(example, it).deleteRecursively() }
            File(example, "app/build.gradle").appendText("\nGAI {\n$gai\n}\n")
            val log = run(example, listOf("gradle", "--no-daemon", "assembleRelease", "-PanalysisPort=$port"),
                    host)
            assertTrue(log, log.contains("BUILD SUCCESSFUL"))
            return Build(File(example, "app"), log)
        }
    }

    @Test
    fun classMapsHasANodeForEachDependencyAndTheProjectClasses() {
        val json = File(defaultBuild.analysis, "classMaps.json").readText()
        val nodes = Gson().fromJson(json, ClassMaps::class.java).classMapNodes
        val byName = nodes.associateBy { it.modelName }
        assertEquals(listOf("com.example:plainlib:1.0", "com.example:nativelib:1.0", "Project"), nodes.map { it.modelName })
        assertEquals(listOf("com/example/plain/Greeter.class"), byName.getValue("com.example:plainlib:1.0").classNodeList.map { it.className })
        assertEquals(listOf("com/example/nativelib/NativeLib.class"), byName.getValue("com.example:nativelib:1.0").classNodeList.map { it.className })
        assertTrue(byName.getValue("com.example:plainlib:1.0").size > 0)
        val project = byName.getValue("Project").classNodeList
        assertTrue(project.map { it.className }.containsAll(listOf("com/example/app/MainActivity.class", "com/example/app/R\$string.class")))
        assertTrue(project.all { it.size > 0 })
    }

    @Test
    fun soJsonNamesTheAarWithItsLibrariesByAbi() {
        val found = Gson().fromJson(File(defaultBuild.analysis, "so.json").readText(), Array<SoFoundResult>::class.java)
        assertEquals(1, found.size)
        assertEquals(listOf("com.example", "nativelib", "1.0"), listOf(found[0].group, found[0].name, found[0].version))
        assertEquals(mapOf("arm64-v8a" to listOf("libnative.so"), "armeabi-v7a" to listOf("libnative.so")),
                found[0].libs.associate { it.group to it.soList })
    }

    @Test
    fun zipHoldsClassMapsSoJsonAndTheBusinessFile() {
        ZipFile(File(defaultBuild.app, "target/analysis.zip")).use { zip ->
            val names = zip.entries().toList().filter { !it.isDirectory }.map { it.name }.sorted()
            assertEquals(listOf("analysis/classMaps.json", "analysis/so.json", "analysisDoc/business.json"), names)
            assertEquals(File(defaultBuild.analysis, "so.json").readText(),
                    zip.getInputStream(zip.getEntry("analysis/so.json")).reader().readText())
        }
    }

    @Test
    fun onlyJenkinsWithoutBuildNumberRunsNoAnalysisTask() {
        val build = build("onlyJenkins = true")
        assertFalse(build.log.contains(":app:collectClassMapsJson"))
        assertFalse(build.log.contains(":app:pushAnalysisTask"))
        assertFalse(File(build.analysis, "so.json").exists())
        assertFalse(File(build.app, "target").exists())
    }

    @Test
    fun findSoVariantNamingNoVariantWritesNoSoJson() {
        val build = build("findSoVariantName = 'none'")
        assertTrue(build.log.contains(":app:findSoTask"))
        assertFalse(File(build.analysis, "so.json").exists())
        assertTrue(File(build.app, "target/analysis.zip").exists())
    }
}
