/*
 * Base of the module plugins: creates the `small` extension and, once the project is evaluated,
 * runs afterEvaluate, configureVariant for each Android variant, then createTask.
 */
package com.yy.android.small.gradle

import com.android.build.gradle.api.BaseVariant
import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class AndroidPlugin implements Plugin<Project> {
    protected Project project

    @Override
    void apply(Project project) {
        this.project = project
        project.extensions.create('small', getExtensionClass(), project)
        // Work waits until evaluation ends, so the android block and the `small` extension already
        // hold what the build script set before variants are read or tasks are created.
        project.afterEvaluate {
            afterEvaluate()
            // Application modules expose applicationVariants; any other Android module falls back
            // to libraryVariants.
            def variants = android.hasProperty('applicationVariants') ? android.applicationVariants : android.libraryVariants
            // Gradle's all also calls configureVariant for variants added later, not only for
            // those present now.
            variants.all { BaseVariant variant -> configureVariant(variant) }
            createTask()
        }
    }

    protected abstract Class<? extends BaseExtension> getExtensionClass()

    protected BaseExtension getSmall() {
        return project.small
    }

    protected com.android.build.gradle.BaseExtension getAndroid() {
        return project.android
    }

    /**
     * The root project must have the root plugin applied, since the lookup goes through its
     * `small` extension.
     */
    protected RootExtension getRootSmall() {
        return project.rootProject.small
    }

    protected void afterEvaluate() {
    }

    protected void configureVariant(BaseVariant variant) {
    }

    protected void createTask() {
    }
}
