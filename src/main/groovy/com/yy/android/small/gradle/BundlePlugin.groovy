/*
 * Configures an Android module to be built as a Small bundle plugin. After evaluation, it gives
 * the module's release build type the host project's signing config. For each variant it derives a
 * "lib…" plugin name from the applicationId, records the per-variant output directories and the
 * APK-to-.so target mapping in the `small` BundleExtension, and renames the APK outputs to match
 * that mapping; once assemble has written the APKs, each is copied to its .so target. It also
 * registers tasks that wrap assemble and clean, jar the plugin output directories into .aar files,
 * and push a locally built debug .so to every device that adb lists.
 */
package com.yy.android.small.gradle

import com.android.build.gradle.api.BaseVariant
import com.android.build.gradle.internal.dsl.BuildType
import com.android.build.gradle.internal.scope.ApkData
import org.apache.commons.io.FileUtils
import org.gradle.api.Project
import org.gradle.api.tasks.bundling.Jar

class BundlePlugin extends AndroidPlugin {

    @Override
    void apply(Project project) {
        super.apply(project)
    }

    @Override
    protected Class<? extends BaseExtension> getExtensionClass() {
        return BundleExtension
    }

    @Override
    protected BundleExtension getSmall() {
        // Narrows the `small` extension to BundleExtension so that variant() and the bundle output
        // settings resolve; if the extension is of another type, the cast throws
        // ClassCastException.
        return (BundleExtension) project.small
    }

    @Override
    protected void afterEvaluate() {
        super.afterEvaluate()
        // The release build type is looked up unconditionally, but it only gets a signing config
        // when a host project is known.
        BuildType buildType = android.buildTypes.find { it.name == 'release' }
        Project hostProject = rootSmall.hostProject
        if (hostProject != null) {
            // Sign the bundle with the host's release signing config, falling back to its debug one
            com.android.build.gradle.BaseExtension hostAndroid = hostProject.android
            def hostDebugBuildType = hostAndroid.buildTypes.find {
                it.name == 'debug'
            }
            def hostReleaseBuildType = hostAndroid.buildTypes.find {
                it.name == 'release'
            }
            // Groovy's Elvis operator uses the debug signing config when the host's release one is
            // null, so a host that only has debug signing still yields a signed release bundle.
            def signingConfig = hostReleaseBuildType.signingConfig ?: hostDebugBuildType.signingConfig
            buildType.setSigningConfig(signingConfig)
        }
    }

    @Override
    protected void configureVariant(BaseVariant variant) {
        super.configureVariant(variant)
        // The regex escapes the dot so that only literal dots are replaced, e.g. applicationId
        // "com.example.app" gives "libcom_example_app".
        def pluginName = "lib${variant.applicationId.replaceAll('\\.', '_')}"
        def outputFile = getOutputFiles(variant, pluginName)
        // Capitalising turns build type "debug" into "Debug", the key under which this variant's
        // settings are stored in the extension.
        BundleExtension.BundleBuildTypeConfig config = small.variant(variant.buildType.name.capitalize())
        config.pluginOutputFiles = outputFile
        config.apkName = "${pluginName}.apk"
        config.soName = "${pluginName}.so"
        // An output with no ABI filter is named e.g. "libcom_example_app.apk", while an
        // armeabi-v7a split becomes "libcom_example_app-armeabi-v7a.apk". These are the same names
        // that getOutputFiles stores as sourcePluginName, so each APK can be matched to its .so
        // target.
        variant.outputs.each { output ->
            ApkData apkData = output.getApkData()
            if (apkData.filterName == null || apkData.filterName == '') {
                output.outputFileName = config.apkName
            } else {
                output.outputFileName = "${pluginName}-${apkData.filterName}.apk"
            }
        }
        // Once the APKs are written, each is copied to the .so target of the record that names it.
        variant.assemble.doLast {
            variant.outputs.each { output ->
                outputFile.findAll { it.sourcePluginName == output.outputFileName }.each {
                    FileUtils.copyFile(output.outputFile, it.targetOutputPluginFile)
                }
            }
        }
    }

    @Override
    protected void createTask() {
        super.createTask()
        // These three tasks carry no actions of their own; they only pull in the standard clean
        // and assemble tasks under the 'small' group.
        project.task('cleanBundle', group: 'small', dependsOn: 'clean')
        project.task('buildBundleRelease', group: 'small', dependsOn: 'assembleRelease')
        project.task('buildBundleDebug', group: 'small', dependsOn: 'assembleDebug')

        // Each of these Jar tasks zips the jni libraries and the manifest from the build-type
        // subdirectory into an .aar, which is written to the parent output directory.
        project.task('smallAarPluginDebug', type: Jar) {
            from new File(small.pluginOutputDir, 'debug')
            include 'jni/**'
            include 'AndroidManifest.xml'
            extension 'aar'
            classifier 'debug'
            destinationDir small.pluginOutputDir
        }
        project.task('smallAarPluginRelease', type: Jar) {
            from new File(small.pluginOutputDir, 'release')
            include 'jni/**'
            include 'AndroidManifest.xml'
            extension 'aar'
            classifier 'release'
            destinationDir small.pluginOutputDir
        }
        project.task('smallAarPluginInfoDebug', type: Jar) {
            from new File(small.pluginInfoOutputDir, 'debug')
            include "${SmallAarInfo.ARTIFACTS_DIR_NAME}/**"
            include 'AndroidManifest.xml'
            extension 'aar'
            classifier 'debug'
            destinationDir small.pluginInfoOutputDir
        }
        project.task('smallAarPluginInfoRelease', type: Jar) {
            from new File(small.pluginInfoOutputDir, 'release')
            include "${SmallAarInfo.ARTIFACTS_DIR_NAME}/**"
            include 'AndroidManifest.xml'
            extension 'aar'
            destinationDir small.pluginInfoOutputDir
        }

        // The manifest tasks read from and write to the same directory, with no debug or release
        // subdirectory.
        project.task('smallAarPluginManifestInfoDebug', type: Jar) {
            from small.pluginManifestOutPutDir
            include 'AndroidManifest.xml'
            extension 'aar'
            classifier 'debug'
            destinationDir small.pluginManifestOutPutDir
        }

        project.task('smallAarPluginManifestInfoRelease', type: Jar) {
            from small.pluginManifestOutPutDir
            include 'AndroidManifest.xml'
            extension 'aar'
            destinationDir small.pluginManifestOutPutDir
        }

        project.task('deployLocalPluginSo', group: 'small', description: "deploy Plugin So on the devices debug") {
            doLast {
                def rootDir = project.rootDir
                // The name is built the same way as in configureVariant, so the expected file is
                // e.g. target/libcom_example_app_Debug.so under the root project.
                def appName = android.defaultConfig.applicationId.split('\\.').join('_')
                // An empty sdcardPluginDir falls back to "/sdcard/", and a trailing slash is added
                // so that the device path becomes e.g. "/sdcard/libcom_example_app.so".
                def pluginDir = small.sdcardPluginDir.isEmpty() ? "/sdcard/" : small.sdcardPluginDir
                if (!pluginDir.endsWith("/")) {
                    pluginDir = pluginDir + "/"
                }
                def pluginDebugSo = "lib${appName}_Debug.so"
                def pluginSo = "${pluginDir}lib${appName}.so"
                // If the debug .so is missing, the action stops here after printing a message, and
                // adb is never called.
                if (!project.file("$rootDir/target/${pluginDebugSo}").exists()) {
                    println "Deploying plugin not found ${pluginDebugSo}"
                    return
                }
                def adb = "adb"
                println 'Deploying plugin so'
                // When local.properties exists, adb is taken from its sdk.dir; otherwise the bare
                // "adb" command must be on the PATH.
                def localProperties = new File(rootDir, 'local.properties')
                if (localProperties.exists()) {
                    Properties properties = new Properties()
                    localProperties.withInputStream { instr ->
                        properties.load(instr)
                    }
                    def sdkDir = properties.getProperty('sdk.dir')
                    adb = "$sdkDir/platform-tools/adb"
                }
                def stdout = new ByteArrayOutputStream()
                project.exec {
                    commandLine "${adb}", 'devices'
                    standardOutput = stdout
                }
                // First line of `adb devices` is a header; the rest list one device each
                def lines = stdout.toString().trim().split("\n")
                if (lines.length > 1) {
                    for (def i = 1; i < lines.length; i++) {
                        // All whitespace is stripped and then the word "device" is removed, so
                        // "emulator-5554\tdevice" becomes "emulator-5554". Because ignoreExitValue
                        // is set, a failed push to one device does not stop the pushes to the
                        // others.
                        def deviceStr = lines[i].replaceAll("\\s*", "")
                        def device = deviceStr.replace("device", "")
                        println "find device: ${device}"
                        project.exec {
                            commandLine "${adb}", '-s', "${device}", 'push', "$rootDir/target/${pluginDebugSo}", "${pluginSo}"
                            ignoreExitValue true
                        }
                    }
                }

                // This path is relative to this project, and it is deleted only when
                // removeBuildCachedClasses is set.
                def buildDir = project.file("build/intermediates/classes")
                if (buildDir.exists() && small.removeBuildCachedClasses) {
                    buildDir.deleteDir()
                    println "remove build/intermediates/classes..."
                }
            }
        }
        // When enabled, deployLocalPluginSo runs as a finalizer of buildBundleDebug, so a debug
        // bundle build also pushes the .so.
        if (small.buildBundleDebugAfterRunDeployPluginSo) {
            def task = project.tasks.findByName("buildBundleDebug")
            if (task != null) {
                task.finalizedBy(project.tasks['deployLocalPluginSo'])
            }
        }
    }

    /**
     * Fills this variant's output directories in the extension config, then returns one
     * AndroidOutPutPlugin per ABI. Each one pairs a source APK name with the .so file it becomes
     * under jni/<arch>/.
     */
    protected def getOutputFiles(BaseVariant variant, String pluginName) {
        BundleExtension.BundleBuildTypeConfig config = small.variant(variant.buildType.name.capitalize())
        BuildType buildType = android.buildTypes.find { it.name == variant.buildType.name }
        // The minify flag, not the variant name, picks the subdirectory, so a debug build type
        // with minify enabled writes into 'release'.
        if (buildType.isMinifyEnabled()) {
            config.pluginOutputDir = new File(small.pluginOutputDir, 'release')
            config.pluginInfoOutputDir = new File(small.pluginInfoOutputDir, 'release')
            config.pluginManifestOutPutDir = small.pluginManifestOutPutDir
        } else {
            config.pluginOutputDir = new File(small.pluginOutputDir, 'debug')
            config.pluginInfoOutputDir = new File(small.pluginInfoOutputDir, 'debug')
            config.pluginManifestOutPutDir = small.pluginManifestOutPutDir
        }

        // For example, abiFilters [armeabi-v7a, x86] yield two entries: libX-armeabi-v7a.apk maps
        // to jni/armeabi-v7a/libX.so, and libX-x86.apk maps to jni/x86/libX.so.
        def arches = android.splits.getAbiFilters()
        def outputDir = config.pluginOutputDir
        def outputFiles = []
        if (arches != null && arches.size() > 0) {
            for (arch in arches) {
                AndroidExtension.AndroidOutPutPlugin outPutPlugin = new AndroidExtension.AndroidOutPutPlugin()
                outPutPlugin.targetOutputPluginFile = new File(outputDir, "jni/${arch}/${pluginName}.so")
                outPutPlugin.sourcePluginName = "${pluginName}-${arch}.apk"
                outputFiles.add(outPutPlugin)
            }
        } else {
            // No ABI splits: take the arch from system properties, then local.properties, else armeabi-v7a
            def arch = System.properties['bundle.arch']
            if (arch == null) {
                def prop = new Properties()
                if (project.rootProject.file('local.properties').exists()) {
                    project.rootProject.file('local.properties').withDataInputStream { prop.load(it) }
                    arch = prop.getProperty('bundle.arch')
                }
                if (arch == null) {
                    arch = "armeabi-v7a"
                }
            }
            // With no splits there is a single entry, and it uses the unsuffixed APK name that
            // configureVariant gives to unfiltered outputs.
            AndroidExtension.AndroidOutPutPlugin outPutPlugin = new AndroidExtension.AndroidOutPutPlugin()
            outPutPlugin.targetOutputPluginFile = new File(outputDir, "jni/${arch}/${pluginName}.so")
            outPutPlugin.sourcePluginName = "${pluginName}.apk"
            outputFiles.add(outPutPlugin)
        }
        return outputFiles
    }
}
