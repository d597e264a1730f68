/*
 * Example: builds root + host app + bundle + library in a temp folder with the real Android
 * plugin under ProjectBuilder, runs every job of this project's plugins on hand-made inputs and
 * prints what each produced. Run with the README's example command; `verify` leaves it out.
 */
package com.yy.android.small.gradle

import com.yy.android.small.gradle.transform.CustomDexTransform
import org.gradle.api.Task
import org.junit.Test

import java.nio.file.Files

class Example {
    static void run(Task task) {
        // The task runs outside Gradle's executor, so its output folders are made here before its
        // actions write to them.
        task.outputs.files.each { it.parentFile.mkdirs() }
        PluginsTest.runActions(task)
    }

    static void show(String job, File dir) {
        println "== ${job}:"
        // A missing folder prints only the heading; each file is shown by its path relative to dir
        // and its size.
        if (dir.exists()) dir.eachFileRecurse { if (it.isFile()) println "   ${dir.toPath().relativize(it.toPath())} (${it.length()} bytes)" }
    }

    @Test
    void run() {
        // The first argument goes into local.properties after sdk.dir; the map is set as an ext
        // property on each module.
        def hosts = new Hosts('bundle.arch=x86\n', ['android.enableR8': 'false'])
        hosts.bundle.android.buildTypes.release.minifyEnabled true
        // This must be set before evaluate, because AppPlugin.configureVariant reads it in
        // afterEvaluate to register packageDebugCustomDex.
        hosts.app.small.debug.enableCustomDex = true
        PluginsTest.nativeRepository(hosts)
        TransformsTest.utilLibrary(hosts)
        // Evaluation runs the afterEvaluate hooks of app, bundle and lib, in that order.
        hosts.evaluate()
        def bundle = hosts.bundle, small = bundle.small

        println "== bundle: ${small.debug.pluginOutputFiles.collect { "${it.sourcePluginName} -> ${it.targetOutputPluginFile}" }}"
        println "== buildBundleDebug runs: ${bundle.tasks.buildBundleDebug.dependsOn}"

        ['Debug', 'Release'].each {
            // Both build types get the same two resources, given as R.txt lines and as
            // package-qualified ids.
            PluginsTest.symbols(hosts, 'int string app_name 0x7f0b0001\nint attr color 0x7f010000\n',
                    'com.example.bundle:string/app_name = 0x7f0b0001\ncom.example.bundle:attr/color = 0x7f010000\n', it)
            PluginsTest.runHooks(bundle.tasks["process${it}Resources"])
        }
        def proguard = bundle.tasks.findByName('transformClassesAndResourcesWithProguardForRelease')
        // The proguard hooks run only when that release task exists.
        if (proguard != null) PluginsTest.runHooks(proguard)
        ['smallAarPluginCommonInfoDebug', 'smallAarPluginCommon'].each { run(bundle.tasks[it]) }
        show('exportPublicxml', bundle.buildDir)

        // The Android plugin's packaging is not run: each debug APK is written where it would land.
        bundle.android.applicationVariants.find { it.name == 'debug' }.outputs.each {
            it.outputFile.parentFile.mkdirs()
            it.outputFile.text = 'apk'
        }
        PluginsTest.runHooks(bundle.tasks.assembleDebug)
        [small.pluginInfoOutputDir, small.pluginManifestOutPutDir].each {
            // Each of the two folders gets an AndroidManifest.xml with an empty manifest element
            // before the aar tasks run.
            it.mkdirs()
            new File(it, 'AndroidManifest.xml').text = '<manifest/>'
        }
        ['smallAarPluginDebug', 'smallAarPluginInfoDebug', 'smallAarPluginManifestInfoDebug'].each { run(bundle.tasks[it]) }
        show('aar jars', small.pluginOutputDir.parentFile)

        File so = new File(hosts.root.projectDir, 'target/libcom_example_bundle_Debug.so')
        so.parentFile.mkdirs()
        so.text = 'plugin'
        // The file is written under the root's target folder first; the result is listed from the
        // bundle's adb-device folder.
        run(bundle.tasks.deployLocalPluginSo)
        show('deployLocalPluginSo', new File(bundle.buildDir, 'adb-device'))

        run(hosts.lib.tasks['prepareComExampleNativeArmeabi-v7a10NativeDependenciesDebug'])
        PluginsTest.runHooks(hosts.lib.tasks.mergeDebugResources)
        show('nativeDependency', new File(hosts.lib.buildDir, 'small'))

        TransformsTest.runDexChain(hosts.app)
        File transforms = new File(hosts.app.buildDir, 'intermediates/transforms')
        // Each debug transform's output is listed from intermediates/transforms/<transform
        // name>/debug.
        TransformsTest.DEBUG_DEX_CHAIN.each { show(it, new File(transforms, hosts.app.tasks[it].transform.name + '/debug')) }
        show('custom dex output', hosts.app.small.debug.customDexOutputDir)
        new File(transforms, 'smallStripR/debug').eachFileRecurse {
            // Prints what idWithoutR reports for the Main class left by the R-stripping transform.
            if (it.name == 'Main.class') println "== R.string.app_name read by stripped Main: ${TransformsTest.idWithoutR(it.bytes)}"
        }
        // CustomDexTransform is not registered by the app plugin; a build script may register it itself.
        File out = Files.createTempDirectory('customDex').toFile()
        // The transform runs directly on an invocation built for the debug merger task, over the
        // dex builder's first output folder, with a fresh temporary output folder.
        new CustomDexTransform().transform(TransformsTest.invocation(hosts.app.tasks.transformClassesWithCustomDexMergerForDebug,
                out, new File(transforms, 'customDexBuilder/debug/0'), []))
        show('CustomDexTransform over the app dex archives', hosts.app.small.debug.customDexOutputDir)
        def packaging = hosts.app.tasks.packageDebugCustomDex
        // AppPlugin gives this task customDexOutputDir as its dex folder, built by
        // transformClassesWithCustomDexMergerForDebug, so that task name should show here.
        println "== custom dex packaging task: ${packaging.dexFolders.files}, after ${packaging.taskDependencies.getDependencies(packaging)*.name}"
    }
}
