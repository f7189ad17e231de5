package com.android.altlang.dap.lldbkit

/**
 * Shell-style command line processing for lldb commands.
 *
 * Splits command lines into arguments following lldb's quoting and escaping rules, escapes and
 * quotes arguments, and resolves the command path of a command line (including aliases,
 * unambiguous prefixes and multi-word subcommands) to tell whether it takes raw input.
 */
object LldbCommandLine {

    /** Characters a backslash escapes outside quotes. */
    private const val ESCAPABLE_OUTSIDE_QUOTES = " \t\\'\"`"

    /** Characters a backslash escapes inside double quotes. */
    private const val ESCAPABLE_IN_DOUBLE_QUOTES = "\"\\"

    // region Tokenizer

    /**
     * Parses a lldb-style command line into its constituent arguments.
     */
    fun tokenize(command: String): List<String> {
        val args = ArrayList<String>()
        var index = 0
        index = skipWhitespace(command, index)
        while (index < command.length) {
            // Adjacent quoted and unquoted pieces join into one argument, so a"b c"d yields ab cd.
            val (value, end) = parseArgument(command, index)
            args.add(value)
            index = skipWhitespace(command, end)
        }
        // Empty or whitespace-only input yields an empty list.
        return args
    }

    // endregion

    // region Escaping helpers

    /** Escapes backslashes and double quotes for use inside double quotes (e.g. on a regular command). */
    fun escape(argument: String): String {
        // Backslashes must be doubled first; otherwise the backslash added before each quote would
        // be doubled too. For example a"b\ becomes a\"b\\.
        return argument.replace("\\", "\\\\").replace("\"", "\\\"")
    }

    /**
     * Escapes an argument like [escape] and additionally escapes backticks, for use in raw commands.
     */
    fun escapeForRawCommand(argument: String): String {
        // Backticks are escaped after escape so their added backslash is not doubled again: x`y
        // becomes x\`y.
        return escape(argument).replace("`", "\\`")
    }

    fun quote(argument: String): String {
        return "\"" + escape(argument) + "\""
    }

    fun quoteForRawCommand(argument: String): String {
        return "\"" + escapeForRawCommand(argument) + "\""
    }

    // endregion

    // region Command metadata

    /**
     * Whether [command] takes its arguments as raw input. Commands that cannot be resolved to a
     * known command are treated as raw; blank lines and comments are not.
     */
    fun isRawCommand(command: String): Boolean {
        // Blank lines and comments resolve to null and count as not raw.
        return resolveCommand(command)?.isRaw ?: false
    }

    internal fun resolveCommand(command: String): ResolvedCommand? {
        var index = skipInterpreterLeadingSpace(command, 0)
        // Blank lines and lines whose first non-space character is '#' resolve to null, which
        // isRawCommand reports as not raw.
        if (index >= command.length || command[index] == '#') return null

        // take the text after the leading whitespace
        var tail = command.substring(index)
        val (word, firstExt, firstTail) = extractCommandWord(tail)
        tail = firstTail
        var ext = firstExt

        // Reached when the first word is an empty quoted string such as "", which is treated as an
        // unknown raw command.
        if (word.isEmpty()) {
            return ResolvedCommand(path = null, isRaw = true, rawTail = tail)
        }

        val path = resolveTopLevelWord(word)
            ?: return ResolvedCommand(path = null, isRaw = true, rawTail = tail)

        // The path is copied because alias paths are values shared through BUILTIN_ALIASES and
        // must not grow when subcommands are appended.
        val mutablePath = path.toMutableList()

        // Descends only while the last word had no trailing non-command characters and the current
        // path has subcommands, so "settings/x set" stops at ["settings"].
        while (ext.isEmpty() && tail.isNotEmpty()) {
            val subcommands = MULTIWORD_SUBCOMMANDS[mutablePath] ?: break
            val (nextWord, nextExt, nextTail) = extractCommandWord(tail)

            if (nextWord.isEmpty()) {
                break
            }

            // beyond this point, this must be a subcommand
            val next = resolveSubcommandWord(nextWord, subcommands)
            if (next != null) mutablePath.add(next)
            else break

            // The tail advances only after a word matched, so an unmatched or ambiguous word stays
            // at the front of rawTail.
            tail = nextTail
            ext = nextExt
        }

        // Rawness is looked up on the full resolved path, e.g. "settings set a b" gives
        // ["settings", "set"] (raw) while "settings show" is not raw.
        val isRaw = RAW_COMMAND_PATHS.contains(mutablePath)
        return ResolvedCommand(path = mutablePath, isRaw = isRaw, rawTail = tail)
    }

    /**
     * Replaces every escaped backtick (`` \` ``) in [command] with a plain backtick.
     *
     * @param command the command text to process
     * @return the command text with escaped backticks unescaped
     */
    fun preprocessRawCommand(command: String): String {
        // With nothing to unescape, the same string is returned without copying.
        if (!command.contains("\\`")) return command

        val result = StringBuilder(command.length)
        var i = 0
        while (i < command.length) {
            // A single left-to-right pass: "\\`" (backslash, backslash, backtick) becomes "\`",
            // because only the backslash directly before the backtick is dropped.
            if (command[i] == '\\' && i + 1 < command.length && command[i + 1] == '`') {
                result.append('`')
                i += 2
            } else {
                result.append(command[i])
                i += 1
            }
        }
        return result.toString()
    }

    /**
     * Result of resolving the command words in a command line.
     *
     * @param path the matched command path, or null if no known command was matched
     * @param isRaw whether the command takes its arguments as raw input
     * @param rawTail the remainder of the command line after the matched command words
     */
    data class ResolvedCommand(
        val path: List<String>?,
        val isRaw: Boolean,
        val rawTail: String
    )

    private fun resolveTopLevelWord(word: String): List<String>? {
        if (BUILTIN_COMMANDS.contains(word)) return listOf(word)
        val alias = BUILTIN_ALIASES[word]
        if (alias != null) return alias

        val commandPrefixMatches = BUILTIN_COMMANDS.filter { it.startsWith(word) }
        val aliasPrefixMatches = BUILTIN_ALIASES.keys.filter { it.startsWith(word) }
        val count = commandPrefixMatches.size + aliasPrefixMatches.size

        /**
         * A unique prefix across commands and aliases resolves, e.g. "br" gives ["breakpoint"] and
         * "con" gives ["process", "continue"]; other ambiguous prefixes give null.
         */
        return when {
            count == 1 -> {
                if (commandPrefixMatches.size == 1) listOf(commandPrefixMatches.single())
                else BUILTIN_ALIASES.getValue(aliasPrefixMatches.single())
            }
            // When a prefix matches several names but exactly one alias, the alias wins, so "ex"
            // matches "expression" and "exit" yet resolves to ["quit"].
            count > 1 && aliasPrefixMatches.size == 1 -> BUILTIN_ALIASES.getValue(aliasPrefixMatches.single())
            else -> null
        }
    }

    private fun resolveSubcommandWord(word: String, candidates: Set<String>): String? {
        if (candidates.contains(word)) return word
        // Exact names win over prefixes; an ambiguous prefix gives null, e.g. "s" under
        // ["settings"] matches "set" and "show", while "se" gives "set".
        return candidates.filter { it.startsWith(word) }.singleOrNull()
    }

    private data class ExtractedWord(val word: String, val suffix: String, val remaining: String)

    private fun extractCommandWord(input: String): ExtractedWord {
        val start = skipCommandWhitespace(input, 0)
        if (start >= input.length) return ExtractedWord("", "", "")

        // extract the first word
        val first: String
        val end: Int
        when (val c = input[start]) {
            '\'', '"' -> {
                val close = input.indexOf(c, start + 1)
                if (close < 0) {
                    // An unterminated quote keeps the opening quote in the word, which then
                    // matches no command and resolves as raw.
                    first = input.substring(start)
                    end = input.length
                } else {
                    first = input.substring(start + 1, close)
                    end = skipCommandWhitespace(input, close + 1)
                }
            }
            else -> {
                var i = start
                while (i < input.length && !isCommandWhitespace(input[i])) i++
                first = input.substring(start, i)
                end = skipCommandWhitespace(input, i)
            }
        }

        // split off everything from the first character not allowed in a command word
        var word = first
        var ext = ""
        /**
         * Words starting with '-' or '_' are never split. An invalid character at index 0 also
         * leaves the word whole, so "!x" stays "!x".
         */
        if (word.isNotEmpty() && word[0] != '-' && word[0] != '_') {
            val firstInvalid = word.indexOfFirst { !isValidCommandChar(it) }
            if (firstInvalid > 0) {
                // For "p/x y" this gives word "p", ext "/x" and remaining "y".
                ext = word.substring(firstInvalid)
                word = word.substring(0, firstInvalid)
            }
        }
        /**
         * The remainder starts after the whitespace that follows the word.
         */
        return ExtractedWord(word, ext, input.substring(end))
    }

    // endregion

    // region Parser internals

    /**
     * Parses a single argument starting at [start] (which must not be whitespace).
     * Returns the resolved value and the index where parsing stopped.
     */
    private fun parseArgument(command: String, start: Int): Pair<String, Int> {
        val sb = StringBuilder()
        var i = start

        while (i < command.length) {
            val c = command[i]
            when (c) {
                '\\' -> {
                    // Outside quotes: a backslash escapes only the characters in ESCAPABLE_OUTSIDE_QUOTES
                    i++
                    if (i >= command.length) {
                        // A lone trailing backslash is kept as a literal backslash.
                        sb.append('\\')
                        break
                    }
                    // A backslash before any other character is kept literally, so a\xb stays a\xb
                    // while a\ b gives "a b".
                    if (command[i] !in ESCAPABLE_OUTSIDE_QUOTES) {
                        sb.append('\\')
                    }
                    sb.append(command[i])
                    i++
                }
                ' ', '\t', '\r', '\n' -> break
                '"' -> {
                    // parseDoubleQuotes returns the index after the closing quote, or the command
                    // length when the quote is unterminated, which ends this loop.
                    i = parseDoubleQuotes(command, i + 1, sb)
                }
                '\'', '`' -> {
                    // single quotes and backticks: take the contents verbatim up to the closing character
                    val close = command.indexOf(c, i + 1)
                    val end = if (close < 0) command.length else close
                    sb.append(command, i + 1, end)
                    i = if (close < 0) end else end + 1
                }
                else -> {
                    sb.append(c)
                    i++
                }
            }
        }

        return Pair(sb.toString(), i)
    }

    /**
     * Parses a double-quoted section (backslash escapes ", \ only).
     * Appends the content to [sb]. Returns the index after the closing `"`.
     */
    private fun parseDoubleQuotes(command: String, start: Int, sb: StringBuilder): Int {
        var i = start
        while (i < command.length) {
            val c = command[i]
            when (c) {
                '"' -> return i + 1
                '\\' -> {
                    i++
                    if (i >= command.length) {
                        // A backslash at the end of an unterminated double quote is kept
                        // literally.
                        sb.append('\\')
                        return i
                    }
                    // Inside double quotes only " and \ lose their backslash, so "\n" keeps both
                    // characters.
                    if (command[i] !in ESCAPABLE_IN_DOUBLE_QUOTES) {
                        sb.append('\\')
                    }
                    sb.append(command[i])
                    i++
                }
                else -> {
                    sb.append(c)
                    i++
                }
            }
        }
        // Unterminated double quote: consume to end
        return i
    }

    /**
     * Skips whitespace characters (space, `\t`, `\r`, `\n`), used between arguments during tokenization.
     */
    private fun skipWhitespace(command: String, start: Int): Int {
        var i = start
        while (i < command.length && isLldbWhitespace(command[i])) i++
        return i
    }

    private fun isLldbWhitespace(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\r' || c == '\n'

    // endregion

    // region Resolver internals

    /**
     * Skips the leading whitespace ([isInterpreterSpace]) before the command keyword.
     */
    private fun skipInterpreterLeadingSpace(s: String, start: Int): Int {
        var i = start
        // This set also skips vertical tab and form feed, while isCommandWhitespace skips vertical
        // tab but not form feed, and the tokenizer skips neither.
        while (i < s.length && isInterpreterSpace(s[i])) i++
        return i
    }

    /** Whitespace skipped by [skipInterpreterLeadingSpace]. */
    private fun isInterpreterSpace(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u000B' || c == '\u000C'

    /** Whitespace separating command words in [extractCommandWord]. */
    private fun isCommandWhitespace(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\u000B' || c == '\r' || c == '\n'

    private fun skipCommandWhitespace(s: String, start: Int): Int {
        var i = start
        while (i < s.length && isCommandWhitespace(s[i])) i++
        return i
    }

    private fun isValidCommandChar(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_'

    // endregion

}

/**
 * Built-in top-level command names.
 */
private val BUILTIN_COMMANDS: Set<String> = setOf(
    "_regexp-attach", "_regexp-break", "_regexp-break-add", "_regexp-bt",
    "_regexp-display", "_regexp-down", "_regexp-env", "_regexp-jump",
    "_regexp-list", "_regexp-step", "_regexp-tbreak", "_regexp-undisplay",
    "_regexp-up", "apropos", "breakpoint", "command", "diagnostics",
    "disassemble", "dwim-print", "expression", "frame", "gdb-remote",
    "gui", "help", "kdp-remote", "language", "log", "memory", "platform",
    "plugin", "process", "protocol-server", "quit", "register", "scripting",
    "session", "settings", "source", "statistics", "target", "thread",
    "trace", "type", "version", "watchpoint",
)

/**
 * Built-in top-level aliases, mapped to the command path they stand for.
 */
private val BUILTIN_ALIASES: Map<String, List<String>> = mapOf(
    "add-dsym" to listOf("target", "symbols", "add"),
    "attach" to listOf("_regexp-attach"),
    "b" to listOf("_regexp-break"),
    "bt" to listOf("_regexp-bt"),
    "c" to listOf("process", "continue"),
    "call" to listOf("expression"),
    "continue" to listOf("process", "continue"),
    "detach" to listOf("process", "detach"),
    "di" to listOf("disassemble"),
    "dis" to listOf("disassemble"),
    "display" to listOf("_regexp-display"),
    "down" to listOf("_regexp-down"),
    "e" to listOf("expression"),
    "env" to listOf("_regexp-env"),
    "exit" to listOf("quit"),
    "f" to listOf("frame", "select"),
    "file" to listOf("target", "create"),
    "finish" to listOf("thread", "step-out"),
    "h" to listOf("help"),
    "history" to listOf("session", "history"),
    "image" to listOf("target", "modules"),
    "j" to listOf("_regexp-jump"),
    "jump" to listOf("_regexp-jump"),
    "kill" to listOf("process", "kill"),
    "l" to listOf("_regexp-list"),
    "list" to listOf("_regexp-list"),
    "n" to listOf("thread", "step-over"),
    "next" to listOf("thread", "step-over"),
    "nexti" to listOf("thread", "step-inst-over"),
    "ni" to listOf("thread", "step-inst-over"),
    "p" to listOf("dwim-print"),
    "parray" to listOf("expression"),
    "po" to listOf("dwim-print"),
    "poarray" to listOf("expression"),
    "print" to listOf("dwim-print"),
    "q" to listOf("quit"),
    "r" to listOf("process", "launch"),
    "rbreak" to listOf("breakpoint", "set"),
    "re" to listOf("register"),
    "run" to listOf("process", "launch"),
    "s" to listOf("_regexp-step"),
    "script" to listOf("scripting", "run"),
    "shell" to listOf("platform", "shell"),
    "si" to listOf("thread", "step-inst"),
    "sif" to listOf("_regexp-step"),
    "step" to listOf("_regexp-step"),
    "stepi" to listOf("thread", "step-inst"),
    "sys_bt" to listOf("thread", "backtrace"),
    "t" to listOf("thread", "select"),
    "tbreak" to listOf("_regexp-tbreak"),
    "undisplay" to listOf("_regexp-undisplay"),
    "up" to listOf("_regexp-up"),
    "v" to listOf("frame", "variable"),
    "var" to listOf("frame", "variable"),
    "vo" to listOf("frame", "variable"),
    "x" to listOf("memory", "read"),
)

/**
 * Multi-word command tree: each key is a command path; values are the subcommands that may follow it.
 */
private val MULTIWORD_SUBCOMMANDS: Map<List<String>, Set<String>> = mapOf(
    listOf("breakpoint") to setOf("add", "clear", "command", "delete", "disable", "enable", "list", "modify", "name", "read", "set", "write"),
    listOf("breakpoint", "add") to setOf("address", "exception", "file", "name", "pattern", "scripted"),
    listOf("command") to setOf("alias", "container", "delete", "regex", "script", "source", "unalias"),
    listOf("command", "script") to setOf("add", "clear", "delete", "import", "list"),
    listOf("platform") to setOf("connect", "disconnect", "file", "file-exists", "get-file", "get-permissions", "get-size", "list", "mkdir", "process", "put-file", "select", "settings", "shell", "status", "target-install"),
    listOf("process") to setOf("attach", "connect", "continue", "detach", "handle", "interrupt", "kill", "launch", "load", "plugin", "save-core", "signal", "status", "trace", "unload"),
    listOf("process", "plugin") to setOf("packet"),
    listOf("process", "plugin", "packet") to setOf("history", "monitor", "send", "speed-test", "xfer-size"),
    listOf("scripting") to setOf("extension", "run"),
    listOf("settings") to setOf("append", "clear", "insert-after", "insert-before", "list", "read", "remove", "replace", "set", "show", "write"),
    listOf("target") to setOf("create", "delete", "dump", "frame-provider", "list", "modules", "select", "show-launch-environment", "stop-hook", "symbols", "variable"),
    listOf("target", "modules") to setOf("add", "dump", "list", "load", "lookup", "search-paths", "show-unwind"),
    listOf("target", "modules", "search-paths") to setOf("add", "clear", "insert", "list", "query"),
    listOf("target", "symbols") to setOf("add"),
    listOf("thread") to setOf("backtrace", "continue", "exception", "info", "jump", "list", "plan", "return", "select", "siginfo", "step-in", "step-inst", "step-inst-over", "step-out", "step-over", "step-scripted", "trace", "until"),
    listOf("type") to setOf("category", "filter", "format", "lookup", "summary", "synthetic"),
    listOf("type", "format") to setOf("add", "clear", "delete", "info", "list"),
    listOf("type", "summary") to setOf("add", "clear", "delete", "info", "list"),
    listOf("type", "synthetic") to setOf("add", "clear", "delete", "info", "list"),
    listOf("watchpoint") to setOf("command", "delete", "disable", "enable", "ignore", "list", "modify", "set"),
    listOf("watchpoint", "set") to setOf("expression", "variable"),
)

/**
 * Command paths that take their arguments as raw input.
 */
private val RAW_COMMAND_PATHS: Set<List<String>> = setOf(
    listOf("_regexp-attach"),
    listOf("_regexp-break"),
    listOf("_regexp-break-add"),
    listOf("_regexp-bt"),
    listOf("_regexp-display"),
    listOf("_regexp-down"),
    listOf("_regexp-env"),
    listOf("_regexp-jump"),
    listOf("_regexp-list"),
    listOf("_regexp-step"),
    listOf("_regexp-tbreak"),
    listOf("_regexp-undisplay"),
    listOf("_regexp-up"),
    listOf("gdb-remote"),
    listOf("kdp-remote"),
    listOf("dwim-print"),
    listOf("expression"),
    listOf("breakpoint", "add", "pattern"),
    listOf("command", "alias"),
    listOf("platform", "shell"),
    listOf("process", "plugin", "packet", "monitor"),
    listOf("scripting", "run"),
    listOf("settings", "append"),
    listOf("settings", "insert-after"),
    listOf("settings", "insert-before"),
    listOf("settings", "remove"),
    listOf("settings", "replace"),
    listOf("settings", "set"),
    listOf("thread", "return"),
    listOf("type", "lookup"),
    listOf("type", "format", "info"),
    listOf("type", "summary", "info"),
    listOf("type", "synthetic", "info"),
    listOf("watchpoint", "set", "expression"),
)
