/*
 * The `small` extension of the host app module: one config a build type, telling the dex
 * transforms the variant scope, whether custom dexing is on and where its dex files go.
 */
package com.yy.android.small.gradle

import com.android.build.gradle.internal.scope.VariantScope
import org.gradle.api.Project

class AppExtension extends BaseExtension {
    AppBuildTypeConfig debug
    AppBuildTypeConfig release

    AppExtension(Project project) {
        super(project)
        createConfig()
    }

    AppBuildTypeConfig variant(String variantName) {
        return variantName == 'Debug' ? debug : (variantName == 'Release' ? release : null)
    }

    @Override
    protected void createConfig() {
        debug = new AppBuildTypeConfig('Debug')
        release = new AppBuildTypeConfig('Release')
    }

    class AppBuildTypeConfig {
        String name
        VariantScope scope
        boolean enableCustomDex = false
        File customDexOutputDir

        AppBuildTypeConfig(String name) {
            this.name = name
        }
    }
}
