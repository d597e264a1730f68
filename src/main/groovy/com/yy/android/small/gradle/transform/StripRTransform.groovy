/*
 * Copies every class directory and jar in the build into this transform's outputs and runs the
 * SimplifyRUtils rewriting over the copies, so later stages see the rewritten classes. On a full
 * build all outputs are cleared, then each input is copied whole and rewritten. On an incremental
 * build, only added or changed files and jars are copied and rewritten, and removed ones are
 * deleted from the output.
 */
package com.yy.android.small.gradle.transform

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.utils.FileUtils
import com.yy.android.small.gradle.util.SimplifyRUtils

class StripRTransform extends Transform {

    @Override
    String getName() {
        return 'smallStripR'
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<QualifiedContent.Scope> getScopes() {
        // With class content over the full project scope, this transform must write out every
        // class it receives, or later stages lose them.
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        return true
    }

    @Override
    void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        super.transform(transformInvocation)

        // A full build starts from empty outputs, so files from earlier runs cannot outlive their
        // inputs.
        if (!transformInvocation.isIncremental()) {
            transformInvocation.outputProvider.deleteAll()
        }

        Boolean isIncremental = transformInvocation.isIncremental()
        println "strip r fields start->${isIncremental}"

        def outputProvider = transformInvocation.outputProvider
        transformInvocation.inputs.each { input ->
            input.directoryInputs.each { directoryInput ->
                // 获取目录输出文件夹, 然后复制或者操作完成之后覆盖这个文件
                def dest = outputProvider.getContentLocation(directoryInput.name,
                        directoryInput.contentTypes, directoryInput.scopes,
                        Format.DIRECTORY)
                // Full build: the whole directory is copied first, then the copy in dest is
                // rewritten.
                if (!isIncremental) {
                    FileUtils.copyDirectory(directoryInput.file, dest)
                    SimplifyRUtils.replaceDirRFields(dest)
                } else {
                    simplifyIncrementalDirectory(dest, directoryInput)
                }
            }

            input.jarInputs.each { jarInput ->
                def dest = outputProvider.getContentLocation(jarInput.name,
                        jarInput.contentTypes, jarInput.scopes, Format.JAR)
                // NOTCHANGED jars are skipped, so their output from the previous run stays in
                // place.
                if (!isIncremental || jarInput.status == Status.ADDED || jarInput.status == Status.CHANGED) {
                    println "strip r fields copyJar->${dest}"
                    FileUtils.copyFile(jarInput.file, dest)
                    SimplifyRUtils.replaceJarRFields(dest)
                } else if (jarInput.status == Status.REMOVED) {
                    println "strip r fields deleteJar->${dest}"
                    FileUtils.delete(dest)
                }
            }
        }
        println "strip r fields complete"
    }

    private void simplifyIncrementalDirectory(File dest, DirectoryInput directoryInput) {
        def originDir = directoryInput.file
        // Each entry maps an input file to its status; only added and changed files are copied.
        directoryInput.getChangedFiles().each { entry ->
            if (entry.value == Status.NOTCHANGED) {
                return
            }
            File originFile = entry.key
            // The output path comes from swapping the input root for dest, e.g. /in/a/B.class with
            // root /in and dest /out gives /out/a/B.class.
            File destFile = new File(originFile.getAbsolutePath().replace(
                    originDir.getAbsolutePath(), dest.getAbsolutePath()))

            if (entry.value == Status.REMOVED) {
                println "strip r fields deleteDir ${destFile}"
                FileUtils.delete(destFile)
                return
            }
            println "strip r fields copyDir ${destFile}"
            FileUtils.mkdirs(destFile.parentFile)
            FileUtils.copyFile(originFile, destFile)
            // Only this one file is rewritten, not the whole output directory.
            SimplifyRUtils.replaceDirRFields(destFile)
        }
    }
}
