/*
 * Example: builds root + host app + bundle + library in a temp folder with the real Android
 * plugin under ProjectBuilder, runs every job of this project's plugins on hand-made inputs and
 * prints what each produced. Run with the README's example command; `verify` leaves it out.
 */
package com.yy.android.small.gradle

import com.yy.android.small.gradle.transform.CustomDexArchieBuilderTransform
import com.yy.android.small.gradle.transform.CustomDexMergerTransform
import com.yy.android.small.gradle.transform.CustomDexTransform
import com.yy.android.small.gradle.transform.StripRTransform
import org.gradle.api.Task
import org.junit.Test

import java.nio.file.Files

class Example {
    static void run(Task task) {
        task.outputs.files.each { it.parentFile.mkdirs() }
        PluginsTest.runActions(task)
    }

    static void show(String job, File dir) {
        println "== ${job}:"
        if (dir.exists()) dir.eachFileRecurse { if (it.isFile()) println "   ${dir.toPath().relativize(it.toPath())} (${it.length()} bytes)" }
    }

    @Test
    void run() {
        def hosts = new Hosts('bundle.arch=x86\n', ['android.enableR8': 'false'])
        hosts.bundle.android.buildTypes.release.minifyEnabled true
        hosts.app.small.debug.enableCustomDex = true
        PluginsTest.nativeRepository(hosts)
        hosts.evaluate()
        def bundle = hosts.bundle, small = bundle.small

        println "== bundle: ${small.debug.pluginOutputFiles.collect { "${it.sourcePluginName} -> ${it.targetOutputPluginFile}" }}"
        println "== buildBundleDebug runs: ${bundle.tasks.buildBundleDebug.dependsOn}"

        ['Debug', 'Release'].each {
            PluginsTest.symbols(hosts, 'int string app_name 0x7f0b0001\nint attr color 0x7f010000\n',
                    'com.example.bundle:string/app_name = 0x7f0b0001\ncom.example.bundle:attr/color = 0x7f010000\n', it)
            PluginsTest.runHooks(bundle.tasks["process${it}Resources"])
        }
        def proguard = bundle.tasks.findByName('transformClassesAndResourcesWithProguardForRelease')
        if (proguard != null) PluginsTest.runHooks(proguard)
        ['smallAarPluginCommonInfoDebug', 'smallAarPluginCommon'].each { run(bundle.tasks[it]) }
        show('exportPublicxml', bundle.buildDir)

        File debugDir = new File(small.pluginOutputDir, 'debug/jni/x86')
        debugDir.mkdirs()
        new File(debugDir, 'libcom_example_bundle.so').text = 'so'
        [small.pluginInfoOutputDir, small.pluginManifestOutPutDir].each {
            it.mkdirs()
            new File(it, 'AndroidManifest.xml').text = '<manifest/>'
        }
        ['smallAarPluginDebug', 'smallAarPluginInfoDebug', 'smallAarPluginManifestInfoDebug'].each { run(bundle.tasks[it]) }
        show('aar jars', small.pluginOutputDir.parentFile)

        File so = new File(hosts.root.projectDir, 'target/libcom_example_bundle_Debug.so')
        so.parentFile.mkdirs()
        so.text = 'plugin'
        run(bundle.tasks.deployLocalPluginSo)
        show('deployLocalPluginSo', new File(bundle.buildDir, 'adb-device'))

        run(hosts.lib.tasks['prepareComExampleNativeArmeabi-v7a10NativeDependenciesDebug'])
        PluginsTest.runHooks(hosts.lib.tasks.mergeDebugResources)
        show('nativeDependency', new File(hosts.lib.buildDir, 'small'))

        File tmp = Files.createTempDirectory('transforms').toFile()
        File classes = TransformsTest.dirInput(new File(tmp, 'classes'))
        List<File> jars = [TransformsTest.jarInput(new File(tmp, 'libs/lib.jar'))]
        // The dex builder's output, dex files, is what the dex merger and custom dex transforms take.
        File dexes = new File(tmp, "transformClassesWithCustomDexBuilderForDebug/${classes.absolutePath}")
        [[StripRTransform, 'transformClassesWithSmallStripRForDebug', classes, jars],
         [CustomDexArchieBuilderTransform, 'transformClassesWithCustomDexBuilderForDebug', classes, jars],
         [CustomDexMergerTransform, 'transformClassesWithCustomDexMergerForDebug', dexes, []],
         [CustomDexTransform, 'transformClassesWithCustomDexForDebug', dexes, []]].each { Class type, String taskName, File dir, List jarInputs ->
            File out = new File(tmp, taskName)
            TransformsTest.registered(hosts, type).transform(
                    TransformsTest.invocation(hosts.app.tasks[taskName], out, dir, jarInputs))
            show(type.simpleName, out)
        }
        show('custom dex output', hosts.app.small.debug.customDexOutputDir)
        println "== R.string.app_name read by stripped Main: " +
                TransformsTest.idWithoutR(new File(tmp, 'transformClassesWithSmallStripRForDebug/classes/com/example/Main.class').bytes)
        println "== custom dex packaging task: ${hosts.app.tasks.packageDebugCustomDex.dexFolders.files}"
    }
}
