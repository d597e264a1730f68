/*
 * Host app plugin: creates the AppExtension, registers the R-stripping and custom dex transforms,
 * and fills each build type config from its variant.
 */
package com.yy.android.small.gradle

import com.android.build.gradle.api.BaseVariant
import com.yy.android.small.gradle.transform.CustomDexArchieBuilderTransform
import com.yy.android.small.gradle.transform.CustomDexMergerTransform
import com.yy.android.small.gradle.transform.CustomDexTransform
import com.yy.android.small.gradle.transform.StripRTransform
import org.gradle.api.Project

class AppPlugin extends AndroidPlugin {

    @Override
    void apply(Project project) {
        super.apply(project)
        android.registerTransform(new StripRTransform())
        android.registerTransform(new CustomDexArchieBuilderTransform())
        android.registerTransform(new CustomDexMergerTransform())
        android.registerTransform(new CustomDexTransform())
    }

    @Override
    protected Class<? extends BaseExtension> getExtensionClass() {
        return AppExtension
    }

    @Override
    protected void configureVariant(BaseVariant variant) {
        AppExtension.AppBuildTypeConfig config = small.variant(variant.name.capitalize())
        if (config != null) {
            config.scope = variant.variantData.scope
            config.customDexOutputDir = new File(project.buildDir, "small/customDex/${variant.name}")
        }
    }
}
