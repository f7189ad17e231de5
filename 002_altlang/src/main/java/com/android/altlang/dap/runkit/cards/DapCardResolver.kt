package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel

/**
 * Pure functions that move a [DapCardDescriptor] in and out of a launch template:
 * [isActive] / [activePhase] for the read side, and [add] / [remove] / [relocate]
 * / [reset] / [hasCardEdits] for the write side. Property cards write a single key;
 * command cards locate and mutate the exact line inside a phase list. Phase lists are
 * written through [writePhaseList], which drops the key when the list equals the default
 * and the defaults do not carry the key. Multi-step mutations run as one batch.
 *
 * A card is identified by matching its exact canonical line after whitespace normalization.
 */
internal object DapCardResolver {

  /** Collapses any run of whitespace to a single space and trims, for line matching. */
  fun normalize(command: String): String =
      command.trim().replace(WHITESPACE_RUN, " ")

  /** True when a template line is the card's canonical command, by normalized comparison. */
  fun matches(card: DapCommandCard, line: String): Boolean =
      normalize(line) == normalize(card.canonicalCommand)

  /** The phase whose list contains this card's command, or null when it is not installed. */
  fun activePhase(card: DapCommandCard, phases: List<DapCommandPhase>, template: Map<String, Any?>): String? =
      phases.firstOrNull { phase -> phaseList(template, phase.key).any { matches(card, it) } }?.key

  /**
   * A property card compares values after canonicalization. A command card counts as active when
   * any given phase holds its line.
   */
  fun isActive(card: DapCardDescriptor, phases: List<DapCommandPhase>, template: Map<String, Any?>): Boolean =
      when (card) {
        is DapPropertyCard -> canonicalValue(template[card.key]) == canonicalValue(card.activeValue)
        is DapCommandCard -> activePhase(card, phases, template) != null
      }

  /** Installs the card: command cards append to the default phase, property cards set their key. */
  fun add(model: DapLaunchTemplateModel, card: DapCardDescriptor, source: Any? = null) {
    when (card) {
      is DapPropertyCard -> model.setEntry(card.key, card.activeValue, source)
      is DapCommandCard -> {
        val list = phaseList(model.template(), card.defaultPhaseKey) + card.canonicalCommand
        writePhaseList(model, card.defaultPhaseKey, list, source)
      }
    }
  }

  /**
   * Removes the card: drops every matching command line from all given phase lists, or resets
   * a property key — to the inactive value when the default value is the active one, to
   * absence otherwise.
   */
  fun remove(
    model: DapLaunchTemplateModel,
    phases: List<DapCommandPhase>,
    card: DapCardDescriptor,
    source: Any? = null,
  ) {
    when (card) {
      is DapPropertyCard -> {
        val defaults = model.defaultTemplateSupplier()
        val defaultActive = canonicalValue(defaults[card.key]) == canonicalValue(card.activeValue)
        model.setEntry(card.key, if (defaultActive) card.inactiveValue else null, source)
      }
      is DapCommandCard -> model.batch(source) {
        for (phase in phases) {
          // The template is re-read on each pass because earlier writes in this loop change it.
          val current = phaseList(model.template(), phase.key)
          val filtered = current.filterNot { matches(card, it) }
          // Writes only the lists that actually changed, so phases without the card keep their
          // stored form.
          if (filtered != current) {
            writePhaseList(model, phase.key, filtered, source)
          }
        }
      }
    }
  }

  /** Moves a command card: remove it from every phase, append it to the target phase. */
  fun relocate(
    model: DapLaunchTemplateModel,
    phases: List<DapCommandPhase>,
    card: DapCommandCard,
    targetPhaseKey: String,
    source: Any? = null,
  ) {
    // One batch, so the removal and the append apply as a single change. The batch that remove
    // opens runs nested inside it.
    model.batch(source) {
      remove(model, phases, card, source)
      // Reads the template after the removal so that the appended list no longer holds the card.
      // Reading it first would leave a second copy of the line.
      writePhaseList(model, targetPhaseKey, phaseList(model.template(), targetPhaseKey) + card.canonicalCommand, source)
    }
  }

  /**
   * Resets every card-set property key to its default value and every card-set phase to its
   * default list followed by the template's own non-card lines. One batch.
   */
  fun reset(model: DapLaunchTemplateModel, cardSet: DapCardSet, source: Any? = null) {
    val defaults = model.defaultTemplateSupplier()
    model.batch(source) {
      for (card in cardSet.cards.filterIsInstance<DapPropertyCard>()) {
        model.setEntry(card.key, defaults[card.key], source)
      }
      for (phase in cardSet.phases) {
        writePhaseList(model, phase.key, resetPhaseList(model.template(), defaults, phase.key, cardSet), source)
      }
    }
  }

  /** True when the template differs from the defaults on any card property or card-set phase list. */
  fun hasCardEdits(model: DapLaunchTemplateModel, cardSet: DapCardSet): Boolean {
    val template = model.template()
    val defaults = model.defaultTemplateSupplier()
    val propertyEdit = cardSet.cards.filterIsInstance<DapPropertyCard>()
        .any { canonicalValue(template[it.key]) != canonicalValue(defaults[it.key]) }
    // Property edits are checked first, so the phase lists are compared only when no property
    // differs.
    if (propertyEdit) return true
    return cardSet.phases.any { phase ->
      phaseList(template, phase.key) != resetPhaseList(template, defaults, phase.key, cardSet)
    }
  }

  /** The default phase list followed by the template's lines that no card owns. */
  private fun resetPhaseList(
    template: Map<String, Any?>,
    defaults: Map<String, Any?>,
    key: String,
    cardSet: DapCardSet,
  ): List<String> {
    val commandCards = cardSet.cards.filterIsInstance<DapCommandCard>()
    val defaultList = phaseList(defaults, key)
    // Lines not owned by a card are kept, but only as many times as the default list
    // does not already carry them.
    val userExtras = subtract(
        phaseList(template, key).filterNot { line -> commandCards.any { matches(it, line) } },
        defaultList,
    )
    // Example: default [a, b] and template [a, x, a, c], where c is a card line. Card lines are
    // filtered out to give [a, x, a]. Subtracting [a, b] leaves [x, a], so the result is [a, b, x,
    // a].
    return defaultList + userExtras
  }

  /**
   * A missing or non-list value yields an empty list, and null elements become empty strings.
   */
  fun phaseList(args: Map<String, Any?>, key: String): List<String> =
      (args[key] as? List<*>)?.map { it?.toString() ?: "" } ?: emptyList()

  /** Writes a phase list, dropping the key instead when the list equals the default and the defaults lack the key. */
  fun writePhaseList(model: DapLaunchTemplateModel, key: String, list: List<String>, source: Any? = null) {
    val defaults = model.defaultTemplateSupplier()
    val matchesDefault = list == phaseList(defaults, key)
    // When the defaults lack the key, their phase list is empty, so the key is dropped only for an
    // empty list. Any other list is written as given.
    model.setEntry(key, if (matchesDefault && key !in defaults) null else list, source)
  }

  /** Removes from [from] each line of [remove], once per occurrence. */
  private fun subtract(from: List<String>, remove: List<String>): List<String> {
    // Counts each line of the remove list so that a line is dropped only as often as it occurs
    // there. For example, from [a, b, a] minus [a] the result is [b, a].
    val budget = remove.groupingBy { it }.eachCount().toMutableMap()
    return from.filter { line ->
      val remaining = budget[line] ?: 0
      if (remaining > 0) {
        budget[line] = remaining - 1
        false
      } else {
        true
      }
    }
  }

  /**
   * Canonicalizes values for comparison: integers of any width become longs, floats become
   * doubles, and lists and maps are canonicalized element by element.
   */
  private fun canonicalValue(value: Any?): Any? =
      when (value) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Float -> value.toDouble()
        is List<*> -> value.map { canonicalValue(it) }
        is Map<*, *> -> value.mapValues { canonicalValue(it.value) }
        else -> value
      }

  private val WHITESPACE_RUN = Regex("\\s+")
}
