/*
 * Host app plugin: creates the AppExtension, registers the R-stripping, dex archive and dex merger
 * transforms, fills each build type config from its variant and, where custom dex is on, adds the
 * packaging task that takes the custom dex folder the merger writes.
 */
package com.yy.android.small.gradle

import com.android.build.gradle.api.BaseVariant
import com.android.build.gradle.internal.scope.InternalArtifactType
import com.android.build.gradle.internal.scope.VariantScope
import com.android.build.gradle.internal.tasks.factory.TaskFactoryImpl
import com.yy.android.small.gradle.transform.CustomDexArchiveBuilderTransform
import com.yy.android.small.gradle.transform.CustomDexMergerTransform
import com.yy.android.small.gradle.transform.StripRTransform
import org.gradle.api.Project

class AppPlugin extends AndroidPlugin {

    @Override
    void apply(Project project) {
        super.apply(project)
        android.registerTransform(new StripRTransform())
        android.registerTransform(new CustomDexArchiveBuilderTransform())
        android.registerTransform(new CustomDexMergerTransform())
    }

    @Override
    protected Class<? extends BaseExtension> getExtensionClass() {
        return AppExtension
    }

    @Override
    protected void configureVariant(BaseVariant variant) {
        String variantName = variant.name.capitalize()
        AppExtension.AppBuildTypeConfig config = small.variant(variantName)
        if (config == null) {
            return
        }
        config.scope = variant.variantData.scope
        config.customDexOutputDir = new File(project.buildDir, "small/customDex/${variant.name}")
        if (config.enableCustomDex) {
            // Packages an APK from the resources, the merged manifests and the custom dex folder.
            VariantScope scope = config.scope
            InternalArtifactType manifestType = scope.manifestArtifactType
            new TaskFactoryImpl(project.tasks).register(new CustomConfigAction(
                    "package${variantName}CustomDex", scope,
                    new File(project.buildDir, "small/customApk/${variant.name}"),
                    InternalArtifactType.PROCESSED_RES, scope.artifacts.getFinalProduct(manifestType), manifestType,
                    scope.outputScope, scope.globalScope.buildCache, InternalArtifactType.APK,
                    project.files(config.customDexOutputDir).builtBy("transformClassesWithCustomDexMergerFor${variantName}")))
        }
    }
}
