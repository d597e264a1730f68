/*
 * Tests the plugin's Gradle hooks on Android projects built by the Hosts fixture. Each test
 * configures the bundle, app or lib project, calls evaluate(), then writes the inputs a task would
 * find, such as R.txt symbols, APKs or .so files. It then runs either only the hook actions or all
 * of a task's actions, and checks files under the build, project and plugin output directories.
 * The properties `bundle.arch` and `BUILD_NUMBER` are read from the process, so results depend on
 * them being unset apart from where a test sets them.
 */
package com.yy.android.small.gradle

import org.gradle.api.Task
import org.junit.Test

import java.util.zip.ZipFile

import static org.junit.Assert.*

class PluginsTest {

    /** Runs the doFirst/doLast actions the plugins hooked on a task, not the Android task itself. */
    static void runHooks(Task task) {
        // Gradle labels doFirst and doLast closures with display names such as "Execute doFirst {}
        // action", so this prefix filter skips the task's own action.
        task.actions.findAll { it.displayName.startsWith('Execute do') }.each { it.execute(task) }
    }

    /** Runs all of a task's actions, as Gradle would when the task executes. */
    static void runActions(Task task) {
        task.actions.each { it.execute(task) }
    }

    // Writes rTxt to the variant's aapt symbol file and publicOri to public_ori.txt in the same
    // folder, creating the folder first. The variant suffix is capitalized into the task name, so
    // 'FreeDebug' selects processFreeDebugResources.
    static File symbols(Hosts hosts, String rTxt, String publicOri, String variant = 'Debug') {
        def aapt = hosts.bundle.tasks["process${variant}Resources"]
        File r = aapt.textSymbolOutputFile
        r.parentFile.mkdirs()
        r.text = rTxt
        new File(r.parentFile, 'public_ori.txt').text = publicOri
        return r
    }

    @Test
    void exportPublicxmlWritesSortedPublicTxtAndArtifacts() {
        def hosts = new Hosts()
        hosts.bundle.android.defaultConfig.applicationId 'com.example.bundle.app'
        hosts.evaluate()
        // Symbols are given out of order so the assertion below can check sorting: attr/color
        // sorts before string/a_name, which sorts before string/b_name.
        symbols(hosts, 'int string b_name 0x7f0b0002\nint attr color 0x7f010000\nint string a_name 0x7f0b0001\n',
                'com.example.bundle.app:string/b_name = 0x7f0b0002\ncom.example.bundle.app:attr/color = 0x7f010000\n' +
                        'com.example.bundle.app:string/a_name = 0x7f0b0001\n')
        runHooks(hosts.bundle.tasks.processDebugResources)

        File artifacts = new File(hosts.bundle.buildDir, "public/debug/${SmallAarInfo.ARTIFACTS_DIR_NAME}")
        assertEquals(['com.example.bundle.app:attr/color = 0x7f010000', 'com.example.bundle.app:string/a_name = 0x7f0b0001',
                      'com.example.bundle.app:string/b_name = 0x7f0b0002'], new File(hosts.bundle.projectDir, 'public.txt').readLines())
        assertTrue(new File(artifacts, 'public_resource.txt').text.contains('b_name'))
        ['D.txt', 'SoD.txt', 'H.txt', 'public.txt'].each { assertTrue(it, new File(artifacts, it).exists()) }
        // With BUILD_NUMBER unset, the Elvis fallback makes the expected text 'baseSdk:1'.
        assertEquals('baseSdk:' + (System.env.BUILD_NUMBER ?: 1), new File(artifacts, SmallAarInfo.BUILD_VERSION_FILE_NAME).text.trim())
        assertTrue(new File(hosts.bundle.buildDir, 'public/debug/AndroidManifest.xml').text.contains('com.example.bundle.app.common.info.x'))
        assertTrue(new File(hosts.bundle.buildDir, "intermediates/export-class/debug/${RootExtension.EXPORT_CLASS_FILE_NAME}").exists())
    }

    @Test
    void mappingFilterJoinsExportListAndProjectFilter() {
        // Turns R8 off through the second argument, so the release build has the
        // transformClassesAndResourcesWithProguardForRelease task used below.
        def hosts = new Hosts('', ['android.enableR8': 'false'])
        hosts.bundle.android.buildTypes.release.minifyEnabled true
        hosts.evaluate()
        symbols(hosts, 'int string a_name 0x7f0b0001\n', 'com.example.bundle:string/a_name = 0x7f0b0001\n', 'Release')
        runHooks(hosts.bundle.tasks.processReleaseResources)
        // The project filter is written after the resource hook and before the Proguard hook reads
        // it; the result must be exactly this one line.
        new File(hosts.bundle.projectDir, RootExtension.MAPPING_FILTER_FILE_NAME).text = 'com.example.Extra\n'
        runHooks(hosts.bundle.tasks.transformClassesAndResourcesWithProguardForRelease)
        File filter = new File(hosts.bundle.buildDir, "outputs/mapping/release/${RootExtension.MAPPING_FILTER_FILE_NAME}")
        assertEquals(['com.example.Extra'], filter.readLines())
    }

    @Test
    void removedResourceFailsTheBuild() {
        def hosts = new Hosts()
        hosts.evaluate()
        symbols(hosts, 'int string a_name 0x7f0b0001\n', 'com.example.bundle:string/a_name = 0x7f0b0001\n')
        // The project's R.txt holds an extra id 'gone' that the new symbols lack, so the hook must
        // throw and name only that missing entry.
        new File(hosts.bundle.projectDir, 'R.txt').text = 'int string a_name 0x7f0b0001\nint string gone 0x7f0b0002\n'
        try {
            runHooks(hosts.bundle.tasks.processDebugResources)
            fail('a removed resource must fail')
        } catch (RuntimeException e) {
            assertTrue(e.message, e.message.contains("Can't delete resources") && e.message.contains('gone') && !e.message.contains('a_name'))
        }
    }

    @Test
    void bundleArchComesFromSystemPropertyThenLocalPropertiesThenDefault() {
        // Local properties choose x86; no system property is set yet.
        def hosts = new Hosts('bundle.arch=x86\n')
        hosts.evaluate()
        BundleExtension small = hosts.bundle.small
        // Expected naming: the plugin .so goes to debug/jni/<arch>/lib<package with
        // underscores>.so, and the APK takes the same base name with .apk.
        assertEquals('debug/jni/x86/libcom_example_bundle.so', relative(hosts, small.debug.pluginOutputFiles[0].targetOutputPluginFile))
        assertEquals('libcom_example_bundle.apk', hosts.bundle.android.applicationVariants.find { it.name == 'debug' }.outputs[0].outputFileName)

        // A system property overrides local properties, so it must be set before evaluate() reads
        // it.
        System.setProperty('bundle.arch', 'arm64-v8a')
        try {
            hosts = new Hosts('bundle.arch=x86\n')
            hosts.evaluate()
        } finally {
            // Cleared in finally so later Hosts in this or other tests fall back to local
            // properties or the default.
            System.clearProperty('bundle.arch')
        }
        assertTrue(hosts.bundle.small.debug.pluginOutputFiles[0].targetOutputPluginFile.path.contains('jni/arm64-v8a/'))

        // With neither source set, release output falls back to armeabi-v7a.
        hosts = new Hosts()
        hosts.evaluate()
        assertTrue(hosts.bundle.small.release.pluginOutputFiles[0].targetOutputPluginFile.path.contains('jni/armeabi-v7a/'))
    }

    @Test
    void bundleSignsWithHostConfigAndCanDeployAfterDebugBuild() {
        def hosts = new Hosts()
        hosts.bundle.small.buildBundleDebugAfterRunDeployPluginSo = true
        hosts.evaluate()
        // assertSame requires the bundle's release build to reuse the app's debug signing config
        // object itself, not a copy.
        assertSame(hosts.app.android.signingConfigs.debug, hosts.bundle.android.buildTypes.release.signingConfig)
        // With the flag set, deployLocalPluginSo must be the only task finalizing
        // buildBundleDebug.
        assertEquals([hosts.bundle.tasks.deployLocalPluginSo] as Set, hosts.bundle.tasks.buildBundleDebug.finalizedBy.getDependencies(null))
    }

    @Test
    void abiSplitsNameEachApkAndSo() {
        def hosts = new Hosts()
        // reset() clears the default ABI list, so only these two splits exist and each name gets
        // an -<abi> suffix.
        hosts.bundle.android.splits.abi { enable true; reset(); include 'x86', 'armeabi-v7a' }
        hosts.evaluate()
        def outputs = hosts.bundle.android.applicationVariants.find { it.name == 'debug' }.outputs
        assertEquals(['libcom_example_bundle-armeabi-v7a.apk', 'libcom_example_bundle-x86.apk'] as Set, outputs*.outputFileName as Set)
        assertEquals(['libcom_example_bundle-armeabi-v7a.apk', 'libcom_example_bundle-x86.apk'] as Set,
                hosts.bundle.small.debug.pluginOutputFiles*.sourcePluginName as Set)
    }

    @Test
    void flavoredVariantsUseTheirBuildTypeSettings() {
        def hosts = new Hosts('bundle.arch=x86\n')
        hosts.bundle.android.flavorDimensions 'tier'
        hosts.bundle.android.productFlavors { free { dimension 'tier' } }
        hosts.evaluate()
        // The flavored variant freeDebug is expected to use debug build type paths, so the .so
        // goes to debug/jni/x86 and public files go to public/debug.
        File apk = hosts.bundle.android.applicationVariants.find { it.name == 'freeDebug' }.outputs[0].outputFile
        apk.parentFile.mkdirs()
        // The APK content is the marker 'apk', so the copied .so can be matched against it below.
        apk.text = 'apk'
        runHooks(hosts.bundle.tasks.assembleFreeDebug)
        assertEquals('apk', new File(hosts.bundle.small.pluginOutputDir, 'debug/jni/x86/libcom_example_bundle.so').text)
        assertTrue(hosts.bundle.tasks.assembleFreeDebug.finalizedBy.getDependencies(null).contains(hosts.bundle.tasks.smallAarPluginCommonInfoDebug))
        symbols(hosts, 'int string a_name 0x7f0b0001\n', 'com.example.bundle:string/a_name = 0x7f0b0001\n', 'FreeDebug')
        runHooks(hosts.bundle.tasks.processFreeDebugResources)
        assertTrue(new File(hosts.bundle.buildDir, 'public/debug/AndroidManifest.xml').exists())
    }

    // Gives a path relative to the bundle's plugin output directory, for example
    // debug/jni/x86/libcom_example_bundle.so.
    static String relative(Hosts hosts, File file) {
        return hosts.bundle.small.pluginOutputDir.toPath().relativize(file.toPath()).toString()
    }

    @Test
    void aarJarTaskZipsJniAndManifest() {
        def hosts = new Hosts()
        hosts.bundle.android.splits.abi { enable true; reset(); include 'x86', 'arm64-v8a' }
        hosts.evaluate()
        hosts.bundle.android.applicationVariants.find { it.name == 'debug' }.outputs.each {
            it.outputFile.parentFile.mkdirs()
            // Each split APK holds its own file name as text, so every zipped .so shows which APK
            // it came from.
            it.outputFile.text = it.outputFileName
        }
        File debugDir = new File(hosts.bundle.small.pluginOutputDir, 'debug')
        debugDir.mkdirs()
        new File(debugDir, 'AndroidManifest.xml').text = '<manifest/>'
        // A stray file in the debug folder that the AAR must not include.
        new File(debugDir, 'other.txt').text = 'left out'
        runHooks(hosts.bundle.tasks.assembleDebug)
        runActions(hosts.bundle.tasks.smallAarPluginDebug)
        File aar = new File(hosts.bundle.small.pluginOutputDir, 'bundle-debug.aar')
        // Directory entries and META-INF are filtered out, so only the manifest and one .so per
        // ABI may remain, in sorted order.
        new ZipFile(aar).withCloseable { zip ->
            assertEquals(['AndroidManifest.xml', 'jni/arm64-v8a/libcom_example_bundle.so', 'jni/x86/libcom_example_bundle.so'],
                    zip.entries()*.name.findAll { !it.endsWith('/') && !it.startsWith('META-INF') }.sort())
            ['x86', 'arm64-v8a'].each {
                assertEquals("libcom_example_bundle-${it}.apk".toString(), zip.getInputStream(zip.getEntry("jni/$it/libcom_example_bundle.so")).text)
            }
        }
    }

    @Test
    void deployLocalPluginSoPushesToEachDevice() {
        def hosts = new Hosts()
        hosts.evaluate()
        Task deploy = hosts.bundle.tasks.deployLocalPluginSo
        // With no built .so in the root project's target folder, a deploy run must push nothing.
        runActions(deploy)
        File pushed = new File(hosts.bundle.projectDir, 'build/adb-device/sdcard/libcom_example_bundle.so')
        assertFalse(pushed.exists())

        // The file name adds the _Debug variant suffix to the library name.
        File so = new File(hosts.root.projectDir, 'target/libcom_example_bundle_Debug.so')
        so.parentFile.mkdirs()
        so.text = 'plugin'
        runActions(deploy)
        assertEquals('plugin', pushed.text)
    }

    /** A local Maven repository holding com.example:native:1.0 with an armeabi-v7a .so. */
    static void nativeRepository(Hosts hosts) {
        // Publishes an artifact whose file suffix carries the armeabi-v7a classifier and whose
        // bytes are the text 'elf'.
        hosts.publish(hosts.lib, 'com.example', 'native', '1.0', '-armeabi-v7a.so', 'elf'.bytes)
        // The classifier and the @so extension must match the published file so Gradle resolves
        // the .so itself.
        hosts.lib.dependencies { implementation 'com.example:native:1.0:armeabi-v7a@so' }
    }

    @Test
    void nativeDependencyCopiesSoAndWritesSoDependInfo() {
        def hosts = new Hosts()
        nativeRepository(hosts)
        hosts.evaluate()
        // The task name is built from the coordinates: ComExample, Native, the armeabi-v7a
        // classifier, the version 1.0 as 10, then NativeDependenciesDebug.
        Task prepare = hosts.lib.tasks['prepareComExampleNativeArmeabi-v7a10NativeDependenciesDebug']
        assertTrue(hosts.lib.tasks.preDebugBuild.dependsOn.contains(prepare))
        runActions(prepare)
        assertEquals('elf', new File(hosts.lib.buildDir, 'small/nativeDependencies/libs/armeabi-v7a/libnative.so').text)
        runHooks(hosts.lib.tasks.mergeDebugResources)
        // Each SoD entry has the form group:name:version|abi:file name.
        assertEquals('com.example:native:1.0|armeabi-v7a:libnative.so', new File(hosts.lib.buildDir, 'small/SoD-debug.txt').text.trim())
        assertTrue(hosts.lib.android.sourceSets.main.jniLibs.srcDirs.contains(new File(hosts.lib.buildDir, 'small/nativeDependencies/libs')))
    }
}
