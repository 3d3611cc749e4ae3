/*
 * Registers a chain of Gradle tasks that gather analysis JSON files into a target directory, zip
 * them, and optionally post the build details to an analysis server. The constructor creates the
 * tasks up front, while loadTask waits for the task named by the extension's dependenciesTask.
 * When that task is added, it configures every task and links them with finalizedBy and dependsOn.
 * Only if analysis is enabled does the chain run after that task. The startTime field is shared
 * between the collect, zip and push actions, so the measured timings depend on the order in which
 * they run.
 */
package com.teldafen.analysis.tasks

import com.teldafen.analysis.BeautyLog
import com.teldafen.analysis.PackageAnalysisExtension
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.bundling.Zip

/**
 * The project and extension are read again when the tasks execute, so values set on the extension
 * after configuration still reach the push request.
 */
class AnalysisTask(private val project: Project,
                          private val extension: PackageAnalysisExtension) {
    private val findSoTask: FindSoTask
    private val pushAnalysisTask: Task
    private val collectClassMapsJson: Copy
    private val collectAnalysisBusinessJson: Copy
    private val zipResourcesJson: Zip

    /**
     * Holds the nanoTime reading used for logging; collectClassMapsJson sets it in doFirst,
     * zipResourcesJson reads it, and pushAnalysisTask resets it before its own measurement.
     */
    private var startTime:Long = 0L

    /**
     * A build counts as running under Jenkins only if the BUILD_NUMBER environment variable
     * exists; its value is never checked.
     */
    private fun isJenkins(): Boolean {
        return System.getenv()["BUILD_NUMBER"] != null
    }

    /**
     * Adds actions and copy settings to tasks that already exist, so it must run before they
     * execute; loadTask calls it when the dependency task is added.
     */
    private fun initTask() {
        pushAnalysisTask.doLast {
            BeautyLog.log("pushAnalysisTask request start", true)
            startTime = System.nanoTime()
            try {
                println("AnalysisTask# $extension")

                // An empty trigger falls back to the BUILD_USER_ID environment variable, and stays
                // empty if that variable is unset.
                if (extension.buildTrigger == "") {
                    extension.buildTrigger = System.getenv()["BUILD_USER_ID"] ?: ""
                }
                println("buildTrigger: ${extension.buildTrigger}")
                val multipartBodyBuilder = MultipartBody.Builder()
                multipartBodyBuilder.setType(MultipartBody.FORM)
                        .addFormDataPart("channelName", extension.channel)
                        .addFormDataPart("apkName", extension.apkName)
                        .addFormDataPart("apkVersion", extension.versionName)
                        .addFormDataPart("rootDirPath", extension.rootDirPath)
                        .addFormDataPart("buildNumber", extension.buildNumber)
                        .addFormDataPart("buildTrigger", extension.buildTrigger)
                        .addFormDataPart("branchName", extension.branchName)
                        .addFormDataPart("isConfuse", extension.confuse.toString())
                        .addFormDataPart("zipFileDirPath", extension.zipFileDirPath)
                        .addFormDataPart("mappingDirPath", extension.mappingDirPath)
                        .addFormDataPart("apkFileDirPath", extension.apkFileDirPath)
                // Remote analysis sends only the flag, while local analysis also uploads the APK
                // and the zip produced by zipResourcesJson.
                if (!extension.isLocalAnalysis) {
                    multipartBodyBuilder.addFormDataPart("isLocalAnalysis", extension.isLocalAnalysis.toString())
                } else {
                    println("===== analysisLocalApkFile = ${extension.localApkFile}")
                    val analysisLocalApkFile = File(extension.localApkFile)
                    val analysisLocalApkRequestFile = RequestBody.create(MediaType.parse("application/octet-stream"), analysisLocalApkFile)
                    // This reads the archive at its final path, so the file exists only if
                    // zipResourcesJson has already run, which the finalizedBy chain ensures when
                    // push is enabled.
                    val analysisRequestFile = RequestBody.create(MediaType.parse("application/octet-stream"), zipResourcesJson.archivePath)
                    multipartBodyBuilder.addFormDataPart("file", extension.apkName, analysisLocalApkRequestFile)
                            .addFormDataPart("analysisFile", "analysis.zip", analysisRequestFile)
                            .addFormDataPart("isLocalAnalysis", extension.isLocalAnalysis.toString())
                }
                // Network or server failures are printed and swallowed, so a failed upload never
                // fails the build.
                try {
                    val client = OkHttpClient()
                    val url = "http://${extension.host}/post/analysis"
                    println("url: $url")
                    val request = Request.Builder()
                            .url(url)
                            .post(multipartBodyBuilder.build())
                            .build()
                    val response = client.newCall(request).execute()
                    val resStr = response.body()?.string()
                    println("resStr: $resStr")
                    response.close()
                } catch (ex: Exception) {
                    println("Catching the exception")
                    ex.printStackTrace()
                }

                val estimatedTime = System.nanoTime() - startTime
                // Converts nanoseconds to milliseconds, so 2_500_000_000 ns is logged as 2500.0
                // ms.
                val time = estimatedTime / 1000000f
                BeautyLog.dog("pushAnalysisTask request 耗时: $time ms")
                BeautyLog.log("pushAnalysisTask", false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        with(collectClassMapsJson) {
            description = "Copies ClassMapsJson to the target directory"
            from("build/outputs")
            // The include pattern keeps the relative path, so build/outputs/analysis/a.json lands
            // at target/analysis/a.json, which is where the zip looks for it.
            include("analysis/*.json")
            into("target")
            doLast {
                println("files of target")
                // Prints each entry of target and one level of children; deeper files are not
                // listed.
                File("target").listFiles()?.forEach { file ->
                    println(file.absolutePath)
                    if (file.isDirectory) {
                        file.listFiles()?.forEach { println(it.absolutePath) }
                    }
                }
            }
            doFirst {
                BeautyLog.log(TAG, true)
                startTime = System.nanoTime()
            }
        }
        with(collectAnalysisBusinessJson) {
            description = "Copies AnalysisBusinessJson to the target ${extension.businessJsonTargetDir}"
            from(extension.businessJsonTargetDir)
            include("analysisDoc/*.json")
            into("target")
            doLast {
                println("files of target")
                File("target").listFiles()?.forEach { file ->
                    println(file.absolutePath)
                    if (file.isDirectory) {
                        file.listFiles()?.forEach { println(it.absolutePath) }
                    }
                }
            }
        }
        val targetDir = File(extension.targetDir)
        with(zipResourcesJson) {
            description = "zip ResourcesJson to the target directory"
            // Reads from the same target directory that both copy tasks fill, and keeps only the
            // two subfolders they write.
            from("${project.projectDir}${File.separator}target")
            include("analysis/*.json", "analysisDoc/*.json")
            archiveName = "analysis.zip"
            destinationDir = targetDir
            doLast {
                File("target").listFiles()?.forEach { file ->
                    println(file.absolutePath)
                    if (file.isDirectory) {
                        file.listFiles()?.forEach { println(it.absolutePath) }
                    }
                }
                val estimatedTime = System.nanoTime() - startTime
                val time = estimatedTime / 1000000f
                BeautyLog.dog("collect data AnalysisTask 耗时: $time ms")
                BeautyLog.log(TAG, false)
            }
        }
    }

    fun loadTask() {
        project.tasks.whenTaskAdded {
            // Matches by exact task name, and only for tasks added after this listener is
            // registered.
            if (it.name == extension.dependenciesTask) {
                println("${extension.dependenciesTask} be finalizedBy")
                initTask()
                // Tasks are always configured, but they join the build only when analysis is
                // enabled and either the onlyJenkins setting is off or the build runs under
                // Jenkins.
                if (extension.enable && (!extension.onlyJenkins || isJenkins())) {
                    // collect class maps -> collect business json -> zip -> (optional) push
                    it.finalizedBy(collectClassMapsJson)
                    it.finalizedBy(findSoTask.task)
                    // so.json is written before it is collected, so the zip holds this build's.
                    collectClassMapsJson.dependsOn(findSoTask.task)
                    collectClassMapsJson.finalizedBy(collectAnalysisBusinessJson)
                    collectAnalysisBusinessJson.finalizedBy(zipResourcesJson)
                    // Without enablePush, the chain ends at the zip and nothing is sent.
                    if (extension.enablePush) {
                        zipResourcesJson.finalizedBy(pushAnalysisTask)
                    }
                }
            }
        }
    }

    /**
     * Task names must be unique within a project, so creating these tasks a second time in the
     * same project would throw.
     */
    init {
        findSoTask = FindSoTask(this.project, extension)
        pushAnalysisTask = project.task("pushAnalysisTask")
        collectClassMapsJson = project.tasks.create("collectClassMapsJson", Copy::class.java)
        collectAnalysisBusinessJson = project.tasks.create("collectAnalysisBusinessJson", Copy::class.java)
        zipResourcesJson = project.tasks.create("zipResourcesJson", Zip::class.java)
    }

    companion object {
        const val TAG = "AnalysisTask"
    }

}
