/*
 * Reads a project's resolved dependencies and writes the D.txt / SoD.txt dependency lists.
 */
package com.yy.android.small.gradle.util

import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.ResolvedDependency

class DependenciesUtils {

    /** `group:name:version` of every module the configuration resolves to. */
    static Set<String> getAllResolveDependencies(Project project, String configurationName) {
        return getAllResolvedModuleDependencies(project, configurationName).collect {
            "${it.moduleGroup}:${it.moduleName}:${it.moduleVersion}".toString()
        } as Set
    }

    /** Every module, direct or transitive, that the configuration resolves to. */
    static Set<ResolvedDependency> getAllResolvedModuleDependencies(Project project, String configurationName) {
        def configuration = project.configurations.findByName(configurationName)
        if (configuration == null) {
            return []
        }
        return configuration.resolvedConfiguration.lenientConfiguration.allModuleDependencies
    }

    /** Adds the project dependencies of each of the project's configurations. */
    static void collectProjectDependencies(Project project, Set outDependencies) {
        project.configurations.each {
            outDependencies.addAll(it.dependencies.withType(ProjectDependency))
        }
    }

    /** Writes one dependency a line. */
    static void generateDependInfo(File file, Collection dependencies) {
        file.withWriterAppend { writer ->
            dependencies.each { writer.println(it) }
        }
    }

    /** Writes `group:name:version|abi:a.so,b.so;abi2:c.so`, one library a line. */
    static void generateSoDependInfo(File file, Collection nodes) {
        file.withWriterAppend { writer ->
            nodes.each { node ->
                def libs = node.libs.collect { abi, sos -> "${abi}:${sos.join(',')}" }.join(';')
                writer.println("${node.group}:${node.name}:${node.version}|${libs}")
            }
        }
    }
}
