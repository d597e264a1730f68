/*
 * Names of the files and folders inside the published .aar info archives.
 */
package com.yy.android.small.gradle

class SmallAarInfo {
    static final String ARTIFACTS_DIR_NAME = 'small_artifacts'
    static final String BUILD_VERSION_FILE_NAME = 'version.txt'
    static final String BASE_SDK_PUBLIC_MAPPING_FILE_NAME = 'base_sdk_public_mapping.txt'
}
