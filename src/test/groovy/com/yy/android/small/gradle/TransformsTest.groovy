/*
 * Tests the class transforms the plugin registers on the app project, feeding them class files
 * generated with ASM. A small R$string plus Main pair, whose id() reads the R constant through
 * GETSTATIC, lets a test load a transformed Main without R to show the constant was inlined. The
 * invocation() helper coerces Groovy maps into the transform API interfaces, so transforms can run
 * on temp folders and jars outside Gradle. Other tests run the registered transform tasks
 * directly, either alone or as the whole debug dex chain, and inspect their outputs.
 */
package com.yy.android.small.gradle

import com.android.build.api.transform.*
import com.android.build.gradle.internal.pipeline.TransformManager
import com.yy.android.small.gradle.transform.CustomDexArchiveBuilderTransform
import com.yy.android.small.gradle.transform.CustomDexMergerTransform
import com.yy.android.small.gradle.transform.CustomDexTransform
import com.yy.android.small.gradle.transform.StripRTransform
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.incremental.InputFileDetails
import org.gradle.api.tasks.incremental.IncrementalTaskInputs
import org.junit.Test
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import static org.junit.Assert.*

class TransformsTest {
    // Resource id given to R$string.app_name as a constant value; the tests expect transformed
    // Main.id() to return it.
    static final int APP_NAME = 0x7f0b0001

    /** R$string with a constant app_name, and Main whose static id() reads it. */
    static Map<String, byte[]> classes(String mainName = 'com/example/Main') {
        // Flags of 0 are enough here because this class has only a field and no code.
        ClassWriter r = new ClassWriter(0)
        r.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, 'com/example/R$string', null, 'java/lang/Object', null)
        r.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, 'app_name', 'I', null, APP_NAME)
        // COMPUTE_MAXS lets ASM replace the visitMaxs(0, 0) placeholder with the real stack size
        // for id().
        ClassWriter main = new ClassWriter(ClassWriter.COMPUTE_MAXS)
        main.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, mainName, null, 'java/lang/Object', null)
        def id = main.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, 'id', '()I', null, null)
        id.visitFieldInsn(Opcodes.GETSTATIC, 'com/example/R$string', 'app_name', 'I')
        id.visitInsn(Opcodes.IRETURN)
        id.visitMaxs(0, 0)
        return ['com/example/R$string.class': r.toByteArray(), (mainName + '.class'): main.toByteArray()]
    }

    /** Main.id() loaded without any R class beside it. */
    static int idWithoutR(byte[] main) {
        // A null parent means only bootstrap classes are visible, so an untransformed GETSTATIC on
        // com/example/R$string fails with NoClassDefFoundError. The bytes must declare the class
        // com/example/Main.
        def loader = new ClassLoader(null) {
            Class<?> load() { return defineClass('com.example.Main', main, 0, main.length) }
        }
        return loader.load().getMethod('id').invoke(null)
    }

    static File dirInput(File dir) {
        // Writes both classes in package layout under dir, creating each package folder first.
        classes().each { name, bytes -> new File(dir, name).parentFile.mkdirs(); new File(dir, name).bytes = bytes }
        return dir
    }

    static File jarInput(File jar, Map<String, byte[]> entries = classes()) {
        jar.parentFile.mkdirs()
        new ZipOutputStream(new FileOutputStream(jar)).withCloseable { out ->
            entries.each { name, bytes -> out.putNextEntry(new ZipEntry(name)); out.write(bytes) }
        }
        return jar
    }

    static TransformInvocation invocation(Context task, File out, File dir, List<File> jars) {
        // Every input claims class content and full project scope, and the invocation reports
        // itself as non-incremental.
        def types = TransformManager.CONTENT_CLASS, scopes = TransformManager.SCOPE_FULL_PROJECT
        def dirIn = [getName: { 'classes' }, getFile: { dir }, getContentTypes: { types }, getScopes: { scopes },
                     getChangedFiles: { [:] }] as DirectoryInput
        def jarIns = jars.collect { File jar ->
            [getName: { jar.name }, getFile: { jar }, getContentTypes: { types }, getScopes: { scopes },
             getStatus: { Status.ADDED }] as JarInput
        }
        def input = [getDirectoryInputs: { [dirIn] }, getJarInputs: { jarIns }] as TransformInput
        def provider = [getContentLocation: { String name, t, s, Format format ->
            File location = new File(out, format == Format.JAR ? "${name}.jar" : name)
            location.parentFile.mkdirs()
            return location
        }, deleteAll: { out.deleteDir() }] as TransformOutputProvider
        return [getContext: { task }, getInputs: { [input] }, getReferencedInputs: { [] }, getSecondaryInputs: { [] },
                getOutputProvider: { provider }, isIncremental: { false }] as TransformInvocation
    }

    static <T> T registered(Hosts hosts, Class<T> type) {
        // Returns the first transform registered on the app of the given type, or null if none is
        // registered.
        return hosts.app.android.transforms.find { type.isInstance(it) }
    }

    @Test
    void stripRInlinesRFieldsInFoldersAndJars() {
        def hosts = new Hosts()
        hosts.evaluate()
        File tmp = Files.createTempDirectory('stripR').toFile(), out = new File(tmp, 'out')
        def invocation = invocation(hosts.app.tasks.transformClassesWithSmallStripRForDebug, out,
                dirInput(new File(tmp, 'classes')), [jarInput(new File(tmp, 'lib.jar'))])
        registered(hosts, StripRTransform).transform(invocation)

        // Returning the constant proves the field read was inlined, since the loader cannot find
        // R$string.
        assertEquals(APP_NAME, idWithoutR(new File(out, 'classes/com/example/Main.class').bytes))
        new ZipFile(new File(out, 'lib.jar.jar')).withCloseable { zip ->
            assertEquals(APP_NAME, idWithoutR(zip.getInputStream(zip.getEntry('com/example/Main.class')).bytes))
            // The R class itself is expected to stay in the jar; only the references to it are
            // rewritten.
            assertNotNull(zip.getEntry('com/example/R$string.class'))
        }

        // An incremental run adds a class in a package that the task's output does not hold yet.
        def task = hosts.app.tasks.transformClassesWithSmallStripRForDebug
        File added = new File(dirInput(hosts.app.tasks.compileDebugJavaWithJavac.destinationDir), 'com/example/added/Main.class')
        // A full run first fills the task's output folder, so the incremental run below has an
        // existing output to add to.
        task.transform([isIncremental: { false }] as IncrementalTaskInputs)
        added.parentFile.mkdirs()
        added.bytes = classes('com/example/added/Main')['com/example/added/Main.class']
        task.transform([isIncremental: { true }, removed: {}, outOfDate: { Action<InputFileDetails> action ->
            action.execute([getFile: { added }, isAdded: { true }] as InputFileDetails) }] as IncrementalTaskInputs)
        File stripped = hosts.app.fileTree(task.streamOutputFolder).files.find { it.path.endsWith('added/Main.class') }
        // ISO-8859-1 maps each byte to one character, so the constant-pool name shows up as text
        // if it is still referenced.
        assertFalse(new String(stripped.bytes, 'ISO-8859-1').contains('R$string'))
    }

    @Test
    void customDexTransformsPassInputsThroughWhenCustomDexIsOff() {
        def hosts = new Hosts()
        hosts.evaluate()
        assertNotNull(hosts.app.small.debug.scope)
        File tmp = Files.createTempDirectory('dex').toFile(), out = new File(tmp, 'out')
        File dir = dirInput(new File(tmp, 'classes'))
        List<File> jars = [jarInput(new File(tmp, 'cache/foo/1.0/jars/classes.jar')),
                           jarInput(new File(tmp, 'app/libs/util.jar')),
                           jarInput(new File(tmp, 'x/y/z/lib.jar'))]
        registered(hosts, CustomDexArchiveBuilderTransform).transform(
                invocation(hosts.app.tasks.transformClassesWithCustomDexBuilderForDebug, out, dir, jars))
        // Expected naming: cache/foo/1.0/jars/classes.jar becomes foo-1.0.jar, other jars become
        // strip_ plus the path with dashes, such as strip_x-y-z-lib.jar, and the folder becomes
        // strip_classes.
        assertEquals(['foo-1.0.jar', 'strip_app-util.jar', 'strip_classes', 'strip_x-y-z-lib.jar'], out.list().toList().sort())
        assertArrayEquals(new File(dir, 'com/example/Main.class').bytes,
                new File(out, 'strip_classes/com/example/Main.class').bytes)
        File mergerOut = new File(tmp, 'mergerOut')
        registered(hosts, CustomDexMergerTransform).transform(invocation(hosts.app.tasks.transformClassesWithCustomDexMergerForDebug,
                mergerOut, new File(out, 'strip_classes'), out.listFiles().findAll { it.name.endsWith('.jar') }))
        // The merger drops the strip_ prefix and the provider appends .jar, so strip_app-util.jar
        // becomes app-util.jar.jar and strip_classes becomes classes.
        assertEquals(['app-util.jar.jar', 'classes', 'foo-1.0.jar.jar', 'x-y-z-lib.jar.jar'], mergerOut.list().toList().sort())

        File dexOut = new File(tmp, 'dexOut')
        new CustomDexTransform().transform(
                invocation(hosts.app.tasks.transformClassesWithCustomDexBuilderForRelease, dexOut, dir, jars))
        assertTrue(new File(dexOut, 'classes/com/example/Main.class').exists())
        // Running CustomDexTransform for release must not create the release custom dex folder.
        assertFalse(hosts.app.small.release.customDexOutputDir.exists())
    }

    /** org.demo:util:2.1, a jar of one class from a local Maven repository, as a library of the host app. */
    static void utilLibrary(Hosts hosts) {
        ClassWriter texts = new ClassWriter(0)
        texts.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, 'org/demo/util/Texts', null, 'java/lang/Object', null)
        // Writes the class into a temporary jar, then publishes those bytes as org.demo:util:2.1.
        File jar = jarInput(File.createTempFile('util', '.jar'), ['org/demo/util/Texts.class': texts.toByteArray()])
        hosts.publish(hosts.app, 'org.demo', 'util', '2.1', '.jar', jar.bytes)
        hosts.app.dependencies { implementation 'org.demo:util:2.1' }
    }

    // Listed in the order the debug transform tasks are chained; each task reads the output of the
    // one before it.
    static final List<String> DEBUG_DEX_CHAIN = ['transformClassesWithSmallStripRForDebug', 'transformClassesWithCustomDexBuilderForDebug',
            'transformClassesWithCustomDexMergerForDebug', 'transformClassesWithDexBuilderForDebug', 'transformDexArchiveWithDexMergerForDebug']

    /** Puts Main and R$string where javac writes the app's debug classes, then runs the debug class transform
     *  tasks in the order the Android plugin chains them, each as Gradle runs it on a full build. */
    static void runDexChain(Project app) {
        dirInput(app.tasks.compileDebugJavaWithJavac.destinationDir)
        // A stub that reports a non-incremental run, so each task rebuilds all of its output.
        def full = [isIncremental: { false }] as IncrementalTaskInputs
        DEBUG_DEX_CHAIN.each { app.tasks[it].transform(full) }
    }

    static boolean holdsClasses(File dex) {
        // Dex files store type descriptors as string data, and ISO-8859-1 keeps each byte as one
        // character so the descriptors can be searched as text.
        String text = new String(dex.bytes, 'ISO-8859-1')
        return ['Lcom/example/Main;', 'Lorg/demo/util/Texts;'].every { text.contains(it) }
    }

    @Test
    void dexChainMergesAppAndLibraryIntoCustomDexFolderAndPassesClassesOn() {
        // Each setting gets a fresh Hosts, because enableCustomDex must be set before evaluate().
        [true, false].each { boolean enableCustomDex ->
            def hosts = new Hosts()
            hosts.app.small.debug.enableCustomDex = enableCustomDex
            utilLibrary(hosts)
            hosts.evaluate()
            runDexChain(hosts.app)
            File customDex = new File(hosts.app.small.debug.customDexOutputDir, 'classes.dex')
            assertEquals(enableCustomDex, customDex.exists() && holdsClasses(customDex))
            // The standard dex merger output must hold both classes whether or not custom dex is
            // on.
            assertTrue(holdsClasses(new File(hosts.app.buildDir, 'intermediates/transforms/dexMerger/debug/0/classes.dex')))
            def packaging = hosts.app.tasks.findByName('packageDebugCustomDex')
            // The packaging task is created only when custom dex is enabled.
            assertEquals(enableCustomDex, packaging != null)
            if (packaging != null) {
                assertEquals([customDex.parentFile], packaging.dexFolders.files as List)
                // The packaging task must depend on the custom dex merger that writes its input
                // folder.
                assertTrue(packaging.taskDependencies.getDependencies(packaging).contains(hosts.app.tasks.transformClassesWithCustomDexMergerForDebug))
            }
        }
    }
}
