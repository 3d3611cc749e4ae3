/*
 * Registers a Gradle task that, when enabled, finds the application variant named by the extension
 * and collects the JNI artifacts on that variant's runtime classpath. Each artifact holding .so
 * files becomes a SoFoundResult. Its component display name is split into group, name and version,
 * and its .so files are grouped by parent directory name into LibsNode entries. The list is
 * serialized with Gson to build/outputs/analysis/so.json and also printed, and exceptions are
 * printed rather than failing the build.
 */
package com.teldafen.analysis.tasks

import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.api.ApplicationVariantImpl
import com.android.build.gradle.internal.publishing.AndroidArtifacts
import com.google.gson.Gson
import com.teldafen.analysis.PackageAnalysisExtension
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * The task is created as soon as this object is constructed, so a second instance in the same
 * project fails because the name findSoTask is already taken.
 */
class FindSoTask(val project: Project, val extension: PackageAnalysisExtension) {
    val task = project.tasks.create("findSoTask")

    init {
            // doLast defers the work to execution time, so findSoEnable and findSoVariantName are
            // read when the task runs, not when it is configured.
            task.doLast {
                if (extension.findSoEnable) {
                    collectNativeDependenceInfo(extension.findSoVariantName)
                }
            }

    }

    /**
     * 查找 so 依赖信息
     */
    private fun collectNativeDependenceInfo(variantName: String) {
        val dir = File(
            project.buildDir.toString() + File.separator +
                    "outputs" + File.separator +
                    "analysis"
        )
        try {
            // The action runs against the "android" extension as an AppExtension, so only
            // application modules expose the variants searched here.
            project.extensions.configure("android", Action<AppExtension> { appExtend ->
                //遍历需要 analysis 的 variant
                var matchedVariant: ApplicationVariantImpl? = null
                for (variant in appExtend.applicationVariants) {
                    println("FindSoTask#name: ${variant.name}")
                    // Only the variant's name is lowercased, so the configured name must be all
                    // lowercase: "flavordebug" matches variant flavorDebug, but "flavorDebug"
                    // never matches. If several variants match, the last one wins.
                    if (variantName == variant.name.toLowerCase()) {
                        matchedVariant = variant as ApplicationVariantImpl
                    }
                }
                if (matchedVariant == null) {
                    // With no matching variant nothing is written, and any so.json left from an
                    // earlier run stays in place.
                    return@Action
                }
                val nativeDependInfo = arrayListOf<SoFoundResult>()
                //查找 variant 中外部引用的 so
                val variantData = matchedVariant.variantData
                val artifactCollection = variantData.scope.getArtifactCollection(AndroidArtifacts.ConsumedConfigType.RUNTIME_CLASSPATH,
                    AndroidArtifacts.ArtifactScope.ALL,
                    AndroidArtifacts.ArtifactType.JNI
                )
                val artifacts = artifactCollection.artifacts
                for (artifact in artifacts) {
                    val tree = project.fileTree(artifact.file)
                    tree.include("**/*.so")
                    // Artifacts without any .so file are skipped and do not appear in the JSON.
                    if (tree.files.size > 0) {
                        //find so dependence
                        val identifier = artifact.id.componentIdentifier.displayName
                        // The display name is split on ":" as group:name[:version]; a name with no
                        // ":", such as a local file's, is the whole name with no group.
                        val array = identifier.split(":")
                        // For example, "com.example:lib:1.0" gives group "com.example", name "lib"
                        // and version "1.0".
                        val name = if (array.size > 1) array[1] else identifier
                        val group: String = if (array.size > 1) array[0] else ""
                        var version = ""
                        if (array.size > 2) {
                            version = array[2]
                        }
                        // LinkedHashMap keeps directories in the order the file tree first yields
                        // them, and that order carries into the JSON.
                        val libs = LinkedHashMap<String, MutableList<String>>()
                        for (soFile in tree.files) {
                            val key = soFile.parentFile.name
                            var list = libs[key]
                            if (list == null) {
                                list = arrayListOf()
                                libs[key] = list
                            }
                            list.add(soFile.name)
                        }

                        val soDependence = SoFoundResult().apply {
                            this.group = group
                            this.name = name
                            this.version = version
                            this.libs = libs.map {
                                LibsNode().apply {
                                    this.group = it.key
                                    this.soList = it.value
                                }
                            }
                        }
                        nativeDependInfo.add(soDependence)
                    }
                }
                // A matched variant with no .so dependencies still writes "[]".
                val content = Gson().toJson(nativeDependInfo)
                writeJson(content, dir , "so.json")
                println(content)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates the directory if needed and replaces any existing file, and errors are printed, not
     * rethrown.
     */
    private fun writeJson(data: String, dir: File, fileName: String) {
        try {
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, fileName)
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            file.writeText(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
