/*
 * Runs the Android plugin's dex merger when a Small variant has custom dex enabled, and passes
 * "strip_" inputs through. transform calls dexMerge first. It picks the Debug or Release config
 * from the task name, merges only the inputs not prefixed "strip_", copies the resulting .dex
 * files into customDexOutputDir, and then clears this transform's output. copyStrippedInputs then
 * copies each "strip_" directory and jar into the output, and every other input too when no merge
 * ran. The call order matters because deleteAll would wipe those copies if it ran later, so after a
 * merge the output holds only the stripped inputs.
 */
package com.yy.android.small.gradle.transform

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.build.gradle.internal.scope.InternalArtifactType
import com.android.build.gradle.internal.scope.VariantScope
import com.android.build.gradle.internal.transforms.DexMergerTransform
import com.android.builder.dexing.DexingType
import com.yy.android.small.gradle.AppExtension

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Collection
import java.util.List
import java.util.Set

import org.apache.commons.io.FileUtils
import org.gradle.api.Project
import org.gradle.api.Task

/**
 * 如果开启了自定义dex模式
 * 将合并出的dex拷贝到customDexOutputDir
 * 并将strip_开头的输入拷贝到输出路径
 */
class CustomDexMergerTransform extends Transform {

    @Override
    String getName() {
        return "customDexMerger"
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        // Takes class content across the full project scope, so the dex merge sees the same class
        // inputs a normal merge would.
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        // Non-incremental, so every run gets complete inputs and the flag copied in
        // createDexMergeInvocation is false.
        return false
    }

    @Override
    void transform(TransformInvocation transformInvocation)
            throws TransformException, InterruptedException, IOException {
        super.transform(transformInvocation)

        boolean merged = dexMerge(transformInvocation)

        copyStrippedInputs(transformInvocation, merged)
    }

    private boolean dexMerge(TransformInvocation transformInvocation) {
        Context context = transformInvocation.getContext()

        Project project = ((Task) context).project
        String taskName = ((Task) context).name
        AppExtension small = project.small

        AppExtension.AppBuildTypeConfig config = null
        // Debug is tested first, so a task name containing both words uses the Debug config; any
        // other build type leaves config null.
        if (taskName.indexOf('Debug') != -1) {
            config = small.variant('Debug')
        } else if (taskName.indexOf('Release') != -1) {
            config = small.variant('Release')
        }

        // On this early return and the next one, no merge happens, so copyStrippedInputs passes
        // every input on.
        if (config == null) return false

        VariantScope variantScope = config.scope

        if (variantScope == null || !config.enableCustomDex) return false
        println(" customDexMerger" + config.name)

        DexingType dexingType = variantScope.dexingType
        boolean includeFeaturesInScopes = variantScope.consumesFeatureJars()

        // A main-dex list is only passed for legacy multidex; every other dexing type gets null.
        def mainDexListFile =
                dexingType == DexingType.LEGACY_MULTIDEX
                        ? variantScope.getArtifacts()
                        .getFinalArtifactFiles(InternalArtifactType.LEGACY_MULTIDEX_MAIN_DEX_LIST)
                        : null

        def duplicateClasses =
                variantScope
                        .getArtifacts()
                        .getFinalArtifactFiles(InternalArtifactType.DUPLICATE_CLASSES_CHECK)

        // The merger is built from this variant's own dexing settings, so its output matches what
        // the plugin's standard merge would produce.
        DexMergerTransform transform =
                new DexMergerTransform(
                        dexingType,
                        mainDexListFile,
                        duplicateClasses,
                        variantScope.getGlobalScope().getMessageReceiver(),
                        variantScope.getDexMerger(),
                        variantScope.getMinSdkVersion().getFeatureLevel(),
                        variantScope.getVariantConfiguration().getBuildType().isDebuggable(),
                        includeFeaturesInScopes,
                        variantScope.getInstantRunBuildContext().isInInstantRunMode())

        // The merger receives this transform's output provider, so its dex files land in this
        // transform's output.
        TransformInvocation ti = createDexMergeInvocation(transformInvocation)

        transform.transform(ti)

        // The folder is looked up under the name "main" with dex content and the same scope choice
        // used for the merger, so it is where the merged dex files are expected.
        File mainDexFolder = getDexOutputLocation(transformInvocation.outputProvider, includeFeaturesInScopes)
        if (mainDexFolder.exists() && mainDexFolder.isDirectory()) {
            mainDexFolder.listFiles()
                    .each {
                        if (it.name.endsWith(".dex")) {
                            // Each file keeps its name, so a file with the same name in
                            // customDexOutputDir is overwritten.
                            File destFile = new File(config.customDexOutputDir, it.name)
                            FileUtils.copyFile(it, destFile)
                        }
                    }
        }
        // Removes the merged dex and all other output, so the dex files exist only in
        // customDexOutputDir; copyStrippedInputs must run after this.
        transformInvocation.outputProvider.deleteAll()
        return true
    }

    // 过滤掉strip_开头的输入，其余输入交给dex合并
    private TransformInvocation createDexMergeInvocation(
            TransformInvocation oldInvocation) {

        // Each original input is wrapped in an anonymous TransformInput whose Groovy properties
        // supply the filtered jar and directory collections; the filtering runs once, when the
        // wrapper is built.
        List<TransformInput> filterInputs = new ArrayList<>()
        oldInvocation.inputs.each {transformInput ->
            filterInputs.add(new TransformInput(){
                Collection<JarInput> jarInputs = transformInput.jarInputs.findAll(){
                    !(it.name.startsWith("strip_"))
                }
                Collection<DirectoryInput> directoryInputs = transformInput.directoryInputs.findAll(){
                    !(it.name.startsWith("strip_"))
                }
            })
        }

        // Everything except the inputs is carried over unchanged, including the referenced inputs,
        // secondary inputs and output provider.
        return new TransformInvocationBuilder(oldInvocation.context)
                .addInputs(filterInputs)
                .addReferencedInputs(oldInvocation.getReferencedInputs())
                .addSecondaryInputs(oldInvocation.getSecondaryInputs())
                .addOutputProvider(oldInvocation.getOutputProvider())
                .setIncrementalMode(oldInvocation.incremental)
                .build()
    }

    private void copyStrippedInputs(TransformInvocation transformInvocation, boolean merged) {
        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider()
        transformInvocation.inputs.each {
            it.directoryInputs.findAll {
                        !merged || it.name.startsWith("strip_")
                    }
            .each {inputDir ->
                String destName = inputDir.name - "strip_"
                File dest = outputProvider.getContentLocation(
                        destName, inputDir.contentTypes, inputDir.scopes,
                        Format.DIRECTORY)
                // copyDirectory merges into an existing destination rather than replacing it.
                FileUtils.copyDirectory(inputDir.file, dest)
            }

            it.jarInputs.findAll {
                        !merged || it.name.startsWith("strip_")
                    }
                    .each {inputJar ->
                        File src = inputJar.file
                        String destName = inputJar.name - "strip_"
                        File dest = outputProvider.getContentLocation(
                                destName, inputJar.contentTypes, inputJar.scopes,
                                Format.JAR)
                        println("CustomDexMergerTransform output src : " + src
                                + " dst: " + dest + " : " + destName)
                        // Jars use the same naming rule as directories, so a jar and a directory
                        // can map to the same name only when their content types, scopes or format
                        // differ in the provider lookup.
                        FileUtils.copyFile(inputJar.file, dest)
                    }
        }
    }

    private File getDexOutputLocation(
            TransformOutputProvider outputProvider,
            boolean includeFeaturesInScopes) {
        // Feature jars widen the scope set when the variant consumes them, keeping this location
        // consistent with the includeFeaturesInScopes flag given to the merger.
        Set scopes = TransformManager.SCOPE_FULL_WITH_IR_FOR_DEXING
        if (includeFeaturesInScopes) {
            scopes = TransformManager.SCOPE_FULL_WITH_IR_AND_FEATURES
        }
        return outputProvider.getContentLocation(
                "main", TransformManager.CONTENT_DEX, scopes, Format.DIRECTORY)
    }
}
