/*
 * Lays out MainActivity under Robolectric's native graphics and composes the window and every
 * showing dialog into one PNG; nothing is asserted.
 */
package com.dorletec.openclawmanager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Robolectric 作为宿主启动 MainActivity，并把屏幕（连同弹出的对话框）截图写到 target/screen.png。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper runs pending layout and composition, so the decor view has its
        // size before the bitmap is made.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            val dialogView = dialog.window!!.decorView
            // Each showing dialog is drawn over a colour fill and shifted to the centre of the
            // screen; save and restore undo the shift before the next dialog.
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((view.width - dialogView.width) / 2f, (view.height - dialogView.height) / 2f)
            dialogView.draw(canvas)
            canvas.restore()
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
