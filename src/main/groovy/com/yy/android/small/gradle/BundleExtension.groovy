/*
 * Lays out the directories that the bundle build writes, all under a small folder inside the
 * project's build directory. It also gives the debug and release configs a type that can hold
 * plugin output locations. The constructor fixes every path once, so later changes to
 * project.buildDir do not move them.
 */
package com.yy.android.small.gradle

import org.gradle.api.Project

class BundleExtension extends AndroidExtension {

    protected File buildDir
    protected File intermediatesDir

    protected File pluginOutputDir
    protected File pluginInfoOutputDir
    protected File pluginManifestOutPutDir

    /**
     * 外部插件依赖
     */
    protected File referenceResourceDir
    protected File referenceLibsDir

    BundleExtension(Project project) {
        super(project)
        // Every other path derives from this one, e.g. build/small/output/plugin when buildDir is
        // build.
        buildDir = new File(project.buildDir, 'small')
        intermediatesDir = new File(buildDir, FD_INTERMEDIATES)
        referenceResourceDir = new File(intermediatesDir, "referenceResource")
        referenceLibsDir = new File(intermediatesDir, "referenceLibs")

        // Outputs sit under small/output, next to the intermediates folder and not inside it.
        pluginOutputDir = new File(buildDir, "output/plugin")
        pluginInfoOutputDir = new File(buildDir, "output/pluginInfo")
        pluginManifestOutPutDir = new File(buildDir, "output/pluginmanifest")
    }

    @Override
    protected void createConfig() {
        // Replaces the plain configs so each build type can carry its own plugin output paths.
        debug = new BundleBuildTypeConfig('Debug')
        release = new BundleBuildTypeConfig('Release')
    }

    class BundleBuildTypeConfig extends AndroidExtension.AndroidBuildTypeConfig {
        /**
         * These shadow the extension's same-named fields and start null, so they must be set
         * before use.
         */
        File pluginOutputDir
        File pluginInfoOutputDir
        File pluginManifestOutPutDir

        BundleBuildTypeConfig(String _name) {
            super(_name)
        }
    }
}
