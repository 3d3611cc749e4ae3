/*
 * Hooks package analysis into an Android application build by creating the "GAI" extension and
 * sharing it with a transform and a task.
 */
package com.teldafen.analysis

import com.android.build.gradle.AppExtension
import com.teldafen.analysis.tasks.AnalysisTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class PackageAnalysisPlugin  : Plugin<Project> {
    override fun apply(project: Project) {
        println(":PackageAnalysisPlugin")
        println(project)
        val analysisExtension = project.extensions.create("GAI", PackageAnalysisExtension::class.java, project)
        val androidPlugin = project.plugins.findPlugin("com.android.application")
        val analysisTransform = PackageAnalysisTransform(project,analysisExtension , androidPlugin)
        // getByType fails unless the Android application plugin was applied before this one.
        val appExtension = project.extensions.getByType(AppExtension::class.java)
        appExtension.registerTransform(analysisTransform)
        AnalysisTask(project, analysisExtension).loadTask()
    }
}
