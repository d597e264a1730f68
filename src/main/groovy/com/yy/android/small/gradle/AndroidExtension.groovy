/*
 * Holds the Gradle settings for building an Android plugin: its identity, loading options and one
 * config object for each build type. The constructor calls createConfig, which fills the debug and
 * release slots, and variant maps a variant name to one of those slots. Each build-type config
 * holds a resource-processing task, a jar task and output names. Output plugin records pair a
 * source plugin name with a target file.
 */
package com.yy.android.small.gradle

import com.android.build.gradle.tasks.ProcessAndroidResources

import java.io.File

import org.gradle.api.Project
import org.gradle.api.Task

class AndroidExtension extends BaseExtension {
    AndroidBuildTypeConfig debug
    AndroidBuildTypeConfig release

    String appId
    String pluginId
    Integer loadMode = 0
    String launchMode = ""
    String loadPriority = "600000"
    String[] dependPlugins
    boolean buildBundleDebugAfterRunDeployPluginSo = false

    String sdcardPluginDir = ""

    boolean removeBuildCachedClasses = false

    AndroidExtension(Project project) {
        super(project)
        createConfig()
    }

    /**
     * Matching is exact and case-sensitive. "Debug" returns debug, while "debug" or "Staging"
     * return null, so callers must handle null.
     */
    AndroidBuildTypeConfig variant(String variantName) {
        if (variantName.equals("Debug")) {
            return debug
        } else if (variantName.equals("Release")) {
            return release
        } else {
            return null
        }
    }

    @Override
    protected void createConfig() {
        // The names passed here are the same strings that variant compares against.
        debug = new AndroidBuildTypeConfig("Debug")
        release = new AndroidBuildTypeConfig("Release")
    }

    class AndroidBuildTypeConfig {
        protected List<AndroidOutPutPlugin> pluginOutputFiles
        protected String apkName
        protected String soName
        ProcessAndroidResources aapt
        Task jar
        String name

        AndroidBuildTypeConfig(String name) {
            this.name = name
        }
    }

    class AndroidOutPutPlugin {
        protected String sourcePluginName
        protected File targetOutputPluginFile

        AndroidOutPutPlugin() {

        }
    }
}
