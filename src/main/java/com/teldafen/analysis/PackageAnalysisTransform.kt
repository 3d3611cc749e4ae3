/*
 * Measures the classes that go into an Android build and writes the result as JSON. The transform
 * consumes no content and only reads referenced inputs of the full project, so it does not change
 * what gets packaged. Each handled jar becomes a ClassMapNode listing its .class entries and their
 * sizes. All class files found in directory inputs go into one shared node named "Project". The
 * nodes are gathered in a ClassMaps, serialized with Gson and written to
 * build/outputs/analysis/classMaps.json on every run.
 */
package com.teldafen.analysis

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.utils.FileUtils
import com.google.gson.Gson
import org.gradle.api.Plugin
import org.gradle.api.Project
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream

/**
 * desc  : 包分析的transform，生成 classMaps.json 数据
 */
class PackageAnalysisTransform(
        val project: Project,
        val extension: PackageAnalysisExtension,
        androidPlugin: Plugin<Any>?
) : Transform() {

    override fun getName(): String {
        return "PackageAnalysisTransform"
    }

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> {
        return TransformManager.CONTENT_CLASS
    }

    override fun isIncremental(): Boolean {
        return extension.incremental
    }

    /**
     * An empty scope set means no inputs are consumed; the classes are reached only through the
     * referenced scopes below.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        return TransformManager.EMPTY_SCOPES
    }

    override fun getReferencedScopes(): MutableSet<in QualifiedContent.Scope> {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    /**
     * 过滤不需要统计的jar 如out.jar
     */
    private val notHandlerJars: MutableList<String> = mutableListOf("out.jar")

    /**
     * Matching is by suffix only, so "a/B.class" passes and "a/B.class.bak" does not.
     */
    private fun classFilter(className: String) : Boolean = className.endsWith(".class")

    @Suppress("UnstableApiUsage")
    override fun transform(transformInvocation: TransformInvocation?) {
        BeautyLog.log(name, true)
        val start = System.nanoTime()
        super.transform(transformInvocation)

        /**
         * 获取 build 目录
         */
        val builderDir = project.buildDir

        /**
         * 依赖的包列表
         */
        val classMaps = ClassMaps()

        // Only referenced inputs are scanned, since with empty consumed scopes this is where
        // project and dependency classes arrive.
        val transformInputs = transformInvocation?.referencedInputs
        val projectClassMapNode = ClassMapNode()
        projectClassMapNode.modelName = "Project"
        transformInputs?.forEach { transformInput ->
            transformInput.jarInputs.forEach { jarInput ->
                val classMapNode = ClassMapNode()
                classMapNode.modelName = jarInput.name
                classMapNode.size = jarInput.file.length()
                classMapNode.scopes = jarInput.scopes.toString()

                var needHandler = true

                // 过滤不需要统计的jar 如out.jar
                for (startStr in notHandlerJars) {
                    // Matching is by name prefix, so a jar named "out.jar_1" is skipped too and
                    // gets no node in the report.
                    if (jarInput.name.startsWith(startStr)) {
                        needHandler = false
                    }
                }

                if (needHandler) {
                    FileInputStream(jarInput.file).use {
                        ZipInputStream(it).use {
                            var entry = it.nextEntry
                            while (entry != null) {
                                // Reading of this jar stops at the first entry whose name contains
                                // "../", so later entries are not counted, though the node is
                                // still added.
                                if (entry.name.contains("../")) {
                                    break
                                }
                                if (!entry.isDirectory) {
                                    if (classFilter(entry.name)) {
                                        val classNode = ClassNode()
                                        classNode.size = entry.size
                                        classNode.className = entry.name
                                        classMapNode.classNodeList.add(classNode)
                                    } else {
                                        println("file is not handle of ${entry.name}")
                                    }
                                }
                                entry = it.nextEntry
                            }
                        }
                    }
                    // A node is added only for handled jars, in the order the inputs are visited.
                    classMaps.classMapNodes.add(classMapNode)
                }
            }
            transformInput.directoryInputs.forEach { directoryInput ->
                val contentTypes = directoryInput.contentTypes
                println(contentTypes)
                // Matches a leading directory of one or two digits followed by a slash; a
                // three-digit directory such as "123/" stays in the name.
                val prefix = Regex("^\\d{1,2}/")
                for (file in FileUtils.getAllFiles(directoryInput.file)) {
                    val name = file.name
                    if (classFilter(name)) {
                        val classNode = ClassNode()
                        classNode.size = file.length()
                        var className = file.absolutePath
                        // The class name is the path after the last "/debug/" or "/release/", and
                        // otherwise the absolute path is kept; for example
                        // "/p/classes/debug/12/com/a/B.class" becomes "12/com/a/B.class", and the
                        // prefix step below then leaves "com/a/B.class".
                        if (file.absolutePath.contains("/debug/")) {
                            className = className.substringAfterLast("/debug/")
                        } else if (file.absolutePath.contains("/release/")) {
                            className = className.substringAfterLast("/release/")
                        } else {
                            print("error: " + file.absolutePath)
                        }
                        // When the absolute path was kept, its leading "/" stops this from
                        // matching.
                        val firstMatch = prefix.find(className)
                        if (firstMatch != null) {
                            className = className.removePrefix(firstMatch.value)
                            println("replace ${className}}")
                        }
                        classNode.className = className
                        projectClassMapNode.classNodeList.add(classNode)
                    } else {
                        println("file is not handle of ${file.name}")
                    }
                }
            }
        }

        // The Project node is appended after every jar node, so it is always the last element.
        classMaps.classMapNodes.add(projectClassMapNode)
        println("classMaps size:${classMaps.classMapNodes.size}")
        val outDir = File("${builderDir.absolutePath}${File.separator}outputs${File.separator}analysis")
        if (!outDir.exists()) {
            outDir.mkdirs()
        }

        val file = File(outDir, "classMaps.json")
        FilesUtils.writeFile(file, Gson().toJson(classMaps))
        println("classMaps.json create success")

        // Elapsed nanoseconds are divided by 1,000,000, so 2,500,000 ns prints as 2.5 ms.
        BeautyLog.dog(
                "transform " + getName() + " 耗时: " + (System.nanoTime() - start) / 1000000.0f + " ms")
        BeautyLog.log(name, false)
    }
}
