/*
 * Finds JSON files under an asset directory by walking it recursively and returns their paths
 * sorted; it also reads an asset as text.
 */
package com.elnoto.yueliuli.content

import android.content.res.AssetManager
import java.io.IOException

class ContentAssetReader(
    private val assets: AssetManager,
) {
    @Throws(IOException::class)
    fun listJsonFiles(root: String): List<String> =
        mutableListOf<String>().also { files ->
            collectJsonFiles(
                path = root.trim('/'),
                output = files,
            )
        }.sorted()

    @Throws(IOException::class)
    fun readText(path: String): String =
        assets.open(path).reader().buffered().use { it.readText() }

    @Throws(IOException::class)
    private fun collectJsonFiles(path: String, output: MutableList<String>) {
        val children = assets.list(path).orEmpty()
        // A file lists no children, so an empty listing marks a leaf; only leaves ending in .json
        // are kept.
        if (children.isEmpty()) {
            if (path.endsWith(".json")) {
                output += path
            }
            return
        }
        children.forEach { child ->
            collectJsonFiles("$path/$child", output)
        }
    }
}
