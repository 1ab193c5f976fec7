/*
 * Persists the touch layout as a JSON array in touch_layout.json under the app's private files
 * directory. load starts from the built-in defaults and replaces entries whose id matches a saved
 * object. Saved controls with ids that are not among the defaults are appended after them. Any
 * read or parse failure falls back to defaults. save writes the given list and swallows errors,
 * and resetDefaults overwrites the file with a fresh default list.
 */
package com.obromex.app.input

import android.content.Context
import org.json.JSONArray
import java.io.File
import java.nio.charset.StandardCharsets

/** 触屏布局持久化（应用内部存储）。 */
object TouchLayoutManager {

    const val ID_STICK = "stick"
    const val ID_BTN_P = "btn_p"
    const val ID_BTN_K = "btn_k"
    const val ID_BTN_B = "btn_b"
    const val ID_BTN_PK = "btn_pk"
    const val ID_BTN_PB = "btn_pb"
    const val ID_BTN_KB = "btn_kb"
    const val ID_BTN_PKB = "btn_pkb"
    const val ID_BTN_BACK = "btn_back"
    const val ID_BTN_START = "btn_start"

    /**
     * Ids of the four pill-shaped combined buttons, all of which are present in the defaults.
     */
    val MACRO_IDS = listOf(ID_BTN_PK, ID_BTN_PB, ID_BTN_KB, ID_BTN_PKB)

    private const val LAYOUT_FILENAME = "touch_layout.json"

    /** 内置默认方案（含顶部 Back/Start）。 */
    fun createDefaults(): MutableList<TouchControlSpec> = mutableListOf(
        TouchControlSpec(ID_STICK, 0.145f, 0.700f, shape = TouchControlSpec.SHAPE_STICK),
        TouchControlSpec(ID_BTN_P, 0.735f, 0.675f, shape = TouchControlSpec.SHAPE_CIRCLE),
        TouchControlSpec(ID_BTN_K, 0.835f, 0.785f, shape = TouchControlSpec.SHAPE_CIRCLE),
        TouchControlSpec(ID_BTN_B, 0.915f, 0.605f, shape = TouchControlSpec.SHAPE_CIRCLE),
        TouchControlSpec(ID_BTN_PK, 0.740f, 0.455f, scale = 0.90f, shape = TouchControlSpec.SHAPE_PILL),
        TouchControlSpec(ID_BTN_PB, 0.765f, 0.320f, scale = 0.90f, shape = TouchControlSpec.SHAPE_PILL),
        TouchControlSpec(ID_BTN_KB, 0.895f, 0.265f, scale = 0.90f, shape = TouchControlSpec.SHAPE_PILL),
        TouchControlSpec(ID_BTN_PKB, 0.905f, 0.405f, scale = 0.90f, shape = TouchControlSpec.SHAPE_PILL),
        TouchControlSpec(ID_BTN_BACK, 0.395f, 0.085f, scale = 0.85f, opacity = 0.92f, shape = TouchControlSpec.SHAPE_PILL),
        TouchControlSpec(ID_BTN_START, 0.605f, 0.085f, scale = 0.85f, opacity = 0.92f, shape = TouchControlSpec.SHAPE_PILL),
    )

    /** 已保存的控件按 id 覆盖默认值；读取或解析失败时返回默认方案。 */
    fun load(context: Context): MutableList<TouchControlSpec> {
        val defaults = createDefaults()
        val file = File(context.filesDir, LAYOUT_FILENAME)
        // When no file exists yet, the defaults are returned without writing anything to disk.
        if (!file.isFile) return defaults
        return runCatching {
            val arr = JSONArray(file.readText(StandardCharsets.UTF_8))
            // LinkedHashMap keeps the default order, and replacing a key keeps its slot; a saved
            // btn_k therefore stays second. If the file repeats an id, the last occurrence wins.
            val merged = LinkedHashMap<String, TouchControlSpec>()
            defaults.forEach { merged[it.id] = it }
            for (i in 0 until arr.length()) {
                // Array elements that are not JSON objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                val spec = TouchControlSpec.fromJson(o)
                // An empty id is skipped, whereas a missing id makes fromJson throw, which aborts
                // the whole merge and returns the defaults.
                if (spec.id.isNotEmpty()) {
                    merged[spec.id] = spec
                }
            }
            merged.values.toMutableList()
        }.getOrDefault(defaults)
    }

    fun save(context: Context, specs: List<TouchControlSpec>) {
        val file = File(context.filesDir, LAYOUT_FILENAME)
        // Write or serialisation failures are discarded, so the caller gets no indication that the
        // save was lost.
        runCatching {
            val arr = JSONArray()
            specs.forEach { arr.put(it.toJson()) }
            // The array is pretty-printed with an indent of two spaces.
            file.writeText(arr.toString(2), StandardCharsets.UTF_8)
        }
    }

    fun resetDefaults(context: Context): MutableList<TouchControlSpec> {
        val defaults = createDefaults()
        // The returned list is the same instance that was just saved.
        save(context, defaults)
        return defaults
    }
}
