/*
 * Copies the native .a and .so artifacts on each Android variant's runtime classpath into a build
 * folder that is added as an extra jniLibs source directory, and records those libraries in a text
 * file for each variant. After evaluation it handles app and library modules only. For each
 * variant, each native artifact of a non-project dependency gets a Copy task that runs before the
 * variant's preBuild task. The same pass collects group/name/version nodes through
 * addIncludedSoPath. mergeResources later writes these nodes out through
 * DependenciesUtils.generateSoDependInfo.
 */
package com.yy.android.small.gradle

import com.android.build.gradle.api.BaseVariant
import com.yy.android.small.gradle.util.DependenciesUtils

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.Copy

class NativeDependencyPlugin implements Plugin<Project> {
    protected Project project
    @Override
    void apply(Project project) {
        // 需要保存下project，在后续使用
        this.project = project

        // The work is deferred until after evaluation, so the android extension, its source sets
        // and its variants are configured by the time they are read.
        project.afterEvaluate {
            boolean isApp = false
            // The module type is taken from the extension's class name. Either app extension sets
            // isApp. Any class that is not a library extension leaves the closure, so no tasks or
            // folders are added.
            if (android.class.name.find('com.android.build.gradle.AppExtension') != null ||
                    android.class.name.find('com.android.build.gradle.internal.dsl.BaseAppModuleExtension') != null) {
                isApp = true
            } else if (android.class.name.find('com.android.build.gradle.LibraryExtension') == null) {
                return
            }

            def variants = null
            if (isApp) {
                variants = android.applicationVariants
            } else {
                variants = android.libraryVariants
            }

            File nativeDependenciesLibsDir = new File(project.buildDir, 'small/nativeDependencies/libs')
            def jniDirs = project.android.sourceSets.main.jniLibs.srcDirs
            if (jniDirs == null) {
                project.android.sourceSets.main.jniLibs.srcDirs = nativeDependenciesLibsDir
            } else {
                // The copy folder is appended, so the module's own jniLibs directories are still
                // packaged. It becomes the only directory only when none were set.
                project.android.sourceSets.main.jniLibs.srcDirs = project.android.sourceSets.main.jniLibs.srcDirs + nativeDependenciesLibsDir
            }

            // The all method also runs for variants added later, so every variant gets its own
            // tasks and info file.
            variants.all { BaseVariant variant ->

                def preBuild = project.tasks["pre${variant.name.capitalize()}Build"]

                def runtimeDependencies = DependenciesUtils.getAllResolvedModuleDependencies(project, "${variant.name}RuntimeClasspath")
                Set projectDependencies = []
                DependenciesUtils.collectProjectDependencies(project, projectDependencies)

                Set dependNativeLibs = []
                runtimeDependencies.each {
                    d ->
                        // skip dependencies that are projects of this build
                        if (projectDependencies.find { it.name == d.moduleName} != null) {
                            return
                        }

                        d.moduleArtifacts.each {
                            def a ->
                                if (a.extension == 'a' || a.extension == 'so') {
                                    // As an example, group org.demo, artifact foo.core, classifier
                                    // armeabi, version 1.2.0 and variant debug give the task name
                                    // prepareOrgDemoFooCoreArmeabi120NativeDependenciesDebug.
                                    String version = d.moduleVersion.replace(".", "").capitalize()
                                    String[] names = a.name.split("\\.")
                                    String[] groups = d.moduleGroup.split("\\.")
                                    String taskName = "prepare"
                                    groups.each { g ->
                                        taskName += g.capitalize()
                                    }
                                    names.each { n ->
                                        taskName += n.capitalize()
                                    }
                                    taskName += a.classifier.capitalize() + version + "NativeDependencies" + variant.name.capitalize()
                                    // An existing task with the same name is reused rather than
                                    // defined again. The name includes the variant, but every
                                    // variant's task copies into the same classifier folder.
                                    Task prepareNativeDependenciesTask = project.tasks.findByName(taskName)
                                    if (prepareNativeDependenciesTask == null) {
                                        prepareNativeDependenciesTask = project.task(taskName, type: Copy) {
                                            from(a.file)
                                            // The classifier becomes the subfolder name, which
                                            // serves as the folder name under jniLibs.
                                            into(new File(nativeDependenciesLibsDir, a.classifier))
                                            // The copy is renamed to lib<name>.<extension>, so the
                                            // version in the downloaded file name is dropped.
                                            rename(a.file.name, "lib${a.name}.${a.extension}")
                                        }
                                    }
                                    addIncludedSoPath(dependNativeLibs, d.moduleGroup,
                                            a.name, d.moduleVersion, a.classifier, "lib${a.name}.${a.extension}")

                                    preBuild.dependsOn prepareNativeDependenciesTask
                                }
                        }
                }

                // The file is written when mergeResources runs. It is deleted and recreated first,
                // so each run starts from an empty file.
                variant.mergeResources.doFirst {
                    File nativeDependenceTxt = new File(project.buildDir, "small/SoD-${variant.name.capitalize().toLowerCase()}.txt")
                    if (!nativeDependenceTxt.parentFile.exists()) {
                        nativeDependenceTxt.parentFile.mkdirs()
                    }
                    nativeDependenceTxt.delete()
                    nativeDependenceTxt.createNewFile()
                    DependenciesUtils.generateSoDependInfo(nativeDependenceTxt, dependNativeLibs)
                }
            }
        }
    }

    /**
     * Merges one library into the list, treating group, name and version together as a key. A new
     * key adds a node whose libs map holds classifier to [soName]. An existing node gets its map
     * and classifier list created when missing, and soName is added only once. For example, adding
     * armeabi then x86 for the same artifact gives one node with two classifier entries.
     */
    private def addIncludedSoPath(def list, def group, def name, def version, def classifier, def soName) {
        println("NativeDependencyPlugin addIncludedSoPath: $group:$name:$version")

        def result = list.find { node -> node.group == group && node.name == name && node.version == version }
        if (result == null) {
            def libs = [:]
            def soLibs = []
            soLibs.add(soName)
            libs.put(classifier, soLibs)
            list.add([group: group, name: name, version: version, libs: libs])
        } else {
            if (result.libs == null) {
                result.libs = [:]
            }

            if (!result.libs.containsKey(classifier)) {
                result.libs.put(classifier, [])
            }

            def soLibs = result.libs.get(classifier)
            if (!soLibs.contains(soName)) {
                soLibs.add(soName)
            }
        }
    }

    /**
     * This getter is what lets the closures above read the extension as the bare property android.
     */
    protected com.android.build.gradle.BaseExtension getAndroid() {
        return project.android
    }
}
