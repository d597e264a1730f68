/*
 * Holds one output directory path, defaulting to public under the build directory.
 */
package com.yy.android.small.gradle

import org.gradle.api.Project

class ExportPublicxmlExtension {

    String outputDir

    ExportPublicxmlExtension(Project project) {
        outputDir = project.buildDir.path + "/public"
    }
}
