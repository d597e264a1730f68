/*
 * Root project plugin: creates the root `small` extension that names the host app project.
 */
package com.yy.android.small.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class RootPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create('small', RootExtension, project)
    }
}
