/*
 * Runs the image dimension check and writes both the resulting file and its length into Ref
 * holders the caller reads afterwards.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.ImageUtils
import java.io.File
import kotlin.jvm.internal.Ref

internal fun checkImageDimensionAndSize(
    file: Ref.ObjectRef<File?>,
    imageFile: File?,
    fileName: String?,
    messageTime: Long,
    size: Ref.LongRef
) {
    file.element = ImageUtils.checkImageDimension(
        imageFile,
        ImageUtils.getFileName(fileName, messageTime)
    )
    // A null file from the check gives a size of 0 rather than an exception.
    size.element = file.element?.length() ?: 0L
}
