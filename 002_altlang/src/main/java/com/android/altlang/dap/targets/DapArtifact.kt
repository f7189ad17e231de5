package com.android.altlang.dap.targets

import java.nio.file.Path

/**
 * A debuggable module image.
 *
 * [localPath] is null when the image exists only on a remote device; [remotePath] is its
 * device path.
 */
data class DapArtifact(
    val localPath: Path?,
    val remotePath: String? = null,
    val symbolFile: Path? = null,
    val buildId: String? = null,
)
