/*
 * Lists what the jars and class folders of given dependencies hold.
 */
package com.yy.android.small.gradle.util

import com.android.build.gradle.api.BaseVariant
import org.gradle.api.artifacts.Dependency

import java.util.zip.ZipFile

class CompatibilityUtils {

    /**
     * Class names and packages, slash-separated with no `.class` ending (e.g. `com/a/B`, `com/a`),
     * found in the files that the dependencies resolve to.
     */
    static Set<String> getDependedClassList(BaseVariant variant, Collection<Dependency> dependencies) {
        Set<String> classes = new TreeSet<>()
        if (dependencies.isEmpty()) {
            return classes
        }
        def project = variant.variantData.scope.globalScope.project
        def files = project.configurations.detachedConfiguration(dependencies as Dependency[]).resolve()
        files.each { File file ->
            if (file.isDirectory()) {
                file.eachFileRecurse { File f ->
                    if (f.isDirectory() || f.name.endsWith('.class')) {
                        classes.add(file.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/' as char) - ~/\.class$/)
                    }
                }
            } else if (file.name.endsWith('.jar')) {
                new ZipFile(file).withCloseable { zip ->
                    zip.entries().each {
                        if (it.directory || it.name.endsWith('.class')) {
                            classes.add(it.name - ~/\.class$/ - ~/\/$/)
                        }
                    }
                }
            }
        }
        return classes
    }
}
