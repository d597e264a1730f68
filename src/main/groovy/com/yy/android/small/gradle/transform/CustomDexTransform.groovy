/*
 * Merges the project's compiled classes into dex files in a separately configured directory, then
 * passes every class input through unchanged as this transform's output. `transform` first calls
 * `dex`, which picks the Debug or Release config of the `small` extension from the task name. It
 * returns early when no config matches, the config has no scope, or custom dex is off; otherwise
 * it calls `init` to load dexing settings from the variant scope into the fields. `mergeDex` and
 * `submitForMerging` read those fields, so `init` must run before them. One merge task runs on the
 * instance's fork-join pool, which `dex` shuts down once that task has been joined.
 */
package com.yy.android.small.gradle.transform

import com.android.build.api.transform.Context
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.LoggerWrapper
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.build.gradle.internal.scope.VariantScope
import com.android.build.gradle.internal.transforms.DexMergerTransformCallable
import com.android.build.gradle.internal.transforms.TransformInputUtil
import com.android.builder.core.AndroidBuilder
import com.android.builder.core.DexOptions
import com.android.builder.dexing.DexMergerTool
import com.android.builder.dexing.DexingType
import com.android.builder.sdk.TargetInfo
import com.android.ide.common.blame.Message
import com.android.ide.common.blame.MessageReceiver
import com.android.ide.common.blame.ParsingProcessOutputHandler
import com.android.ide.common.blame.parser.DexParser
import com.android.ide.common.blame.parser.ToolOutputParser
import com.android.ide.common.process.ProcessException
import com.android.ide.common.process.ProcessOutput
import com.android.ide.common.process.ProcessOutputHandler
import com.google.common.base.Throwables
import com.google.common.collect.ImmutableList
import com.google.common.collect.Iterators
import com.yy.android.small.gradle.AppExtension

import java.nio.file.Path
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.Predicate
import java.util.stream.Stream

import org.apache.commons.io.FileUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.FileCollection

//        自定义dex

class CustomDexTransform extends Transform {

    /**
     * Shared by all instances; it reports the multidex notice, dex tool messages and merge
     * failures.
     */
    private static final LoggerWrapper logger = LoggerWrapper.getLogger(CustomDexTransform.class)

    /**
     * The fields from here to `isDebuggable` are set only by `init` and read by `mergeDex` and
     * `submitForMerging`.
     */
    private DexOptions dexOptions
    private DexingType dexingType
    private boolean preDexEnabled
    private FileCollection mainDexListFile
    private TargetInfo targetInfo
    private MessageReceiver messageReceiver
    private int minSdkVersion
    /**
     * Runs the merge callable and is also handed to that callable; `dex` shuts it down after a
     * merge, so a second merge on the same instance cannot submit to it.
     */
    private final ForkJoinPool forkJoinPool = new ForkJoinPool()
    private DexMergerTool dexMerger
    private boolean isDebuggable

    /**
     * Copies each argument into its field as given, with no checks or defaults.
     */
    public void init(
            DexOptions dexOptions,
            DexingType dexingType,
            boolean preDexEnabled,
            FileCollection mainDexListFile,
            TargetInfo targetInfo,
            MessageReceiver messageReceiver,
            int minSdkVersion,
            DexMergerTool dexMerger,
            boolean isDebuggable) {
        this.dexOptions = dexOptions
        this.dexingType = dexingType
        this.preDexEnabled = preDexEnabled
        this.mainDexListFile = mainDexListFile
        this.targetInfo = targetInfo
        this.messageReceiver = messageReceiver
        this.minSdkVersion = minSdkVersion
        this.dexMerger = dexMerger
        this.isDebuggable = isDebuggable
    }

    @Override
    String getName() {
        return "CustomDex"
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        // Consumes compiled class content, as both directories and jars.
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<QualifiedContent.Scope> getScopes() {
        // Receives classes from the project, its subprojects and external libraries, so the merged
        // dex covers the whole app.
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        // Every run receives all inputs in full, which is why `mergeDex` empties the output
        // directory instead of updating it.
        return false
    }

    @Override
    void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        Context context = transformInvocation.getContext()
        Collection inputs = transformInvocation.getInputs()
        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider()
        Project project = ((Task) context).project

        // The merge writes only to the configured custom dex directory; the copies below keep the
        // class pipeline intact for later transforms.
        dex(transformInvocation)

        inputs.each {
            // Each class directory is copied whole to an output location named after its input.
            it.directoryInputs.each { inputDir ->
                File dest = outputProvider.getContentLocation(inputDir.name, inputDir.contentTypes, inputDir.scopes, Format.DIRECTORY)
                FileUtils.copyDirectory(inputDir.file, dest)
            }

            // Output names come from the jar's parent folders. For example,
            // foo/1.0/jars/classes.jar gives "foo-1.0", foo/1.0/jars/libs/bar.jar gives "foo-bar",
            // and g/h/v/x.jar gives "g-h-v-x".
            it.jarInputs.each {
                File src = it.file
                File version = src.parentFile
                // Drops the last four characters, which assumes the name ends in ".jar".
                String fileName = src.name.substring(0, src.name.length() - 4)
                String versionName = version.name
                String moduleName = null
                String destName = null
                if (versionName == "jars") {
                    // jars 为固定类型
                    version = version.parentFile
                    versionName = version.name
                    moduleName = version.parentFile.name
                    destName = "${moduleName}-${versionName}"
                } else if (versionName == "libs") {
                    versionName = src.name.substring(0, src.name.length() - 4)
                    if (version.parentFile.name == "jars") {
                        moduleName = version.parentFile.parentFile.parentFile.name
                    } else {
                        moduleName = "${project.name}"
                    }
                    destName = "${moduleName}-${versionName}"
                } else {
                    destName = "${version.parentFile.parentFile.name}-${version.parentFile.name}-${versionName}-${fileName}"
                }

                File dest = outputProvider.getContentLocation(destName, it.contentTypes, it.scopes, Format.JAR)
                println("CustomDexTransform output src : " + src + " dst: " + dest + " : " + destName)
                // The jar is copied byte for byte; no class is changed.
                FileUtils.copyFile(it.file, dest)
            }
        }
    }

    private void dex(TransformInvocation transformInvocation) {
        Context context = transformInvocation.getContext()
        Project project = ((Task) context).project
        String taskName = ((Task) context).name
        AppExtension small = project.small
        VariantScope scope = null
        AppExtension.AppBuildTypeConfig config = null
        // "Debug" is tested first, so a task name containing both words uses the Debug config. A
        // name containing neither skips dexing entirely.
        if (taskName.indexOf("Debug") != -1) {
            config = small.variant("Debug")
        } else if (taskName.indexOf("Release") != -1) {
            config = small.variant("Release")
        }
        if (config == null) {
            return
        }
        scope = config.scope
        // Custom dexing needs both the variant scope recorded on the config and the config's
        // enable flag.
        if (scope == null || !config.enableCustomDex) {
            return
        }

        println(" CustomDex " + config.name)

        AndroidBuilder androidBuilder = scope.getGlobalScope().androidBuilder
        // Pre-dexing is passed as false and the main dex list as null. As a result, `mergeDex`
        // never builds a main dex list path.
        init(project.android.getDexOptions(),
                scope.getDexingType(),
                false, null,
                androidBuilder.getTargetInfo(),
                androidBuilder.getMessageReceiver(),
                scope.getMinSdkVersion().getFeatureLevel(),
                scope.getDexMerger(),
                scope.getVariantConfiguration().getBuildType().isDebuggable())

        // With `mainDexListFile` always null here, this notice depends only on
        // `keepRuntimeAnnotatedClasses` being false.
        if (!dexOptions.getKeepRuntimeAnnotatedClasses() && mainDexListFile == null) {
            logger.info("DexOptions.keepRuntimeAnnotatedClasses has no affect in native multidex.")
        }

        // Parses dex tool output, treating error-stream lines as errors, and forwards the parsed
        // messages to the build's message receiver.
        ProcessOutputHandler outputHandler =
                new ParsingProcessOutputHandler(
                        new ToolOutputParser(new DexParser(), Message.Kind.ERROR, logger),
                        new ToolOutputParser(new DexParser(), logger),
                        messageReceiver)

        ProcessOutput output = null
        List mergeTasks = null

        try {
            output = outputHandler.createOutput()
            mergeTasks = mergeDex(transformInvocation.getInputs(), output, config.customDexOutputDir)
            // Blocks until every merge finishes. A failure inside a task is rethrown by `join`,
            // then logged and wrapped in a `TransformException` below.
            mergeTasks.forEach(new Consumer<ForkJoinTask>() {
                @Override
                void accept(ForkJoinTask forkJoinTask) {
                    forkJoinTask.join()
                }
            })
        } catch (Exception e) {
            logger.error(null, Throwables.getStackTraceAsString(e))
            throw new TransformException(e)
        } finally {
            // Forwards any collected dex messages before closing. A `ProcessException` at this
            // point is dropped, so it cannot replace an exception already thrown from the try
            // block.
            if (output != null) {
                try {
                    outputHandler.handleOutput(output)
                    output.close()
                } catch (ProcessException ignored) {

                }
            }
            // Stops the pool after the merge and waits up to 100 seconds for its threads to end.
            forkJoinPool.shutdown()
            forkJoinPool.awaitTermination(100, TimeUnit.SECONDS)
        }
    }

    private List<ForkJoinTask<Void>> mergeDex(
            Collection<TransformInput> inputs,
            ProcessOutput output,
            File outputDir) throws IOException {

        // Existing contents are removed so that dex files from an earlier run cannot mix with the
        // new result.
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        } else {
            FileUtils.cleanDirectory(outputDir)
        }

        Path mainDexList = null
        // A main dex list applies only to legacy multidex, and only when a list file was provided.
        if (mainDexListFile != null && dexingType == DexingType.LEGACY_MULTIDEX) {
            mainDexList = mainDexListFile.getSingleFile().toPath()
        }

        Collection transformInputs = TransformInputUtil.getDirectories(inputs)
        Iterator dirInputs =
                transformInputs.stream()
                        .filter(
                                new Predicate<File>() {
                                    @Override
                                    boolean test(File file) {
                                        // Skips paths that are not directories and directories
                                        // with no entries, so the merger never receives an empty
                                        // archive.
                                        return file.isDirectory() && file.listFiles().size() > 0
                                    }
                                })
                        .map(
                                new Function<File, Path>() {
                                    @Override
                                    Path apply(File file) {
                                        return file.toPath()
                                    }
                                })
                        .iterator()

        Iterator jarInputs =
                inputs
                        .stream()
                        .flatMap(
                                new Function<TransformInput, Stream<JarInput>>() {
                                    @Override
                                    Stream<JarInput> apply(TransformInput transformInput) {
                                        return transformInput.getJarInputs().stream()
                                    }
                                })
                        .filter(
                                new Predicate<JarInput>() {
                                    @Override
                                    boolean test(JarInput jarInput) {
                                        // Jars marked removed are left out of the merge, but the
                                        // copy step in `transform` does not filter them.
                                        return jarInput.status != Status.REMOVED
                                    }
                                })
                        .map(
                                new Function<JarInput, Path>() {
                                    @Override
                                    Path apply(JarInput jarInput) {
                                        return jarInput.getFile().toPath()
                                    }
                                })
                        .iterator()

        // Directory archives come before jar archives, and the merger consumes them in that order.
        Iterator dexArchives = Iterators.concat(dirInputs, jarInputs)

        // All archives go into a single merge task; the list form lets `dex` join results
        // uniformly.
        return ImmutableList.of(submitForMerging(output, outputDir, dexArchives, mainDexList))
    }

    /**
     * Submits a merging request to the fork-join pool.
     *
     * @param output process output handler
     * @param dexOutputDir dex output directory
     * @param dexArchives dex archive inputs
     * @param mainDexList the file with the list of classes to be put in the main dex (in case of
     *     legacy multidex), can be null
     */
    private ForkJoinTask<Void> submitForMerging(
            ProcessOutput output,
            File dexOutputDir,
            Iterator<Path> dexArchives,
            Path mainDexList) {

        // Bundles the dexing settings stored by `init` with this call's output handle, directory,
        // archives and main dex list.
        DexMergerTransformCallable callable =
                new DexMergerTransformCallable(
                        messageReceiver,
                        dexingType,
                        output,
                        dexOutputDir,
                        dexArchives,
                        mainDexList,
                        forkJoinPool,
                        dexMerger,
                        minSdkVersion,
                        isDebuggable)
        // Returns at once; the merge runs asynchronously on the pool until the caller joins it.
        return forkJoinPool.submit(callable)
    }
}
