package com.android.altlang.dap.runkit.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

/**
 * Parsing/serialization of the raw Launch JSON text.
 *
 * The template is a JSON object (e.g. `{"stopOnEntry": true}`); blank text means an
 * empty template. Values are converted to Kotlin types via Gson:
 * JSON object → [LinkedHashMap], array → [List], string → String,
 * number → [Long] or [Double] (when it has a fraction or exponent),
 * boolean → Boolean, null → null (serialized back as `null`).
 */
object DapLaunchJson {

    private val gson: Gson = GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create()

    /**
     * Parse [text] into a template map. Blank text → empty map. Throws
     * [IllegalArgumentException] (wrapping the Gson error) for malformed JSON, or
     * when the top-level value is not a JSON object.
     *
     * Trailing commas are removed before parsing. String contents are never
     * touched, so `"a,}"` is left intact.
     */
    fun parse(text: String): Map<String, Any?> {
        // Blank input counts as an empty template. Without this check it would reach the object
        // check below and fail.
        if (text.isBlank()) return emptyMap()
        val root = try {
            JsonParser.parseString(stripTrailingCommas(text))
        } catch (failure: JsonSyntaxException) {
            throw IllegalArgumentException("Launch JSON is not valid JSON: ${failure.message}", failure)
        }
        require(root.isJsonObject) { "Launch JSON must be a JSON object, e.g. {\"stopOnEntry\": true}" }
        // associate keeps insertion order, so the keys keep the order they had in the text.
        return root.asJsonObject.entrySet().associate { (key, value) -> key to toKotlin(value) }
    }

    /**
     * Remove trailing commas (`,` directly before `}` or `]`, ignoring comments
     * and whitespace). Characters inside string literals are copied verbatim and
     * regular commas are preserved.
     */
    private fun stripTrailingCommas(text: String): String {
        val out = StringBuilder(text.length)
        // The NUL char means "outside a string". Otherwise this holds the opening quote, so a
        // string opened with `'` closes only on `'`, and one opened with `"` closes only on `"`.
        var quote = 0.toChar()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quote != 0.toChar() -> {
                    out.append(c)
                    // The character after a backslash is copied and skipped, so `\"` does not end
                    // the string.
                    if (c == '\\' && i + 1 < text.length) {
                        out.append(text[i + 1])
                        i++
                    } else if (c == quote) quote = 0.toChar()
                }
                // A comment is copied whole, so a quote in it opens no string.
                c == '#' || (c == '/' && text.getOrNull(i + 1) == '/') -> {
                    val end = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                    out.append(text, i, end)
                    i = end - 1
                }
                c == '/' && text.getOrNull(i + 1) == '*' -> {
                    val end = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    out.append(text, i, end)
                    i = end - 1
                }
                c == '"' || c == '\'' -> {
                    quote = c
                    out.append(c)
                }
                // For example, `[1, 2, ]` becomes `[1, 2 ]`. The lookahead skips comments, so the
                // comma in `1, // x` followed by `}` is also dropped. Comments themselves are
                // copied unchanged.
                c == ',' && nextSignificantChar(text, i + 1) in listOf('}', ']') -> { /* drop */ }
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    /**
     * The next non-whitespace, non-comment character at or after [start], or null
     * at the end of [text] or inside an unterminated block comment.
     */
    private fun nextSignificantChar(text: String, start: Int): Char? {
        var i = start
        while (i < text.length) {
            val c = text[i]
            when {
                c.isWhitespace() -> i++
                c == '#' || (c == '/' && text.getOrNull(i + 1) == '/') -> {   // line comment
                    while (i < text.length && text[i] != '\n') i++
                }
                c == '/' && text.getOrNull(i + 1) == '*' -> {                 // block comment
                    val end = text.indexOf("*/", i + 2)
                    // With an unterminated comment there is no known next character, so a comma
                    // before it is kept.
                    if (end < 0) return null
                    i = end + 2
                }
                else -> return c
            }
        }
        return null
    }

    /**
     * Serialize [map] to pretty-printed JSON, or the empty string for an empty
     * template.
     */
    fun serialize(map: Map<String, Any?>): String =
        if (map.isEmpty()) "" else gson.toJson(map)

    /** Serialize a single value to JSON. */
    fun serializeValue(value: Any?): String = gson.toJson(value)

    private fun toKotlin(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonObject ->
            element.asJsonObject.entrySet().associate { (key, value) -> key to toKotlin(value) }
        element.isJsonArray -> element.asJsonArray.map { toKotlin(it) }
        element.isJsonPrimitive -> with(element.asJsonPrimitive) {
            when {
                isBoolean -> asBoolean
                isNumber -> {
                    val raw = asString
                    // For example, `3` becomes 3L, while `3.0` and `1e3` become Doubles (3.0 and
                    // 1000.0).
                    if (raw.any { it == '.' || it == 'e' || it == 'E' }) asDouble else asLong
                }
                else -> asString
            }
        }
        else -> null
    }
}
