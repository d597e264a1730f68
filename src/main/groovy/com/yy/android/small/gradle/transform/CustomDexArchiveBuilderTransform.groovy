/*
 * A Gradle Android transform over all project class inputs that can optionally dex them before
 * copying them through unchanged. For Debug or Release tasks whose variant config on the small
 * extension enables custom dexing, it builds the Android plugin's dex archive transform from that
 * variant's scope and runs it on the same invocation. Afterwards it copies every directory and jar
 * input, unchanged, to the output provider under derived names. Because the transform is not
 * incremental, each run dexes and copies the full set of inputs.
 */
package com.yy.android.small.gradle.transform

import com.android.build.api.transform.Context
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.build.gradle.internal.scope.GlobalScope
import com.android.build.gradle.internal.scope.VariantScope
import com.android.build.gradle.internal.transforms.DexArchiveBuilderTransformBuilder
import com.android.build.gradle.options.BooleanOption
import com.android.build.gradle.options.IntegerOption
import com.android.build.gradle.options.ProjectOptions
import com.android.builder.core.AndroidBuilder
import com.android.builder.core.DexOptions
import com.android.builder.utils.FileCache
import com.yy.android.small.gradle.AppExtension

import org.apache.commons.io.FileUtils
import org.gradle.api.Project
import org.gradle.api.Task

import java.util.function.Supplier

public class CustomDexArchiveBuilderTransform extends Transform {

    @Override
    public String getName() {
        return "customDexBuilder"
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    /**
     * Returning false means every invocation hands over the complete inputs, so the copy step
     * never has to handle changed or removed files.
     */
    @Override
    public boolean isIncremental() {
        return false
    }

    @Override
    void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        super.transform(transformInvocation)

        Transform dexArchiveTransform = createDexArchiveTransform(transformInvocation)
        // The result is null when the task name names neither variant, the variant has no scope,
        // or custom dexing is off; only the copy step then runs.
        if (dexArchiveTransform != null) {
            // The delegate uses the same invocation, so its dex output and the copied inputs go to
            // the same output provider.
            dexArchiveTransform.transform(transformInvocation)
        }

        // Copying runs whether or not dexing happened, so downstream consumers always receive the
        // class inputs.
        copyStrippedInputs(transformInvocation)
    }

    private Transform createDexArchiveTransform(TransformInvocation transformInvocation) {
        Context context = transformInvocation.getContext()
        // Relies on the invocation context being the Gradle task that runs this transform, which
        // gives access to its project and name.
        Project project = ((Task) context).project

        String taskName = ((Task) context).name

        AppExtension small = project.small
        VariantScope scope = null
        AppExtension.AppBuildTypeConfig config = null
        // Debug is tested first, so a task name containing both words resolves to Debug; for
        // example, transformClassesWithCustomDexBuilderForRelease picks Release.
        if (taskName.indexOf('Debug') != -1) {
            config = small.variant('Debug')
        } else if (taskName.indexOf('Release') != -1) {
            config = small.variant('Release')
        }
        if(config == null) {
            return null
        }

        scope = config.scope

        if (scope == null || !config.enableCustomDex) {
            return null
        }
        println ' customDexBuilder ' + config.name
        AndroidBuilder androidBuilder = scope.getGlobalScope().androidBuilder
        DexOptions dexOptions = project.android.getDexOptions()
        final ProjectOptions projectOptions = scope.getGlobalScope().getProjectOptions()
        // The settings are read from the variant scope, the project's android dex options and the
        // project options. The user-level cache comes from getUserDexCache, and the project
        // variant id is just the project name.
        return new DexArchiveBuilderTransformBuilder()
                .setAndroidJarClasspath(
                        new Supplier<List<File>>() {
                            @Override
                            List<File> get() {
                                return androidBuilder.getBootClasspath(false)
                            }
                        })
                .setDexOptions(dexOptions)
                .setMessageReceiver(androidBuilder.getMessageReceiver())
                .setUserLevelCache(getUserDexCache(
                    scope.getCodeShrinker() != null,
                    dexOptions.getPreDexLibraries(),
                    scope.getGlobalScope()))
                .setMinSdkVersion(scope.getMinSdkVersion().getFeatureLevel())
                .setDexer(scope.getDexer())
                .setUseGradleWorkers(
                    projectOptions.get(BooleanOption.ENABLE_GRADLE_WORKERS))
                .setInBufferSize(
                    projectOptions.get(IntegerOption.DEXING_READ_BUFFER_SIZE))
                .setOutBufferSize(
                    projectOptions.get(IntegerOption.DEXING_WRITE_BUFFER_SIZE))
                .setIsDebuggable(scope.getVariantConfiguration().getBuildType().isDebuggable())
                .setJava8LangSupportType(scope.getJava8LangSupportType())
                .setProjectVariant(getProjectVariantId(scope))
                .setNumberOfBuckets(
                    projectOptions.get(IntegerOption.DEXING_NUMBER_OF_BUCKETS))
                .setIncludeFeaturesInScope(scope.consumesFeatureJars())
                .setIsInstantRun(scope.getInstantRunBuildContext().isInInstantRunMode())
                .createDexArchiveBuilderTransform()
    }

    private FileCache getUserDexCache(boolean isMinifiedEnabled, boolean preDexLibraries,
                                      GlobalScope globalScope) {
        // A cache is used only when libraries are pre-dexed and the variant has no code shrinker;
        // for example, preDex true with a null shrinker goes on to the cache lookup.
        if (!preDexLibraries || isMinifiedEnabled) {
            return null
        }

        return getUserIntermediatesCache(globalScope)
    }

    private static FileCache getUserIntermediatesCache(
            GlobalScope globalScope) {
        // The build cache is returned only when the intermediate artifacts cache option is on;
        // otherwise dexing runs without a user cache.
        if (globalScope.getProjectOptions().get(BooleanOption.ENABLE_INTERMEDIATE_ARTIFACTS_CACHE)) {
            return globalScope.getBuildCache()
        }
        return null
    }

    private static String getProjectVariantId(VariantScope variantScope) {
        return variantScope.getGlobalScope().getProject().getName()
    }

    private void copyStrippedInputs(TransformInvocation transformInvocation) {
        // Copy the unchanged inputs
        Project project = ((Task) transformInvocation.context).project
        TransformOutputProvider outputProvider = transformInvocation.outputProvider
        transformInvocation.inputs.each { input ->
            input.directoryInputs.each { dirInput ->
                File dest =
                        outputProvider.getContentLocation("strip_${dirInput.name}",
                                dirInput.contentTypes, dirInput.scopes,
                                Format.DIRECTORY)
                FileUtils.copyDirectory(dirInput.file, dest)
            }
            input.jarInputs.each { jarInput ->
                File src = jarInput.file
                File version = src.parentFile
                // Drops the last four characters, so classes.jar gives classes.
                String fileName = src.name.substring(0, src.name.length() - 4)
                String versionName = version.name
                String moduleName = null
                String destName = null
                // For a path such as .../foo/1.0/jars/classes.jar, the version is 1.0, the module
                // is foo, and the name is foo-1.0, with no strip_ prefix.
                if (versionName == 'jars') {
                    version = version.parentFile
                    versionName = version.name
                    moduleName = version.parentFile.name
                    destName = "${moduleName}-${versionName}"
                } else if (versionName == 'libs') {
                    versionName = src.name.substring(0, src.name.length() - 4)
                    if (version.parentFile.name == 'jars') {
                        moduleName = version.parentFile.parentFile.parentFile.name
                    } else {
                        moduleName = "${project.name}"
                    }
                    destName = "strip_${moduleName}-${versionName}"
                } else {
                    // Any other layout joins the two ancestor directory names, the parent
                    // directory and the file base name; for example, .../x/y/z/lib.jar becomes
                    // strip_x-y-z-lib.
                    destName = "strip_${version.parentFile.parentFile.name}-${version.parentFile.name}-${versionName}-${fileName}"
                }

                // The derived name selects the output location, while the jar's content types and
                // scopes are carried over.
                File dest =
                        outputProvider.getContentLocation(destName,
                                jarInput.contentTypes, jarInput.scopes, Format.JAR)
                println 'CustomDexArchiveBuilderTransform output src : ' + src + ' dst: ' + dest + " : " + destName
                // The jar is copied unchanged.
                FileUtils.copyFile(jarInput.file, dest)
            }
        }
    }
}
