package com.android.altlang.dap.runkit.cards

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Host-side (IntelliJ application extension point) provider that turns a
 * [DapCardContext] into a [DapCardSet].
 *
 * Plugins register card sources via the
 * `com.android.altlang.dap.cardProvider` EP.  All registered providers are
 * consulted and their sets merged in registration order; the first non-null
 * group title wins.
 */
internal interface DapCardProvider {
  /** Contribute a card set for [context], or `null` to skip this provider. */
  fun cardSet(context: DapCardContext): DapCardSet?

  companion object {
    val EP_NAME = ExtensionPointName.create<DapCardProvider>(
      "com.android.altlang.dap.cardProvider",
    )

    /**
     * The card set merged from every registered [DapCardProvider], in
     * registration order.
     *
     * Phases are deduplicated by key, tokens by name and scopes by id; the
     * first occurrence wins. Cards are limited to the context's request kind,
     * and the first non-null [DapCardSet.groupTitle] wins.
     */
    fun merged(context: DapCardContext): DapCardSet {
      // Providers returning null contribute nothing, not even a group title.
      val sets = buildList {
        for (provider in registeredProviders()) {
          provider.cardSet(context)?.let { add(it) }
        }
      }
      // With no contributions the shared EMPTY set is returned instead of a newly built one.
      if (sets.isEmpty()) return DapCardSet.EMPTY

      // The linked map keeps first-seen order, so a later phase with the same key neither replaces
      // nor moves the earlier one.
      val orderedPhases = linkedMapOf<Any, DapCommandPhase>()
      sets.flatMap { it.phases }.forEach { phase ->
        orderedPhases.putIfAbsent(phase.key, phase)
      }

      // Cards are not deduplicated by id. A card whose requestKinds lacks the context's kind is
      // dropped, so a card with an empty set never appears.
      val orderedCards = sets.flatMap { it.cards }.filter { context.requestKind in it.requestKinds }
      // Editors pass through unfiltered and undeduplicated, concatenated in provider order.
      val editorContributions = sets.flatMap { it.editors }

      val seenTokenNames = HashSet<Any>()
      val orderedTokens = sets.flatMap { it.tokens }.mapNotNull { token ->
        if (seenTokenNames.add(token.name)) token else null
      }

      // Dedupe scopes by id; the first contributor wins.
      val seenScopeIds = HashSet<Any>()
      val orderedScopes = sets.flatMap { it.scopes }.mapNotNull { scope ->
        if (seenScopeIds.add(scope.id)) scope else null
      }

      return DapCardSet(
        phases = orderedPhases.values.toList(),
        cards = orderedCards,
        editors = editorContributions,
        groupTitle = sets.firstNotNullOfOrNull { it.groupTitle },
        tokens = orderedTokens,
        scopes = orderedScopes,
      )
    }

    private fun registeredProviders(): List<DapCardProvider> {
      // Without an application there are no providers.
      val app = ApplicationManager.getApplication()
        ?: return emptyList()
      // Only read the extension list when the extension point is registered.
      val area = app.extensionArea
      if (!area.hasExtensionPoint(EP_NAME)) return emptyList()
      return EP_NAME.extensionList
    }
  }
}
