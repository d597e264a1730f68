/*
 * Test helper: builds a root + host app + bundle + library in a temp folder with Gradle's
 * ProjectBuilder, the real Android plugin 3.4.2 and this project's plugins, against the stand-in
 * SDK in stubs/sdk (copied, with a tiny android.jar made here).
 */
package com.yy.android.small.gradle

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

import groovy.io.FileType

import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class Hosts {
    Project root, app, bundle, lib
    private Map<String, String> gradleProperties

    /** The Android plugin takes one SDK folder a JVM, so all hosts share this copy of stubs/sdk. */
    static final File SDK = makeSdk()

    static File makeSdk() {
        File sdk = Files.createTempDirectory('sdk').toFile()
        File stubs = new File('stubs/sdk')
        stubs.eachFileRecurse(FileType.FILES) {
            File copy = new File(sdk, stubs.toPath().relativize(it.toPath()).toString())
            copy.parentFile.mkdirs()
            copy.bytes = it.bytes
        }
        new File(sdk, 'platform-tools/adb').setExecutable(true)
        new ZipOutputStream(new FileOutputStream(new File(sdk, 'platforms/android-28/android.jar'))).withCloseable {
            it.putNextEntry(new ZipEntry('android/R.class'))
        }
        return sdk
    }

    Hosts(String localProperties = '', Map<String, String> gradleProperties = [:]) {
        File dir = Files.createTempDirectory('small').toFile()
        new File(dir, 'local.properties').text = "sdk.dir=${SDK.absolutePath}\n$localProperties"
        root = ProjectBuilder.builder().withProjectDir(dir).withName('root').build()
        this.gradleProperties = gradleProperties
        root.apply plugin: 'com.yy.android.small.gradle.root'
        app = module('app', 'com.android.application', 'com.yy.android.small.gradle.app')
        bundle = module('bundle', 'com.android.application', 'com.yy.android.small.gradle.bundle',
                'com.yy.android.small.gradle.exportPublicxml')
        lib = module('lib', 'com.android.library', 'com.yy.android.small.gradle.nativeDependency')
    }

    private Project module(String name, String... plugins) {
        File dir = new File(root.projectDir, name)
        new File(dir, 'src/main').mkdirs()
        new File(dir, 'src/main/AndroidManifest.xml').text =
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.$name\"/>"
        Project p = ProjectBuilder.builder().withParent(root).withProjectDir(dir).withName(name).build()
        gradleProperties.each { p.ext.set(it.key, it.value) }
        plugins.each { p.apply plugin: it }
        p.android.compileSdkVersion 28
        if (plugins[0] == 'com.android.application') p.android.defaultConfig.applicationId "com.example.$name"
        return p
    }

    /** Publishes group:name:version to repo/ with one file, name-version + suffix, and lets p resolve from there. */
    void publish(Project p, String group, String name, String version, String suffix, byte[] bytes) {
        File module = new File(root.projectDir, "repo/${group.replace('.', '/')}/$name/$version")
        module.mkdirs()
        new File(module, "$name-${version}.pom").text = "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId>" +
                "<artifactId>$name</artifactId><version>$version</version></project>"
        new File(module, "$name-$version$suffix").bytes = bytes
        p.repositories { maven { url new File(root.projectDir, 'repo') } }
    }

    void evaluate() {
        [app, bundle, lib].each { it.evaluate() }
    }
}
