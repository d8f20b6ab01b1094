/*
 * Draws a circular avatar only from a Base64 data URL; every other input draws nothing.
 */
package com.dorletec.openclawmanager.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp

/** 龙虾头像：绘制 data URL 图片；avatarUrl 不下载。 */
@Composable
fun Avatar(avatarDataUrl: String?, avatarUrl: String?, size: Dp) {
    // The bitmap is decoded once per data URL from the text after 'base64,'. A missing marker,
    // invalid Base64 or undecodable image gives null, and the composable returns without drawing.
    // avatarUrl only serves as the content description.
    val bitmap = remember(avatarDataUrl) {
        avatarDataUrl?.substringAfter("base64,", "")?.takeIf { it.isNotEmpty() }?.let {
            runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull()?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
        }
    } ?: return
    Image(bitmap.asImageBitmap(), contentDescription = avatarUrl ?: "头像", modifier = Modifier.size(size).clip(CircleShape))
}
