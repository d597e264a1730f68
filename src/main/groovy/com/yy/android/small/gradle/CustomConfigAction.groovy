/*
 * Creates the action that sets up a PackageApplication packaging task under a name the caller
 * picks. The usual packaging inputs go to the Android plugin's creation action. Two extra values,
 * an expected output type and dex folders, are kept until the task is configured. getName and
 * getType tell Gradle what to create. finalConfigure then adds the two extra values after the base
 * setup runs.
 */
package com.yy.android.small.gradle

import com.android.build.gradle.internal.scope.InternalArtifactType
import com.android.build.gradle.internal.scope.OutputScope
import com.android.build.gradle.internal.scope.VariantScope
import com.android.build.gradle.tasks.PackageAndroidArtifact
import com.android.build.gradle.tasks.PackageApplication
import com.android.builder.utils.FileCache

import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider

class CustomConfigAction extends PackageAndroidArtifact.CreationAction<PackageApplication> {

    private final InternalArtifactType expectedOutputType
    private final FileCollection dexFolders
    private final String taskName

    CustomConfigAction(
            String name,
            final VariantScope packagingScope,
            final File outputDirectory,
            final InternalArtifactType inputResourceFilesType,
            final Provider<Directory> manifests,
            final InternalArtifactType manifestType,
            final OutputScope outputScope,
            final FileCache fileCache,
            final InternalArtifactType expectedOutputType,
            final FileCollection dexFolders) {
        // The base constructor wants fileCache before outputScope, the reverse of this
        // constructor's order. The name is not passed up.
        super(
                packagingScope,
                outputDirectory,
                inputResourceFilesType,
                manifests,
                manifestType,
                fileCache,
                outputScope)

        // Kept for getName, which would otherwise have nothing to return.
        this.taskName = name
        this.expectedOutputType = expectedOutputType
        this.dexFolders = dexFolders
    }

    @Override
    String getName() {
        // Returns the constructor's name, so the caller decides what the task is called.
        return taskName
    }

    @Override
    Class<PackageApplication> getType() {
        return PackageApplication.class
    }

    @Override
    protected void finalConfigure(PackageApplication task) {
        // The base setup runs first, so these assignments replace any values it set for the same
        // properties.
        super.finalConfigure(task)

        task.expectedOutputType = expectedOutputType
        task.dexFolders = dexFolders
    }
}
