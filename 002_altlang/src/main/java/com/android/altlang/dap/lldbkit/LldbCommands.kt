package com.android.altlang.dap.lldbkit

import java.nio.file.Path

/**
 * Structural recognition and construction of LLDB command strings.
 *
 * Commands are *classified* -- which setting a command mutates and how -- and *emitted*
 * consistently from this one object.
 *
 * Every command is classified from its parsed shape: the settings a command sets are discovered
 * from the command itself.
 */
object LldbCommands {
    /**
     * Settings verbs that mutate the setting named next in the command. Non-mutating inspection
     * verbs such as `list`, `show`, `show-global`, `value`, `describe`, and `help` are not included.
     */
    private val MUTATING_SETTINGS_VERBS: Set<String> =
        setOf(
            "set",
            "append",
            "clear",
            "remove",
            "replace",
            "insert-before",
            "insert-after",
        )

    /** Options accepted before the value-bearing `settings set` arguments. */
    private val SETTINGS_SET_FLAGS: Set<String> =
        setOf("-g", "--global", "-f", "--force", "-e", "--exists")

    /** Separates options from positional arguments. */
    private const val END_OF_OPTIONS: String = "--"

    /**
     * Value-bearing `platform select` options other than `--sysroot`/`-S`. [parsePlatformSelect]
     * skips their value and marks the command as having extra options.
     */
    private val PLATFORM_SELECT_EXTRA_VALUE_OPTIONS: Set<String> =
        setOf("-b", "--build", "-v", "--version", "--rsync-opts", "--rsync-prefix", "--ssh-opts", "--local-cache-dir")

    /** Value-bearing `target symbols add` options. Unknown options are not value-bearing. */
    private val SYMBOLS_ADD_VALUE_OPTIONS: Set<String> = setOf("-s", "--shlib", "-u", "--uuid")

    /**
     * Commands whose remaining argument text is opaque (a filesystem path to a command file or
     * Python script, or inline script source), so their rest is never tokenized.
     */
    private val OPAQUE_PATHS: Set<List<String>> =
        setOf(
            listOf("command", "source"),
            listOf("command", "script", "import"),
            listOf("scripting", "run"),
        )

    /** `platform select` command path. */
    private val PLATFORM_SELECT_PATH: List<String> = listOf("platform", "select")

    /** `platform connect` command path. */
    private val PLATFORM_CONNECT_PATH: List<String> = listOf("platform", "connect")

    /** `target create` command path. */
    private val TARGET_CREATE_PATH: List<String> = listOf("target", "create")

    /** `target modules search-paths add` command path. */
    private val SEARCH_PATHS_ADD_PATH: List<String> = listOf("target", "modules", "search-paths", "add")

    /** `target symbols add` command path. */
    private val SYMBOLS_ADD_PATH: List<String> = listOf("target", "symbols", "add")

    /** `process launch` command path. */
    private val PROCESS_LAUNCH_PATH: List<String> = listOf("process", "launch")

    /**
     * Sets `target.debug-file-search-paths` to [directories].
     * Returns null when [directories] is empty.
     */
    @JvmName("debugFileSearchPathStrings")
    fun debugFileSearchPaths(directories: List<String>): String? {
        if (directories.isEmpty()) {
            return null
        }
        val values = directories.joinToString(" ") { quoteRawTokenIfNeeded(it) }
        return "settings set target.debug-file-search-paths $values"
    }

    /** Debug-file-search-paths command for local [Path] values. See the [String] overload. */
    fun debugFileSearchPaths(directories: List<Path>): String? {
        return debugFileSearchPaths(directories.map { it.toString() })
    }

    /**
     * Sets the global `target.debug-file-search-paths` value. Null when there are no directories.
     */
    fun globalDebugFileSearchPaths(directories: List<Path>): String? {
        return globalPathListSetting("target.debug-file-search-paths", directories)
    }

    /**
     * Sets the global `target.exec-search-paths` value. Null when there are no directories.
     */
    fun globalExecSearchPaths(directories: List<Path>): String? {
        return globalPathListSetting("target.exec-search-paths", directories)
    }

    /**
     * Appends [directories] to the `target.exec-search-paths` value. A null result means there is
     * nothing to append.
     */
    fun appendExecSearchPaths(directories: List<Path>): String? {
        // `distinct` keeps the first occurrence of each directory in its original order.
        val distinctDirs = directories.distinct()
        if (distinctDirs.isEmpty()) return null
        val values =
            distinctDirs.joinToString(" ") { dir ->
                LldbCommandLine.quoteForRawCommand(dir.toString())
            }
        return "settings append target.exec-search-paths $values"
    }

    /**
     * Sets `target.env-vars` to the supplied environment variables, one quoted `KEY=VALUE`
     * argument per entry. Null when the map is empty, so the command is omitted.
     */
    fun targetEnvVars(environmentVariables: Map<String, String>): String? {
        if (environmentVariables.isEmpty()) return null
        val values =
            environmentVariables.entries.joinToString(" ") { (key, value) ->
                require(key.isNotEmpty() && '=' !in key) {
                    "Environment variable key must be non-empty and must not contain '=': '$key'"
                }
                // Each variable is its own `KEY=VALUE` argument; the value is quoted as an option
                // string and then for the command line, so whitespace or quotes in it cannot
                // split it into extra arguments.
                "${quoteEnvVarKeyForRawCommand(key)}=${quoteOptionValueStringForRawCommand(value)}"
            }
        // `--` ends option parsing, so the setting name and values are never read as `settings
        // set` flags.
        return "settings set -- target.env-vars $values"
    }

    /**
     * Sets `target.run-args` to the supplied argv strings, each argument quoted as one token.
     * Null when the list is empty, so the command is omitted.
     */
    fun targetRunArgs(arguments: List<String>): String? {
        if (arguments.isEmpty()) return null
        val values =
            arguments.joinToString(" ") { argument ->
                // Arguments are independent setting values, not a shell-quoted command line.
                quoteOptionValueStringForRawCommand(argument)
            }
        // `--` ends option parsing, so an argument such as `-v` is stored as a run argument, not
        // taken as a flag.
        return "settings set -- target.run-args $values"
    }

    /**
     * Sets the global `target.source-map` to the supplied [mappings] (a remote/staged prefix -> a
     * local prefix), with repeated pairs removed. Null when there are no mappings, so the command
     * is omitted.
     */
    fun globalSourceMap(mappings: List<Pair<String, String>>): String? {
        // Pairs are compared on both prefixes; the same source prefix mapped to two different
        // locations is kept twice.
        val distinctMappings = mappings.distinct()
        if (distinctMappings.isEmpty()) return null
        val values =
            distinctMappings.joinToString(" ") { (from, to) ->
                "${LldbCommandLine.quoteForRawCommand(from)} ${LldbCommandLine.quoteForRawCommand(to)}"
            }
        return "settings set -g target.source-map $values"
    }

    /**
     * Sets `target.object-map` to the supplied [mappings] (a remote/staged prefix -> a local
     * path). The command is omitted when [mappings] is empty after removing repeats.
     */
    fun objectMap(mappings: List<Pair<String, Path>>): String? {
        val distinctMappings = mappings.distinct()
        if (distinctMappings.isEmpty()) return null
        val values =
            distinctMappings.joinToString(" ") { (from, to) ->
                "${LldbCommandLine.quoteForRawCommand(from)} ${LldbCommandLine.quoteForRawCommand(to.toString())}"
            }
        return "settings set target.object-map $values"
    }

    /**
     * Maps search paths in the same remote/staged prefix -> local prefix direction as [objectMap]
     * and [globalSourceMap]. LLDB's `target modules search-paths add` takes the *original* path
     * as the first operand, so the commands emitted here add `stagedPrefix localPrefix` pairs.
     */
    fun moduleSearchPaths(mappings: List<Pair<String, Path>>): List<String> {
        // Unlike the single-command builders, this returns an empty list rather than null when
        // there are no mappings, one command per distinct pair.
        return mappings.distinct()
            .map { (from, to) ->
                "target modules search-paths add ${LldbCommandLine.quote(from)} ${LldbCommandLine.quote(to.toString())}"
            }
    }

    /** Clears [setting]. The argument is interpolated as given. */
    fun clear(setting: String): String = "settings clear $setting"

    /**
     * Recognition for a command line, or `null` when the line is not a recognized settings or
     * target-management command. The forms recognized are:
     * - `command source <file>`, `command script import <file>`, `scripting run ...`
     * - `settings set|append|clear|remove|replace|insert-before|insert-after <setting> ...`
     * - `platform select <platform>`, `platform connect <URL>`
     * - `target create ...`, `target modules search-paths add <orig> <repl>...`,
     *   `target symbols add <file>...`
     * - `process launch`
     *
     * Raw commands are classified on a [LldbCommandLine.preprocessRawCommand]-normalized copy of
     * their argument text.
     */
    fun recognize(command: String): LldbCommand? {
        val resolved = LldbCommandLine.resolveCommand(command) ?: return null
        val path = resolved.path ?: return null
        val rawTail = resolved.rawTail
        // Only raw commands have their argument text normalized before tokenizing, so quoting is
        // read the same way whether the command arrived raw or parsed.
        val tail = if (resolved.isRaw) LldbCommandLine.preprocessRawCommand(rawTail) else rawTail
        return when {
            // Opaque paths are matched first so a script path or inline source is never tokenized
            // or classified as anything else.
            path in OPAQUE_PATHS -> LldbCommand.Opaque
            path.size == 2 && path[0] == "settings" && path[1] in MUTATING_SETTINGS_VERBS -> {
                val afterFlags = stripSettingsFlags(LldbCommandLine.tokenize(tail))
                // Null when only flags follow the verb, e.g. `settings set -g` has no setting name
                // to report.
                afterFlags.firstOrNull()?.let { LldbCommand.Setting(path[1], it, afterFlags.drop(1)) }
            }
            path == PLATFORM_SELECT_PATH -> parsePlatformSelect(LldbCommandLine.tokenize(tail))
            path == PLATFORM_CONNECT_PATH -> LldbCommand.PlatformConnect
            path == TARGET_CREATE_PATH -> LldbCommand.TargetCreate
            path == SEARCH_PATHS_ADD_PATH -> {
                val tokens = LldbCommandLine.tokenize(tail)
                LldbCommand.TargetModulesSearchPathsAdd(
                    tokens.chunked(2).mapNotNull { pair ->
                        if (pair.size == 2) pair[0] to pair[1] else null
                    },
                )
            }
            path == SYMBOLS_ADD_PATH -> LldbCommand.SymbolsAdd(positionalSymbolsAddFiles(LldbCommandLine.tokenize(tail)))
            path == PROCESS_LAUNCH_PATH -> LldbCommand.ProcessLaunch
            else -> null
        }
    }

    /** Drops leading `settings set` option flags, then a standalone `--` option terminator. */
    private fun stripSettingsFlags(arguments: List<String>): List<String> {
        // Only leading flags are removed, and at most one `--` after them; a later `-g` stays part
        // of the value.
        val afterFlags = arguments.dropWhile { it in SETTINGS_SET_FLAGS }
        return if (afterFlags.firstOrNull() == END_OF_OPTIONS) afterFlags.drop(1) else afterFlags
    }

    /**
     * Parses `platform select`'s argument tail. A `--sysroot` value is extracted, `--` makes the
     * first later operand the platform name, and every other `-`-prefixed argument, or a second
     * operand, marks the command as having extra options. Nothing is rejected.
     */
    private fun parsePlatformSelect(
        arguments: List<String>,
    ): LldbCommand.PlatformSelect {
        var platformName: String? = null
        var sysroot: String? = null
        var hasExtraOptions = false
        var afterEndOfOptions = false
        var index = 0
        while (index < arguments.size) {
            val token = arguments[index]
            when {
                afterEndOfOptions -> {
                    // After `--` the first operand is the platform name even if it starts with
                    // `-`; any further operand marks extra options.
                    if (platformName == null) platformName = token else hasExtraOptions = true
                }
                token == END_OF_OPTIONS -> afterEndOfOptions = true
                // The `--sysroot=<value>` form keeps everything after the first `=`, so
                // `--sysroot=a=b` gives `a=b`.
                token.startsWith("--sysroot=") -> sysroot = token.substringAfter('=')
                token == "-S" || token == "--sysroot" -> {
                    val value = arguments.getOrNull(index + 1)
                    // A trailing `-S` with no value is recorded as an extra option rather than an
                    // empty sysroot.
                    if (value != null) sysroot = value else hasExtraOptions = true
                    // Skips the consumed value; the shared increment below then moves past the
                    // option itself.
                    index++
                }
                token in PLATFORM_SELECT_EXTRA_VALUE_OPTIONS -> {
                    hasExtraOptions = true
                    // The option's value is skipped so it is not mistaken for the platform name.
                    index++
                }
                token.startsWith("-") -> hasExtraOptions = true
                // The first bare operand is the platform name; a second one marks extra options.
                platformName == null -> platformName = token
                else -> hasExtraOptions = true
            }
            // Every branch advances by one here; value-bearing options have already advanced once
            // more.
            index++
        }
        return LldbCommand.PlatformSelect(platformName, sysroot, hasExtraOptions)
    }

    /** Positional file arguments of `target symbols add`. */
    private fun positionalSymbolsAddFiles(arguments: List<String>): List<String> {
        val files = mutableListOf<String>()
        var afterEndOfOptions = false
        var index = 0
        while (index < arguments.size) {
            val token = arguments[index]
            when {
                afterEndOfOptions -> files.add(token)
                token == END_OF_OPTIONS -> afterEndOfOptions = true
                // Skips the option's value so a shared-library path or UUID is not reported as a
                // symbol file.
                token in SYMBOLS_ADD_VALUE_OPTIONS -> index++
                token.startsWith("-") -> Unit
                else -> files.add(token)
            }
            index++
        }
        return files
    }

    /** Renders a global path-list setting with command-line quoting consistent across LLDB commands. */
    private fun globalPathListSetting(
        setting: String,
        directories: List<Path>,
    ): String? {
        val distinctDirs = directories.distinct()
        if (distinctDirs.isEmpty()) return null
        val values =
            distinctDirs.joinToString(" ") { dir ->
                LldbCommandLine.quoteForRawCommand(dir.toString())
            }
        return "settings set -g $setting $values"
    }

    /**
     * Keys that start with `[` are wrapped in a quoted subscript (double quotes, or single quotes
     * when the key contains a double quote) so LLDB's settings grammar reads them as one key.
     */
    private fun quoteEnvVarKeyForRawCommand(key: String): String {
        // For example the key `[x` becomes `["[x"]` before raw-command quoting; a key containing
        // both quote kinds cannot be wrapped and is rejected.
        if (key.startsWith('[')) {
            val bracketed =
                when {
                    '"' !in key -> "[\"$key\"]"
                    '\'' !in key -> "['$key']"
                    else -> throw IllegalArgumentException(
                        "Environment variable key starting with '[' cannot contain both '\"' and '\\'': '$key'",
                    )
                }
            return LldbCommandLine.quoteForRawCommand(bracketed)
        }
        return quoteRawTokenIfNeeded(key)
    }

    /**
     * Emits [value] as one LLDB option-string value. An option string that begins or ends with
     * whitespace or a quote is wrapped in one set of double quotes so it is kept as given. The
     * result is then raw-command quoted so it remains one setting value.
     */
    private fun quoteOptionValueStringForRawCommand(value: String): String {
        // An empty value is never wrapped; ` a` becomes `" a"` so its leading space survives
        // option-string trimming.
        val needsOptionStringQuotes =
            value.isNotEmpty() && (
                isOptionStringTrimOrQuote(value.first()) ||
                    isOptionStringTrimOrQuote(value.last())
                )
        val optionStringLiteral = if (needsOptionStringQuotes) "\"$value\"" else value
        return LldbCommandLine.quoteForRawCommand(optionStringLiteral)
    }

    /** Whitespace and quote characters that option-string parsing would trim or consume. */
    private fun isOptionStringTrimOrQuote(char: Char): Boolean = char.isWhitespace() || char == '"' || char == '\''

    /** Quotes [token] only when it is empty or contains whitespace, a backslash, or a quote. */
    private fun quoteRawTokenIfNeeded(token: String): String {
        // An empty token is quoted so it still occupies an argument position; plain paths are
        // emitted unquoted.
        val needsQuotes =
            token.isEmpty() ||
                token.any { it.isWhitespace() || it in "\\\"'`" }
        return if (needsQuotes) LldbCommandLine.quoteForRawCommand(token) else token
    }
}
