/*
 * Holds the settings a build script sets for package analysis: server host, which apk, mapping and
 * zip paths to use, channel and version labels, on/off switches and output directories. Several
 * build fields default from environment variables read once when the object is created, falling
 * back to fixed strings. toString renders every var property as one multi-line block for logging.
 */
package com.teldafen.analysis

import java.io.File

import org.gradle.api.Project

/**
 * Open so Gradle can create a decorated subclass when it is registered as an extension; within
 * this class project only supplies the default directories.
 */
open class PackageAnalysisExtension(val project: Project) {
    /**
     * the host of analysis server
     */
    var host: String = "172.26.66.3:8080"
    /** the path of the apk */
    var localApkFile: String = ""

    /** the channel of the apk*/
    var channel: String = "other"

    /** the version name of the apk*/
    var versionName: String = ""

    /**要上报的apk名 */
    var apkName: String = ""

    /**是否混淆 */
    var confuse: Boolean = true

    /**自定义的apk目录*/
    var apkFileDirPath: String = "emma"

    /**自定义的mapping文件路径*/
    var mappingDirPath: String = ""

    /**自定义的分析zip包路径*/
    var zipFileDirPath: String = ""

    /**build_minitor分支名 */
    var branchName: String = System.getenv("BUILD_OBJ") ?: ""


    /**build_minitor由谁触发的 */
    var buildTrigger: String = System.getenv("BUILD_TRIGGER") ?: ""

    /**build_minitor递增的构建号*/
    var buildNumber: String = System.getenv("BUILD_NUMBER") ?: "0"

    /**
     * Read from the environment at construction; unlike the other build fields it falls back to
     * the literal text "null", not an empty string.
     */
    var rootDirPath: String = System.getenv("BUILD_VERSION_PATH") ?: "null"

    /**是否生效*/
    var enable = true

    /**是否发消息*/
    var enablePush = true

    /**分析描述文件存放的目录*/
    var targetDir = project.projectDir.toString() + File.separator + "target"

    /**
     * Defaults to the root project's directory, whereas targetDir uses this project's directory
     * plus a target subfolder.
     */
    var businessJsonTargetDir = project.rootDir.path

    /**是否增量分析*/
    var incremental = false

    /**最后分析*/
    var dependenciesTask = "assembleRelease"

    /**是否只由jenkins触发*/
    var onlyJenkins: Boolean = true

    /**会找出so的变体名*/
    var findSoVariantName: String = "debug"

    var findSoEnable = true

    var isLocalAnalysis = false

    /**
     * A readable dump, not JSON: values are unquoted and every entry, including the last, ends
     * with a comma.
     */
    override fun toString(): String {
        return "{\n " +
                "host: $host,\n " +
                "localApkFile: $localApkFile, \n " +
                "channel: $channel, \n " +
                "version: $versionName, \n " +
                "apkName: $apkName, \n " +
                "confuse: $confuse, \n " +
                "apkFileDirPath: $apkFileDirPath, \n " +
                "mappingDirPath: $mappingDirPath, \n " +
                "zipFileDirPath: $zipFileDirPath, \n " +
                "enable: $enable, \n " +
                "enablePush: $enablePush, \n " +
                "targetDir: $targetDir, \n " +
                "businessJsonTargetDir: $businessJsonTargetDir, \n " +
                "incremental: $incremental, \n " +
                "dependenciesTask: $dependenciesTask, \n " +
                "onlyJenkins: $onlyJenkins, \n " +
                "branchName: $branchName, \n " +
                "buildTrigger: $buildTrigger, \n " +
                "buildNumber: $buildNumber, \n " +
                "rootDirPath: $rootDirPath, \n " +
                "findSoVariantName: $findSoVariantName, \n " +
                "findSoEnable: $findSoEnable, \n " +
                "isLocalAnalysis: $isLocalAnalysis, \n" +
                "}"
    }


}
