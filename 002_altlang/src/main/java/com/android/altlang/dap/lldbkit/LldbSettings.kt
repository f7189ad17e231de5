package com.android.altlang.dap.lldbkit

/**
 * The LLDB settings left behind by a sequence of startup commands, derived by replaying the recognized
 * commands in order.
 *
 * Starting values are the built-in defaults, with a non-blank `DEBUGINFOD_URLS` from the launch
 * environment seeding the debuginfod server URLs. Then:
 * - a setting command (`set`, `append`, `remove`, `clear`, `insert-after`, `replace`, `insert-before`)
 *   updates the named setting;
 * - `platform select` records the platform name and sysroot;
 * - `target symbols add` collects symbol files;
 * - commands recognized as opaque are kept, trimmed, in [opaqueCommands].
 *
 * Every other command, and every command that is not recognized at all, has no effect here.
 */
class LldbSettings private constructor(
    private val values: Map<String, List<String>>,
    /** The platform named by the last `platform select`, or null if never selected. */
    val platformName: String?,
    /** The sysroot given to the last `platform select`, or null. */
    val sysroot: String?,
    /** Symbol files accumulated by `target symbols add`, in order. */
    val symbolFiles: List<String>,
    /** Commands recognized as opaque, trimmed, in order. */
    val opaqueCommands: List<String>,
) {
    /** The array value of [name], possibly empty. */
    fun list(name: String): List<String> = values[name].orEmpty()

    /** The joined scalar value of [name], or null when the setting has no value. */
    fun string(name: String): String? = values[name]?.joinToString(" ")?.takeIf { it.isNotEmpty() }

    /** The boolean value of [name] (accepting lldb's spellings), or [default]. */
    fun boolean(name: String, default: Boolean): Boolean =
        when (string(name)?.lowercase()) {
            "true", "yes", "on", "1" -> true
            "false", "no", "off", "0" -> false
            else -> default
        }

    // --- typed accessors ---------------------------------------------------------------------

    /** The `target.debug-file-search-paths` array. */
    val debugFileSearchPaths: List<String> get() = list(DEBUG_FILE_SEARCH_PATHS)

    /** The `target.exec-search-paths` array. */
    val execSearchPaths: List<String> get() = list(EXEC_SEARCH_PATHS)

    /** Whether `symbols.enable-external-lookup` is on (default on). */
    val enableExternalLookup: Boolean get() = boolean(ENABLE_EXTERNAL_LOOKUP, true)

    /** The `plugin.symbol-locator.debuginfod.server-urls` array. */
    val debuginfodUrls: List<String> get() = list(DEBUGINFOD_URLS)

    /** Whether `platform.use-module-cache` is on (default on). */
    val useModuleCache: Boolean get() = boolean(USE_MODULE_CACHE, true)

    /** `platform.module-cache-directory` (default literal `~/.lldb/module_cache`). */
    val moduleCacheDirectory: String
        get() = string(MODULE_CACHE_DIRECTORY) ?: DEFAULT_MODULE_CACHE_DIRECTORY

    /** `symbols.auto-download`, lowercased (default `off`). */
    val autoDownload: String
        get() {
            // Lowercasing makes `OFF` equal `off`. That case falls through to the
            // background-lookup check.
            val explicitMode = string(AUTO_DOWNLOAD)?.lowercase()
            // Any explicit mode other than `off` wins.
            if (explicitMode != null && explicitMode != AUTO_DOWNLOAD_OFF) return explicitMode

            // Otherwise `symbols.enable-background-lookup` selects background mode.
            if (boolean(ENABLE_BACKGROUND_LOOKUP, false)) {
                // Example: `symbols.enable-background-lookup true` with auto-download left at
                // `off` yields `background`.
                return "background"
            }

            return AUTO_DOWNLOAD_OFF
        }

    companion object {
        // --- setting names and defaults ------------------------------------------------------

        const val DEBUG_FILE_SEARCH_PATHS: String = "target.debug-file-search-paths"
        const val EXEC_SEARCH_PATHS: String = "target.exec-search-paths"
        const val SOURCE_MAP: String = "target.source-map"
        const val OBJECT_MAP: String = "target.object-map"
        const val ENV_VARS: String = "target.env-vars"
        const val RUN_ARGS: String = "target.run-args"
        const val DISABLE_ASLR: String = "target.disable-aslr"
        const val ENABLE_EXTERNAL_LOOKUP: String = "symbols.enable-external-lookup"
        const val ENABLE_BACKGROUND_LOOKUP: String = "symbols.enable-background-lookup"
        const val AUTO_DOWNLOAD: String = "symbols.auto-download"
        const val DEBUGINFOD_URLS: String = "plugin.symbol-locator.debuginfod.server-urls"
        const val USE_MODULE_CACHE: String = "platform.use-module-cache"
        const val MODULE_CACHE_DIRECTORY: String = "platform.module-cache-directory"
        const val DEFAULT_MODULE_CACHE_DIRECTORY: String = "~/.lldb/module_cache"
        const val AUTO_DOWNLOAD_OFF: String = "off"
        const val DEBUGINFOD_URLS_ENV: String = "DEBUGINFOD_URLS"

        /** The values every replay starts from. */
        private val DEFAULTS: Map<String, List<String>> = mapOf(
            ENABLE_EXTERNAL_LOOKUP to listOf("true"),
            ENABLE_BACKGROUND_LOOKUP to listOf("false"),
            AUTO_DOWNLOAD to listOf(AUTO_DOWNLOAD_OFF),
            USE_MODULE_CACHE to listOf("true"),
            MODULE_CACHE_DIRECTORY to listOf(DEFAULT_MODULE_CACHE_DIRECTORY),
        )

        /**
         * Replays [commands] in order, starting from the defaults overlaid by the launch [environment].
         * Setting, platform-select, symbols-add and opaque commands update the state; all other
         * commands are ignored -- see the class doc.
         */
        fun parse(commands: List<String>, environment: Map<String, String> = emptyMap()): LldbSettings {
            // The environment is read before any command runs, so a later setting command can
            // replace or extend the seeded URLs.
            val state = ReplayState(initialValues(environment))

            // Commands apply strictly in order; a later `set` discards everything earlier commands
            // put in that setting.
            for (commandText in commands) {
                when (val command = LldbCommands.recognize(commandText)) {
                    is LldbCommand.Setting -> applySetting(command, state.values)
                    is LldbCommand.PlatformSelect -> {
                        // A `platform select` without a name leaves the previous platform and
                        // sysroot. With a name, the sysroot is overwritten even when it is null.
                        if (!command.platformName.isNullOrEmpty()) {
                            state.platformName = command.platformName
                            state.sysroot = command.sysroot
                        }
                    }
                    is LldbCommand.SymbolsAdd -> state.symbolFiles += command.files
                    LldbCommand.PlatformConnect,
                    LldbCommand.TargetCreate,
                    is LldbCommand.TargetModulesSearchPathsAdd,
                    LldbCommand.ProcessLaunch,
                    null -> Unit
                    // The original command text is kept, trimmed, rather than any parsed form.
                    LldbCommand.Opaque -> state.opaqueCommands += commandText.trim()
                }
            }

            // Every list is copied, so the returned settings share no mutable list with the replay
            // state.
            return LldbSettings(
                values = state.values.mapValues { it.value.toList() },
                platformName = state.platformName,
                sysroot = state.sysroot,
                symbolFiles = state.symbolFiles.toList(),
                opaqueCommands = state.opaqueCommands.toList(),
            )
        }

        /**
         * Mutable state exists only for the duration of one `parse` call.
         */
        private class ReplayState(
            val values: MutableMap<String, MutableList<String>>,
            var platformName: String? = null,
            var sysroot: String? = null,
            val symbolFiles: MutableList<String> = mutableListOf(),
            val opaqueCommands: MutableList<String> = mutableListOf(),
        )

        /** The replay seed: the defaults overlaid by the launch environment. */
        private fun initialValues(environment: Map<String, String>): MutableMap<String, MutableList<String>> {
            /**
             * Insertion order keeps the defaults ahead of the environment-seeded entry.
             */
            val values = LinkedHashMap<String, MutableList<String>>()
            /**
             * Each default list is copied, so `append` during one replay never mutates `DEFAULTS`
             * for later ones.
             */
            DEFAULTS.forEach { (name, value) -> values[name] = value.toMutableList() }
            // `DEBUGINFOD_URLS` seeds the server-url array only when it holds at least one non-blank URL.
            environment[DEBUGINFOD_URLS_ENV]
                ?.split(' ')
                ?.filter { it.isNotBlank() }
                ?.takeIf { it.isNotEmpty() }
                ?.let { values[DEBUGINFOD_URLS] = it.toMutableList() }
            return values
        }

        private fun applySetting(
            command: LldbCommand.Setting,
            values: MutableMap<String, MutableList<String>>,
        ) {
            val name = command.name
            // Operands are normalized before the verb runs, so `set` and `append` store unquoted
            // strings. `remove` compares its operands unchanged.
            val operands = normalizeSettingOperands(name, command.verb, command.operands)
            when (command.verb) {
                "set" -> values[name] = operands.toMutableList()
                "append" -> values.getOrPut(name) { mutableListOf() }.addAll(operands)
                "remove" -> values[name]?.let { remove(it, operands) }
                "clear" -> values[name] = mutableListOf()
                "insert-after", "replace", "insert-before" -> {
                    // A missing or non-numeric index drops the whole command before `getOrPut`, so
                    // the setting is not created.
                    val index = operands.firstOrNull()?.toIntOrNull() ?: return
                    // A valid index on an absent setting first creates it empty. `insert-after 0`
                    // then appends, while `replace 0` leaves it empty.
                    val current = values.getOrPut(name) { mutableListOf() }
                    insertAt(command.verb, current, index, operands.drop(1))
                }
                else -> Unit
            }
        }

        /**
         * Normalizes the operands of `target.run-args` and `target.env-vars`, whose entries may be quoted,
         * so they read back as plain strings. Operands of other settings are returned unchanged.
         */
        private fun normalizeSettingOperands(name: String, verb: String, operands: List<String>): List<String> =
            when (name) {
                // run-args: unquote each value operand.
                RUN_ARGS ->
                    when (verb) {
                        "append", "set" -> operands.map { unquoteOptionValueString(it) }
                        // insert-after/replace/insert-before keep the index operand (the target), not a value.
                        "insert-after", "replace", "insert-before" ->
                            if (operands.isEmpty()) {
                                emptyList()
                            } else {
                                // The index operand stays raw so `applySetting` can still parse it
                                // with `toIntOrNull`.
                                listOf(operands.first()) + operands.drop(1).map { unquoteOptionValueString(it) }
                            }
                        else -> operands
                    }
                // env-vars: each element is `KEY=VALUE`.
                ENV_VARS ->
                    when (verb) {
                        "append", "set", "replace" -> operands.map { normalizeEnvVarEntry(it) }
                        // Other verbs pass their operands through unchanged.
                        else -> operands
                    }
                else -> operands
            }

        /** Unquotes the key and value of one `KEY=VALUE` entry; an entry with no key before `=` stays as is. */
        private fun normalizeEnvVarEntry(entry: String): String {
            val eqIdx = entry.indexOf('=')
            // No `=` returns the entry unchanged; so does an empty key such as `=X`. This keeps
            // the numeric index operand of env-vars `replace` intact, since it contains no `=`.
            if (eqIdx <= 0) return entry
            val key = unquoteDictionaryKey(entry.substring(0, eqIdx))
            // Only the first `=` splits the entry, so `[A]="x=1"` becomes `A=x=1`.
            val value = unquoteOptionValueString(entry.substring(eqIdx + 1))
            return "$key=$value"
        }

        /**
         * Strips the `[`/`]` framing from a dictionary key and then one pair of matching quotes inside it,
         * e.g. `[A]` -> `A`, `['A']` -> `A`. A key without the framing is returned unchanged.
         */
        private fun unquoteDictionaryKey(key: String): String {
            // `[]` has length 2 and is returned unchanged with its brackets.
            if (key.length > 2 && key.startsWith('[') && key.endsWith(']')) {
                val inner = key.substring(1, key.length - 1)
                // A quoted key needs at least one character between the quotes. `['']` yields
                // `''`, while the value path turns `''` into an empty string.
                if (inner.length > 2 && (inner.first() == '"' || inner.first() == '\'') &&
                    inner.last() == inner.first()
                ) {
                    return inner.substring(1, inner.length - 1)
                }
                return inner
            }
            return key
        }

        /**
         * Trims [value] and removes one pair of matching surrounding quotes. At least two characters are
         * required, so a lone quote character is left as is.
         */
        private fun unquoteOptionValueString(value: String): String {
            val trimmed = value.trim()
            // Whitespace is trimmed before the quote check, and only one pair is removed: `  "'x'"
            // ` becomes `'x'`.
            if (trimmed.length >= 2 && (trimmed.first() == '"' || trimmed.first() == '\'') &&
                trimmed.last() == trimmed.first()
            ) {
                return trimmed.substring(1, trimmed.length - 1)
            }
            return trimmed
        }

        /** Removes by numeric index (descending, so earlier removals do not shift later ones) and by value. */
        private fun remove(current: MutableList<String>, operands: List<String>) {
            // Indices are removed highest first, so earlier removals don't shift later ones. With
            // `[a, b, c]` and operands `0 2`, index 2 goes, then 0, leaving `[b]`. Out-of-range
            // and negative indices are skipped, and numeric removals run before removal by value.
            val indices = operands.mapNotNull { it.toIntOrNull() }.distinct().sortedDescending()
            val names = operands.filter { it.toIntOrNull() == null }
            indices.forEach { idx -> if (idx in current.indices) current.removeAt(idx) }
            // `MutableList.remove` drops only the first equal element, so a duplicated value needs
            // one operand per copy.
            names.forEach { current.remove(it) }
        }

        /**
         * `replace` swaps element `index` for [incoming], `insert-before` inserts before element `index`,
         * and any other verb inserts after element `index` (appending at the end). An [index] outside
         * `0..size` is ignored, and so is `replace` at `index == size`.
         */
        private fun insertAt(
            verb: String,
            current: MutableList<String>,
            index: Int,
            incoming: List<String>,
        ) {
            // The allowed range includes `size`. On a list of 3, `insert-after 2` and
            // `insert-after 3` both append, because the target index is capped at 3 by
            // `coerceAtMost`.
            if (index !in 0..current.size) return
            when (verb) {
                "replace" -> if (index < current.size) {
                    // Removing then inserting at the same index lets one element be replaced by
                    // zero or several.
                    current.removeAt(index)
                    current.addAll(index, incoming)
                }
                "insert-before" -> current.addAll(index, incoming)
                else -> current.addAll((index + 1).coerceAtMost(current.size), incoming)
            }
        }
    }
}
