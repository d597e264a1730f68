/*
 * Gradle plugin for Android application and library modules that publishes a module's resource IDs
 * and dependency metadata so other builds can build against it. `apply` registers the
 * `exportPublicxml` extension, three Jar tasks and the `export` and `hide` configurations. Once
 * the project is evaluated, it wires every variant: it changes aapt options so fixed resource IDs
 * are written out, then appends a `doLast` to resource processing. That action rejects removed
 * resources and fills a per-build-type output folder with symbol files, dependency lists, class
 * lists, a version file and a manifest. `assemble` is finalized by the Jar tasks, so the folders
 * are packed into `.aar` archives after `assemble` has finished.
 */
package com.yy.android.small.gradle

import com.android.build.gradle.BaseExtension
import com.android.build.gradle.api.BaseVariant
import com.android.build.gradle.internal.dsl.BuildType
import com.android.build.gradle.internal.publishing.AndroidArtifacts
import com.android.build.gradle.tasks.MergeResources
import com.android.build.gradle.tasks.ProcessAndroidResources
import com.yy.android.small.gradle.aapt.SymbolParser
import com.yy.android.small.gradle.util.CompatibilityUtils
import com.yy.android.small.gradle.util.DependenciesUtils
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.ArtifactCollection
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.DependencySet
import org.gradle.api.artifacts.ExcludeRule
import org.gradle.api.file.FileTree
import org.gradle.api.internal.artifacts.dependencies.DefaultProjectDependency
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.bundling.Zip

/**
 * Plugin entry point; every helper reaches `project.android` and the `exportPublicxml` extension
 * through the stored project.
 */
class ExportPublicxmlPlugin implements Plugin<Project> {
    /**
     * Set first thing in `apply`; `getAndroid`, `getExportPublicxml` and all helpers read it.
     */
    protected Project project

    @Override
    void apply(Project project) {
        this.project = project

        // The Jar configuration closures below read `outputDir` from this extension, so it must
        // exist before they are configured.
        createExtension()

        // Task names end in a capitalized build type name so that `afterEvaluate` can look them up
        // as `smallAarPluginCommonInfo` plus the build type name; for build type `debug` that gives
        // `smallAarPluginCommonInfoDebug`. This archive packs the `debug` publish folder into
        // `commonInfoDebug/commonInfoDebug.aar`.
        project.task(type: Jar, 'smallAarPluginCommonInfoDebug') {

            from(new File(getExportPublicxml().outputDir, 'debug'))
            include(SmallAarInfo.ARTIFACTS_DIR_NAME + '/**')
            include('AndroidManifest.xml')
            include('res')
            extension 'aar'
            classifier 'debug'
            destinationDir new File(getExportPublicxml().outputDir, 'commonInfoDebug')
            archiveName 'commonInfoDebug.aar'
        }

        project.task(type: Jar, 'smallAarPluginCommonInfoRelease') {

            // Same layout as the debug archive but reads the `release` publish folder and sets no
            // classifier.
            from(new File(getExportPublicxml().outputDir, 'release'))
            include(SmallAarInfo.ARTIFACTS_DIR_NAME + '/**')
            include('AndroidManifest.xml')
            include('res')
            extension 'aar'
            destinationDir new File(getExportPublicxml().outputDir, 'commonInfoRelease')
            archiveName 'commonInfoRelease.aar'
        }

        project.task(type: Jar, 'smallAarPluginCommon') {

            // Packs only the minimal manifest that the `assemble` `doLast` below writes into the
            // `common` folder.
            from(new File(getExportPublicxml().outputDir, 'common'))
            include('AndroidManifest.xml')
            extension 'aar'
            destinationDir new File(getExportPublicxml().outputDir, 'fake')
            archiveName 'fake.aar'
        }

        // Dependencies declared in `export` feed the export-class list; those in `hide` feed
        // `H.txt` and the hide-class list, both written per variant below.
        project.configurations.create("export")
        project.configurations.create("hide")

        project.afterEvaluate {
            boolean isApp = false
            // The module kind is found by substring match on the android extension's class name; a
            // module whose extension matches none of the three names gets no variant wiring at
            // all.
            if (android.class.name.find('com.android.build.gradle.AppExtension') != null
                    || android.class.name.find('com.android.build.gradle.internal.dsl.BaseAppModuleExtension') != null) {
                isApp = true
            } else if (android.class.name.find('com.android.build.gradle.LibraryExtension') == null) {
                return
            }

            def variants = isApp ? android.applicationVariants : android.libraryVariants

            // check useAapt2
            def useAapt2 = true
            // aapt2 is assumed unless the property is exactly the string `false`; any other value
            // leaves it on.
            if (project.hasProperty('android.enableAapt2')) {
                if (project.property('android.enableAapt2') == 'false') {
                    useAapt2 = false
                }
                if (project.property('android.enableAapt2') == 'true') {
                    useAapt2 = true
                }
            }

            // `all` applies the closure to variants that already exist and to any added later.
            variants.all { BaseVariant variant ->
                variant.assemble.finalizedBy project.tasks["smallAarPluginCommonInfo${variant.buildType.name.capitalize()}"]
                variant.assemble.finalizedBy project.tasks['smallAarPluginCommon']

                // The variant's own build type, matched by name; it is used later to pick proguard
                // files.
                BuildType buildType = android.buildTypes.find {
                    return (it.name == variant.buildType.name)
                }

                def variantName = variant.name.capitalize()
                File mergerDir = variant.mergeResources.incrementalFolder
                MergeResources mergeTask = variant.mergeResources
                // Merged `values.xml`; under aapt1 its declared id items are read by
                // `getDeclareIds` to filter `ids.xml`.
                File mergerValue = new File(mergeTask.outputDir, "values/values.xml")
                ProcessAndroidResources aapt = project.tasks["process${variantName}Resources"]
                // aapt's R symbol file; every side file below sits in its folder, so later copies
                // can pick them out by name from that one directory.
                File symbolFile = aapt.getTextSymbolOutputFile()
                File mergerXml = new File(mergerDir, "merger.xml")
                File publicxml = new File(symbolFile.parentFile, "public.xml")
                File publictxt = new File(symbolFile.parentFile, "public.txt")
                File publicorgtxt = new File(symbolFile.parentFile, "public_ori.txt")
                File idsxml = new File(symbolFile.parentFile, "ids.xml")

                // Runs right before aapt on each execution. With aapt2, `--emit-ids` writes the
                // assigned IDs to `public_ori.txt`; with aapt1, `-P` makes aapt write its public
                // definitions to `public.xml`.
                aapt.doFirst {
                    if (useAapt2) {
                        List additionalParameters = aapt.aaptOptions.additionalParameters
                        // A null option list is replaced so the two arguments can be appended and
                        // the list assigned back.
                        if (additionalParameters == null) {
                            additionalParameters = new ArrayList<>()
                        }
                        additionalParameters.add("--emit-ids")
                        additionalParameters.add(publicorgtxt.path)

                        aapt.aaptOptions.additionalParameters=  additionalParameters
                    } else {
                        aapt.aaptOptions.additionalParameters("-P", publicxml.path)
                    }
                }

                if (useAapt2) {
                    aapt.doLast {
                        // Turns the raw emitted IDs into `public.txt`, keeping only the entries of
                        // this variant's application ID (the merged manifest's package, suffixes
                        // included; the manifest package where none is set), ordered by ID.
                        sortPublictxt(publicorgtxt, publictxt, variant.applicationId)
                    }
                }

                // Per-build-type publish folder, for example `<outputDir>/debug`, which is the same
                // folder the debug Jar packs.
                File publicDir = new File(getExportPublicxml().outputDir + "/${variant.buildType.name}")
                if (!publicDir.exists()) {
                    publicDir.mkdirs()
                }
                File publicArtifactsDir = new File(publicDir, SmallAarInfo.ARTIFACTS_DIR_NAME)
                if (!publicArtifactsDir.exists()) {
                    publicArtifactsDir.mkdirs()
                }

                File commonDir = new File(getExportPublicxml().outputDir, 'common')
                if (!commonDir.exists()) {
                    commonDir.mkdirs()
                }

                // Main publish step after resources are processed. It runs the deletion check,
                // then writes symbol files, dependency lists, class lists, R copies, the version
                // file and the manifest, in that order.
                aapt.doLast { ProcessAndroidResources pr ->
                    File lastRtxt = new File(project.projectDir, 'R.txt')
                    if (lastRtxt.exists()) {
                        def lastEntries = SymbolParser.getResourceEntries(lastRtxt)
                        def thisEntries = SymbolParser.getResourceEntries(symbolFile)
                        // Each key present in both builds is removed from the baseline, so what
                        // remains was deleted. For example, baseline keys `a` and `b` with only
                        // `a` still present leaves `b`, and the build fails naming it.
                        thisEntries.each { k, Map be ->
                            lastEntries.remove(k)
                        }
                        if (lastEntries.size() > 0) {
                            throw new RuntimeException("Can't delete resources !\n" +
                                    "  - ${lastEntries.keySet().join(', ')}" +
                                    "\nif you confirm these resource aren't used by other plugin, " +
                                    "please manually delete them from : \n" +
                                    "${lastRtxt.parentFile.path}/${lastRtxt.name};\n" +
                                    "${project.rootDir.path}/public.xml\n" +
                                    "${project.rootDir.path}/ids.xml")
                        }
                    }

                    // The folders are created again here because they are only made at
                    // configuration time and may be gone when this runs.
                    if (!publicDir.exists()) {
                        publicDir.mkdirs()
                    }

                    if (!publicArtifactsDir.exists()) {
                        publicArtifactsDir.mkdirs()
                    }

                    // aapt1 path: `ids.xml` is derived from `public.xml`, then `public.xml` is
                    // parsed and rewritten in place through `XmlNodePrinter`.
                    if (!useAapt2) {
                        // generate ids.xml and rewrite public.xml
                        def declareIds = getDeclareIds(mergerValue)
                        generateIdsXml(idsxml, publicxml, declareIds)
                        def publicxmlParser = new XmlParser().parse(publicxml)
                        new XmlNodePrinter(new PrintWriter(new FileWriter(publicxml))).print(publicxmlParser)
                    }

                    //public R.txt
                    project.copy {
                        from(publicxml.parentFile) {
                            include "${publictxt.name}"
                            include "${publicxml.name}"
                            include "${idsxml.name}"
                            include "${symbolFile.name}"
                        }

                        into project.projectDir
                    }

                    //public Depend info
                    File dependFile = new File(publicArtifactsDir, 'D.txt')
                    // Recreated empty on each run before `DependenciesUtils` writes the resolved
                    // runtime-classpath dependencies into it.
                    dependFile.delete()
                    dependFile.createNewFile()
                    def runtimeDependencies = DependenciesUtils.getAllResolveDependencies(project, "${variant.name}RuntimeClasspath")
                    DependenciesUtils.generateDependInfo(dependFile, runtimeDependencies)

                    //add hostDependencies
                    if (project.rootProject.hasProperty('small') && project.rootProject.small.hostProject != null) {
                        ArtifactCollection jars = variant.variantData.scope.getArtifactCollection(
                                AndroidArtifacts.ConsumedConfigType.RUNTIME_CLASSPATH,
                                AndroidArtifacts.ArtifactScope.ALL,
                                AndroidArtifacts.ArtifactType.JAR)
                        jars.each {
                            // Only JAR display names with one or two colon-separated parts are
                            // appended. For example, `a:b` is written but `a:b:1.0` is skipped.
                            def splitResult = it.getId().componentIdentifier.displayName.split(":")
                            if (splitResult.length <= 0 || splitResult.length > 2) {
                                return
                            }
                            dependFile.withWriterAppend { writer -> writer.println(it.getId().componentIdentifier.displayName) }
                        }
                    }

                    collectNativeDependenceInfo(variant, publicArtifactsDir)

                    //create exportClass.txt for small
                    File exportClassFile = new File(project.buildDir, "/intermediates/export-class/${variant.name}/${RootExtension.EXPORT_CLASS_FILE_NAME}")
                    if (!exportClassFile.parentFile.exists()) {
                        exportClassFile.parentFile.mkdirs()
                    }
                    if (exportClassFile.exists()) {
                        exportClassFile.delete()
                    }

                    // Each entry returned by `CompatibilityUtils` for the `export` dependencies
                    // becomes one line of the export-class file.
                    def exportDependencies = project.configurations['export'].allDependencies
                    Set exportClasses = CompatibilityUtils.getDependedClassList(variant, exportDependencies)
                    exportClassFile.withWriterAppend { writer ->
                        exportClasses.each {
                            writer.println(it)
                        }

                    }

                    //create hideClass file for small
                    File hideClassFile = new File(project.buildDir, "/intermediates/hide-class/${variant.name}/${RootExtension.HIDE_CLASS_FILE_NAME}")
                    if (!hideClassFile.parentFile.exists()) {
                        hideClassFile.parentFile.mkdirs()
                    }
                    if (hideClassFile.exists()) {
                        hideClassFile.delete()
                    }

                    def hideDependencies = project.configurations['hide'].allDependencies
                    Set hideClasses = CompatibilityUtils.getDependedClassList(variant, hideDependencies)

                    // `withWriter` overwrites `H.txt`. Each hide dependency becomes one line of
                    // the form `group:name:version|` followed by `group:` for each exclude rule.
                    // For example, `com.a:b:1.0` excluding group `com.c` gives
                    // `com.a:b:1.0|com.c:`.
                    File hideFile = new File(publicArtifactsDir, 'H.txt')
                    hideFile.withWriter { writer ->
                        hideDependencies.each { Dependency de ->
                            //write 'dep|exc'
                            String hideInfo = "${de.group}:${de.name}:${de.version}|"
                            if (de.excludeRules.size() > 0) {
                                de.excludeRules.each { ExcludeRule rule ->
                                    hideInfo += "${rule.group}:"
                                    // An excluded group is also dropped from the hide classes when
                                    // one equals the group with dots turned into slashes; for
                                    // example, `com.c` matches `com/c`.
                                    def c = hideClasses.find { it == rule.group?.replace('.', '/') }
                                    if (c != null) {
                                        hideClasses.remove(c)

                                    }
                                }
                            }
                            writer.println(hideInfo)
                        }
                    }

                    // Whatever hide classes remain are written with a `!` prefix; the proguard
                    // `doFirst` later appends them to the mapping filter.
                    hideClassFile.withWriterAppend { writer ->
                        hideClasses.each {
                            writer.println("!${it}")
                        }
                    }

                    //create directory for res/value
                    File resValueDir = new File(publicDir, 'res/values')
                    if (!resValueDir.exists()) {
                        resValueDir.mkdirs()
                    }

                    //copy R file
                    project.copy {
                        from symbolFile.parentFile
                        include symbolFile.name
                        include publicxml.name
                        include idsxml.name
                        include publictxt.name
                        into publicArtifactsDir
                        rename symbolFile.name, 'public_resource.txt'
                    }

                    //createVersionInfo
                    File buildVersionFile = new File(publicArtifactsDir, SmallAarInfo.BUILD_VERSION_FILE_NAME)
                    // Uses the `BUILD_NUMBER` environment variable when set and non-empty,
                    // otherwise 1, and writes it as `baseSdk:<n>`.
                    String version = System.env.BUILD_NUMBER ?: 1
                    buildVersionFile.withWriter { writer ->
                        writer.println("baseSdk:${version}")
                    }

                    //public AndroidManifest.xml
                    File fakeManifest = new File(publicDir, 'AndroidManifest.xml')
                    if (!fakeManifest.exists()) {
                        fakeManifest.createNewFile()
                    }
                    // Overwritten on each build. The package is the variant's applicationId plus
                    // `.common.info.x`; for example, `com.example.app` gives
                    // `com.example.app.common.info.x`.
                    fakeManifest.write('<?xml version="1.0" encoding="utf-8"?> \n\n' +
                            '<manifest xmlns:android="http://schemas.android.com/apk/res/android"\n' +
                            '    xmlns:tools="http://schemas.android.com/tools"\n' +
                            '    package="' + variant.applicationId + '.common.info.x">\n' +
                            '    <application\n' +
                            '        android:theme="@android:style/Theme.Light.NoTitleBar" >\n' +
                            '    </application>\n\n' + '</manifest>\n      ')

                }

                //public mapping.txt
                if (project.tasks.names.contains("transformClassesAndResourcesWithProguardFor${variantName}")) {
                    def proguardTask = project.tasks["transformClassesAndResourcesWithProguardFor${variantName}"]
                    // Builds the mapping filter file beside the variant's mapping file from three
                    // sources. The export-class list is copied in under the filter's name, then
                    // the project's own filter file is appended, then the `!`-prefixed hide-class
                    // list is appended.
                    proguardTask.doFirst {
                        //add mapping filter for small
                        File exportClassFile = new File(project.buildDir, "intermediates/export-class/${variant.name}/${RootExtension.EXPORT_CLASS_FILE_NAME}")
                        File mappingFilterFile = new File(variant.mappingFile.parentFile, RootExtension.MAPPING_FILTER_FILE_NAME)
                        if (!mappingFilterFile.parentFile.exists()) {
                            mappingFilterFile.mkdirs()
                        }

                        // Removed first so neither the copy nor the appends pile onto a previous
                        // build's filter.
                        if (mappingFilterFile.exists()) {
                            mappingFilterFile.delete()
                        }

                        if (exportClassFile.exists()) {
                            project.copy {
                                from exportClassFile
                                into mappingFilterFile.parentFile
                                rename RootExtension.EXPORT_CLASS_FILE_NAME, mappingFilterFile.name
                            }
                        }
                        //add extra mapping filter
                        File extraMappingFilter = new File(project.projectDir, RootExtension.MAPPING_FILTER_FILE_NAME)
                        if (extraMappingFilter.exists()) {
                            mappingFilterFile.withWriterAppend { writer ->
                                extraMappingFilter.withReader { reader ->
                                    writer << reader
                                }
                            }
                        }

                        //append hide classes to mappingFilterFile
                        File hideClassFile = new File(project.buildDir, "intermediates/hide-class/${variant.name}/${RootExtension.HIDE_CLASS_FILE_NAME}")
                        if (hideClassFile.exists()) {
                            mappingFilterFile.withWriterAppend { writer ->
                                hideClassFile.withReader { reader ->
                                    writer << reader
                                }
                            }
                        }

                    }
                    if (proguardTask != null) {
                        // After proguard, `mapping.txt` and `public_mapping.txt` go into the
                        // artifacts folder; the rename applies only to `public_mapping.txt`.
                        proguardTask.doLast {
                            if (variant.mappingFile != null && variant.mappingFile.exists()) {
                                project.copy {
                                    from variant.mappingFile.parentFile
                                    include "mapping.txt", 'public_mapping.txt'

                                    into publicArtifactsDir
                                    rename 'public_mapping.txt', SmallAarInfo.BASE_SDK_PUBLIC_MAPPING_FILE_NAME
                                }
                                // Adds `public_mapping.txt` under its own name as well, so the
                                // artifacts hold it under both names.
                                project.copy {
                                    from variant.mappingFile.parentFile
                                    include "public_mapping.txt"

                                    into publicArtifactsDir
                                }

                                // Only a proguard file located directly in the project folder is
                                // published, and only after `filterProguardFile` strips its local
                                // includes.
                                File proguardFile = buildType.proguardFiles.find { it.parentFile.path == project.projectDir.path }
                                if (proguardFile != null && proguardFile.exists()) {
                                    File outputProguardFile = new File(publicArtifactsDir, "proguard-rules.pro")
                                    filterProguardFile(proguardFile, outputProguardFile)
                                }

                                // Leaves `public_mapping.txt` in the project folder as
                                // `mapping.txt`.
                                project.copy {
                                    from variant.mappingFile.parentFile
                                    include 'public_mapping.txt'

                                    into project.projectDir
                                    rename 'public_mapping.txt', "mapping.txt"
                                }
                            }
                        }
                    }
                }

                //public fake.aar
                variant.assemble.doLast {
                    if (!commonDir.exists()) {
                        commonDir.mkdirs()
                    }
                    File fakeManifest = new File(commonDir, 'AndroidManifest.xml')
                    if (!fakeManifest.exists()) {
                        fakeManifest.createNewFile()
                    }
                    fakeManifest.write('<?xml version="1.0" encoding="utf-8"?> \n <manifest />  ')
                }
            }
        }
    }

    /**
     * Writes `SoD.txt` listing each runtime JNI artifact that holds `.so` files, keyed by its
     * display name read as `group:name[:version]`. Libraries are grouped by parent folder name.
     * For example, `com.a:b` with `x86/libx.so` gives `[group:com.a, name:b, version:'',
     * libs:[x86:[libx.so]]]`; artifacts without `.so` files are skipped.
     */
    private void collectNativeDependenceInfo(variant, publicArtifactsDir) {
        ArtifactCollection jnis = variant.variantData.scope.getArtifactCollection(
                AndroidArtifacts.ConsumedConfigType.RUNTIME_CLASSPATH,
                AndroidArtifacts.ArtifactScope.ALL,
                AndroidArtifacts.ArtifactType.JNI)

        //create dependencies info file
        File nativeDependFile = new File(publicArtifactsDir, 'SoD.txt')
        nativeDependFile.delete()
        nativeDependFile.createNewFile()
        // A Set of maps, so two artifacts yielding equal maps produce one entry.
        Set nativeDependInfo = []
        jnis.artifacts.each {
            FileTree sos = project.fileTree(it.file).include('**/*.so')
            if (sos.files.size() <= 0) {
                return
            }

            def splitResult = it.getId().componentIdentifier.displayName.split(":")
            def name = splitResult[1]
            def group = splitResult[0]
            def version = ""
            if (splitResult.size() > 2) {
                version = splitResult[2]
            }

            Map libs = [:]
            sos.files.each { so ->
                def soLibs = libs.get(so.parentFile.name)
                if (null == soLibs) {
                    soLibs = []
                    libs.put(so.parentFile.name, soLibs)
                }
                soLibs.add(so.name)
            }
            nativeDependInfo.add(
                    [
                            group  : group,
                            name   : name,
                            version: version,
                            libs   : libs
                    ]
            )
        }

        DependenciesUtils.generateSoDependInfo(nativeDependFile, nativeDependInfo)
    }

    /**
     * Copies the proguard file line by line but drops any line whose second space-separated token,
     * if longer than two characters, names a file that exists under the project folder. For
     * example, `-include extra.pro` is dropped when `extra.pro` is there.
     */
    private void filterProguardFile(File input, File output) {
        output.withWriter { writer ->
            input.filterLine(writer) { String line ->
                String[] result = line.split(" ")
                if (result.length > 1 && result[1].length() > 2) {
                    File testFile = new File(project.projectDir, result[1])
                    if (testFile.exists()) {
                        return false
                    }
                }
                return true
            }
        }
    }

    /**
     * Adds a `doFirst` to the variant's bundle task that looks for an `R.txt` among the task's
     * sources and copies the project folder's `public.xml` beside it.
     */
    void copyPublicxmlBeforeBundle() {
        Zip br = project.tasks["bundle${variantName}"]
        br.doFirst {
            println("ddddddddddddddddddddddddd " + mergerXml.path + " :" + mergerXml.exists())
            File publicx = new File(project.projectDir, "public.xml")
            File rTxt = null
            it.source.each {
                if ((it.path.find('R.txt') != null)) {
                    rTxt = it
                }
            }
            println("ddddddddddddddddddd" + rTxt.parentFile.path)
            project.copy {
                from project.projectDir
                into rTxt.parentFile
                include 'public.xml'
            }

            it.source.each {

                buildDir = it.parent
            }
        }
    }

    /**
     * Depth-first walk over `compile` project dependencies; each dependency is added and then its
     * own dependencies are walked, with the Set absorbing repeats.
     */
    protected void collectTransitiveDependentProject(Project prj, Set<Project> outProjects) {
        DependencySet compilesDependencies = prj.configurations.compile.dependencies
        Set allLibs = compilesDependencies.withType(DefaultProjectDependency)
        allLibs.each {
            def dependency = it.dependencyProject
            outProjects.add(dependency)
            collectTransitiveDependentProject(dependency, outProjects)
        }
    }

    /**
     * Returns the names of `<item type="id">` elements in the given values file, with no
     * duplicates.
     */
    private Object getDeclareIds(File valueFile) {
        def valueSymbol = new XmlParser().parse(valueFile)

        Set ids = new HashSet()
        valueSymbol.item.each {
            if (it.@type == 'id') {
                ids.add(it.@name)
            }
        }

        return ids
    }

    /**
     * Writes `ids.xml` with one item for each `<public type="id">` in `public.xml` whose name is
     * not in `idFilter`. For example, declared `{a}` with public ids `a` and `b` yields only `b`.
     * `line.separator` is set to `\n` while writing and restored afterwards.
     */
    private generateIdsXml(File dest, File publicxml, Set<String> idFilter) {
        if (!dest.parentFile.exists()) {
            dest.parentFile.mkdirs()
        }
        if (!dest.exists()) {
            dest.createNewFile()
        }

        def publicSymbol = new XmlParser().parse(publicxml)

        String org = System.getProperty("line.separator")
        System.setProperty("line.separator", "\n")
        def pw = dest.newPrintWriter()
        pw.println('<?xml version="1.0" encoding="utf-8"?>\n' +
                '<!-- AUTO-GENERATED FILE.  DO NOT MODIFY\n' +
                '    This file was automatically generated by gradle-publicxml\n' +
                '    It should not be modified by hand. -->\n')
        pw.println('<resources>')

        publicSymbol.'public'.each { id ->
            if (id.@type == 'id') {
                def result = idFilter.find {
                    return id.@name == it
                }
                if (result == null)
                    pw.println("    <item type=\"${id.@type}\"  name=\"${id.@name}\" />")
            }
        }

        pw.println('</resources>')
        pw.flush()
        pw.close()

        System.setProperty("line.separator", org)
    }

    /**
     * Writes `<public>` entries for each key in `libEntries` that is found in `allEntries`; keys
     * split on `/` into type and name, and styleables are skipped. An ID longer than four
     * characters keeps its tail after the prefix swap; for example, `0x7f010002` with prefix
     * `0x79` gives `0x79010002`.
     */
    private generatePublicXml(File dest, allEntries, List libEntries) {
        if (!dest.parentFile.exists()) {
            dest.parentFile.mkdirs()
        }
        if (!dest.exists()) {
            dest.createNewFile()
        }

        String org = System.getProperty("line.separator")
        System.setProperty("line.separator", "\n")
        def pw = dest.newPrintWriter()
        pw.println('<?xml version="1.0" encoding="utf-8"?>\n' +
                '<!-- AUTO-GENERATED FILE.  DO NOT MODIFY\n' +
                '    This file was automatically generated by gradle-publicxml\n' +
                '    It should not be modified by hand. -->\n')
        pw.println('<resources>')

        def pkgLen = publicxml.packageIdStr.length()

        libEntries.each { key ->
            Map le = allEntries.get(key)
            if (le != null) {
                def info = key.split('/')
                String newId = le.idStr
                if (le.idStr.length() > 4) {
                    newId = publicxml.packageIdStr + le.idStr.substring(4)
                }
                if (info[0] == 'styleable')
                    return
                pw.println("    <public type=\"${info[0]}\" name=\"${info[1]}\" id=\"${newId}\" />")
            }
        }

        pw.println('</resources>')
        pw.flush()
        pw.close()

        System.setProperty("line.separator", org)
    }

    protected void createExtension() {
        project.extensions.create('exportPublicxml', ExportPublicxmlExtension, project)
    }

    protected BaseExtension getAndroid() {
        return project.android
    }

    ExportPublicxmlExtension getExportPublicxml() {
        return project.exportPublicxml
    }


    /**
     * Flattens the collected entries into `type/name` keys and styleable names into
     * `styleable/<name>`, drawn from the `main` and `release` data sets of `merger.xml`.
     */
    protected Object getReservedResourceKeys(Object mergerXmlPath) {
        Set outTypeEntries = new HashSet()
        Set outStyleableKeys = new HashSet()
        collectReservedResourceKeys(mergerXmlPath, null, null, outTypeEntries, outStyleableKeys)
        def keys = []
        outTypeEntries.each {
            keys.add("${it.type}/${it.name}")
        }
        outStyleableKeys.each {
            keys.add("styleable/${it}")
        }
        return keys
    }

    /**
     * Reads `merger.xml`. With no config it keeps `main` and `release` data sets, otherwise only
     * the given config, and with a path it keeps only that source.
     */
    protected void collectReservedResourceKeys(Object mergerXmlPath, Object config, Object path, Set<SymbolParser.Entry> outTypeEntries, Set<String> outStyleableKeys) {
        def merger = new XmlParser().parse(mergerXmlPath)
        def filter = config == null ? { it.@config == 'main' || it.@config == 'release' } : { it.@config == config }
        def dataSets = merger.dataSet.findAll(filter)
        dataSets.each {
            it.source.each {
                if (path == null || it.@path == path) {
                    it.file.each { child ->
                        String type = child.@type
                        // A `file` child carrying a type attribute is a file-based resource, added
                        // as one entry; `mipmap/ic_launcher` is skipped.
                        if (type != null) {
                            def name = child.@name
                            if (type == "mipmap" && name == "ic_launcher") {
                                return
                            }
                            def key = new SymbolParser.Entry(type, name)
                            outTypeEntries.add(key)
                            return
                        }
                        child.children().each {
                            type = it.name()
                            String name = it.@name
                            if (type == 'string') {
                                if (name == 'app_name') {
                                    return
                                }
                            } else if (type == 'style') {
                                // Style names get dots replaced by underscores, matching their R
                                // field form, so `Theme.A` becomes `Theme_A`.
                                name = name.replaceAll('\\.', '_')
                            } else if (type == 'declare-styleable') {
                                // Each attribute adds a `<styleable>_<attr>` key, and a
                                // non-android attribute also adds an `attr` entry. For `Foo` with
                                // `bar` and `android:text`, this yields `attr/bar` plus the keys
                                // `Foo_bar`, `Foo_android_text` and `Foo`.
                                it.children().each {
                                    def attr = it.@name
                                    if (attr.startsWith("android:")) {
                                        attr = attr.replaceAll(":", "_")
                                    } else {
                                        def entry = new SymbolParser.Entry("attr", attr)
                                        outTypeEntries.add(entry)
                                    }
                                    String key = "${name}_${attr}"
                                    outStyleableKeys.add(key)
                                }
                                outStyleableKeys.add(name)
                                return
                            } else if (type.endsWith('-array')) {
                                type = 'array'
                            }
                            def key = new SymbolParser.Entry(type, name)
                            outTypeEntries.add(key)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads emitted lines of the form `<package>:<type/name> = <id>` and keeps only those whose
     * package is resourcePackage, the variant's application ID that aapt2 names them by. It decodes
     * their IDs and writes the kept lines back ordered by ID.
     */
    private void sortPublictxt(File publictxt, File outFile, String resourcePackage) {
        List content = new ArrayList()
        List values = new ArrayList()
        publictxt.eachLine { line ->
            String[] info = line.split(":")
            if (info.length > 1) {
                String applicationId = info[0]
                if (applicationId == resourcePackage) {
                    content.add(info[1])
                    info = info[1].split("=")
                    if (info.length > 1) {
                        def value = Integer.decode(info[1].trim())
                        values.add(value)
                    }
                }
            }
        }

        // Sorted numerically after `Integer.decode`, so `0x7f010000` comes before `0x7f020001`
        // regardless of input order.
        values.sort()

        PrintWriter pw = outFile.newPrintWriter()
        values.each {
            String text = null
            int pos = content.findIndexOf { value ->
                String[] info = value.split("=")
                if (info.length > 1) {
                    // "it" is the sorted id from the outer closure
                    if (it == Integer.decode(info[1].trim())) {
                        text = value
                        return true
                    }
                }
                return false
            }
            if (pos != -1) {
                // The matched line is removed so a repeated ID value picks the next line instead
                // of the same one again.
                content.remove(pos)
                pw.println(resourcePackage + ":" + text)
            }
        }

        pw.flush()
        pw.close()
    }
}
