/*
 * Base of the `small` extensions: keeps the project and lets each subclass fill its build-type
 * configs in createConfig.
 */
package com.yy.android.small.gradle

import org.gradle.api.Project

abstract class BaseExtension {
    /** Name of the intermediates folder under the small build folder. */
    static final String FD_INTERMEDIATES = 'intermediates'

    protected Project project

    BaseExtension(Project project) {
        this.project = project
    }

    protected abstract void createConfig()
}
