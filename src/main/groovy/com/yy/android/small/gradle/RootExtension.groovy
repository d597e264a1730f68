/*
 * The root project's `small` extension: names the host app project and the file names of the
 * export, hide and mapping-filter class lists.
 */
package com.yy.android.small.gradle

import org.gradle.api.Project

class RootExtension {
    static final String EXPORT_CLASS_FILE_NAME = 'exportClass.txt'
    static final String HIDE_CLASS_FILE_NAME = 'hideClass.txt'
    static final String MAPPING_FILTER_FILE_NAME = 'mapping_filter.txt'

    /** Name of the host app module, used to find hostProject. */
    String hostModuleName = 'app'

    private Project project

    RootExtension(Project project) {
        this.project = project
    }

    Project getHostProject() {
        return project.findProject(":${hostModuleName}")
    }
}
