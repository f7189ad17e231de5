/*
 * Tracks which optional file type warnings the user has silenced, keyed by extension point name.
 * Permanent choices go through the platform's persistent state into an XML file. Session choices
 * stay in memory only. Callers record a choice with one of the dontShow methods and check
 * shouldShowWarning before warning.
 */
package com.android.altlang.languages.optionalfiletype

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import java.util.concurrent.ConcurrentHashMap

/**
 * A service for managing claims by optional file types.
 * This allows for opting out of warnings for specific optional file types.
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "OptionalLanguageClaims", storages = [Storage("optionalLanguageClaims.xml")])
class OptionalFileTypeClaims : PersistentStateComponent<OptionalFileTypeClaims.State> {
    data class State(
        var dontShow: List<String> = emptyList(),
    )

    /**
     * Concurrent key sets allow adds and lookups from any thread.
     */
    private val dontShowPermanently = ConcurrentHashMap.newKeySet<String>()

    private val dontShowThisSession = ConcurrentHashMap.newKeySet<String>()

    /**
     * Only permanent entries are saved, as a list snapshot of the set.
     */
    override fun getState(): State = State(dontShowPermanently.toList())

    override fun loadState(state: State) {
        /**
         * Clearing first makes loading replace earlier entries rather than merge with them.
         */
        dontShowPermanently.clear()
        dontShowPermanently.addAll(state.dontShow)
    }

    fun dontShowAgainThisSession(epName: String) {
        dontShowThisSession.add(epName)
    }

    fun dontShowAgainPermanently(epName: String) {
        dontShowPermanently.add(epName)
    }

    /**
     * A name in either set suppresses the warning, and adding it twice changes nothing.
     */
    fun shouldShowWarning(epName: String): Boolean =
        epName !in dontShowPermanently && epName !in dontShowThisSession
}
