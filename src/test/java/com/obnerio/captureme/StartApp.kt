/*
 * A main function runs the StartApp test through JUnitCore, prints any failure traces and exits
 * with 0 only on success. The test launches the startup screen and walks its window's view tree
 * depth-first. It prints each visible view that has a resource name or some text, indented one
 * step per level.
 */
package com.obnerio.captureme

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on its host here: launches the launcher activity under Robolectric, grants the
 * permissions it asks for, and prints the visible views with their texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch(StartupActivity::class.java)
        println("== ${activity.javaClass.simpleName}")
        print(activity.window.decorView, 0)
    }

    private fun print(view: View, depth: Int) {
        // Returning here skips the whole subtree of an invisible or gone view.
        if (view.visibility != View.VISIBLE) return
        // Only ids with a nonzero top byte, the package part of resource ids, are looked up; a
        // failed lookup gives null instead of an error.
        val id = if (view.id > 0 && view.id ushr 24 != 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // Empty text falls back to the hint; when that is null too, the content description is
        // used.
        val text = (view as? TextView)?.let { it.text?.toString()?.ifEmpty { it.hint?.toString() } }
            ?: view.contentDescription?.toString()
        if (id != null || !text.isNullOrEmpty()) {
            println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") +
                (if (text.isNullOrEmpty()) "" else " \"$text\""))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
