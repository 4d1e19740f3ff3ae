/*
 * The start command's launcher: `mvn test -Dtest=StartApp` starts the real MainActivity under
 * Robolectric, the app's host here. -Dsteps="click Contacts; type contactId TRUST-ABCD-EFGH;
 * click Add contact" clicks and types on its screens; -Donline=true starts in online mode
 * against the local broker. It prints the view tree and writes target/screen.png.
 */
package com.veltanix.emergency

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        if (System.getProperty("online") == "true") {
            withInternet()
            app().getSharedPreferences("trust", 0).edit().putBoolean("online", true).commit()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, rest) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "click" -> activity.click(rest)
                "type" -> activity.type(rest.substringBefore(" "), rest.substringAfter(" "))
                "wait" -> waitFor(rest) { activity.texts().contains(rest) }
            }
        }
        val root = activity.window.decorView
        fun dump(v: View, depth: Int) {
            val label = (v as? TextView)?.let { " \"${it.text}\"" + (v.tag?.let { t -> " [$t]" } ?: "") } ?: ""
            println("  ".repeat(depth) + v.javaClass.simpleName + label)
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
        }
        dump(root, 0)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
