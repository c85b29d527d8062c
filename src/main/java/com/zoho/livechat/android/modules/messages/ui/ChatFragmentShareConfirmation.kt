/*
 * Writes an image stream to a file named from fileName and messageTime, then decodes that file
 * into a drawable. Both results go back through the caller's Ref holders, and the drawable is null
 * when no file results.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.drawable.Drawable
import com.zoho.livechat.android.utils.ImageUtils
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal fun shareConfirmationImage(file: Ref.ObjectRef<File?>, stream: InputStream?, fileName: String?, messageTime: Long, imageDrawable : Ref.ObjectRef<Drawable?>) {
    file.element = ImageUtils.writeImageToFile(stream, ImageUtils.getFileName(fileName, messageTime))
    imageDrawable.element = if (file.element?.absolutePath != null) Drawable.createFromPath(file.element?.absolutePath) else null
}
