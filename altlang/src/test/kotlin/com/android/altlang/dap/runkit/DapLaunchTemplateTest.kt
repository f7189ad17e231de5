/*
 * Checks the launch-configuration editor. Card providers are merged from extensions.
 * DapLaunchTemplateModel holds an ordered map, and DapLaunchJsonField and DapPhaseField both read
 * it and write it. The tests also cover DapCardResolver's add, move, remove and reset, and
 * DapLaunchJson's lenient parser. The model tells listeners about each change with a source tag,
 * and the tests count those notifications.
 */
package com.android.altlang.dap.runkit

import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.runkit.cards.DapCardCategory
import com.android.altlang.dap.runkit.cards.DapCardContext
import com.android.altlang.dap.runkit.cards.DapCardProvider
import com.android.altlang.dap.runkit.cards.DapCardResolver
import com.android.altlang.dap.runkit.cards.DapCardSet
import com.android.altlang.dap.runkit.cards.DapCommandCard
import com.android.altlang.dap.runkit.cards.DapCommandPhase
import com.android.altlang.dap.runkit.cards.DapPropertyCard
import com.android.altlang.dap.runkit.model.DapLaunchJson
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.android.altlang.dap.runkit.ui.DapLaunchJsonField
import com.android.altlang.dap.runkit.ui.DapPhaseField
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DapLaunchTemplateTest {
  private val category = DapCardCategory("c", "C")
  private val init = DapCommandPhase("initCommands", "Init", "first")
  private val preRun = DapCommandPhase("preRunCommands", "Pre-run", "before run")
  /**
   * The double space lets the tests check that commands match with whitespace normalised.
   */
  private val skip = DapCommandCard("skip", "Skip", "", category, canonicalCommand = "settings set a  b", defaultPhaseKey = "initCommands")
  /**
   * Off, this card writes false rather than dropping the key.
   */
  private val stop = DapPropertyCard("stop", "Stop", "", category, key = "stopOnEntry", activeValue = true, inactiveValue = false)

  internal class First : DapCardProvider {
    // A card limited to ATTACH, which a LAUNCH context must filter out.
    override fun cardSet(context: DapCardContext) = DapCardSet(
      listOf(DapCommandPhase("initCommands", "Init", "")),
      listOf(DapPropertyCard("wait", "Wait", "", DapCardCategory("c", "C"), setOf(DapRequestKind.ATTACH), "waitFor", true)),
      groupTitle = null,
    )
  }

  internal class Second : DapCardProvider {
    /**
     * Reuses the initCommands key under another name and adds stopOnEntry and a group title.
     */
    override fun cardSet(context: DapCardContext) = DapCardSet(
      listOf(DapCommandPhase("initCommands", "Other", ""), DapCommandPhase("preRunCommands", "Pre-run", "")),
      listOf(DapPropertyCard("stop", "Stop", "", DapCardCategory("c", "C"), key = "stopOnEntry", activeValue = true)),
      groupTitle = "LLDB",
    )
  }

  @Test
  fun `cards from registered providers edit the template, and both fields follow the model`() {
    PluginLoader.load("com.android.altlang")
    for (provider in listOf(First::class.java, Second::class.java)) {
      PluginLoader.area.registerExtension("com.android.altlang.dap.cardProvider",
        ExtensionsAreaImpl.Declaration(PluginLoader.plugins.last(), mapOf("implementation" to provider.name)))
    }
    val set = DapCardProvider.merged(DapCardContext("lldb-builtin", "C", DapRequestKind.LAUNCH))
    // For the shared key, First's Init wins over Second's Other; Pre-run is added.
    assertEquals(listOf("Init", "Pre-run"), set.phases.map { it.displayName })
    assertEquals(listOf("stop"), set.cards.map { it.id })
    // The non-null title wins over First's null.
    assertEquals("LLDB", set.groupTitle)

    val model = DapLaunchTemplateModel()
    // The trailing comma is accepted.
    model.load(DapLaunchJson.parse("""{"program": "/bin/hello", "initCommands": ["one"],}"""))
    val json = DapLaunchJsonField(model)
    val field = DapPhaseField(model, init)
    DapCardResolver.add(model, stop)
    DapCardResolver.add(model, skip)
    // The command goes to the end of its default phase, and the property takes its active value;
    // keys keep the order of insertion.
    assertEquals(mapOf("program" to "/bin/hello", "initCommands" to listOf("one", "settings set a  b"), "stopOnEntry" to true), model.template())
    assertEquals(model.template(), DapLaunchJson.parse(json.getText()))
    // The phase field shows its lines joined with a semicolon and a space.
    assertEquals("one; settings set a  b", field.textField.text)

    // Text is split on semicolons, trimmed, and empty pieces are dropped.
    field.textField.text = "one;  two ;"
    assertEquals(listOf("one", "two"), model.template()["initCommands"])
    // The JSON replaces the whole template, so program is gone.
    json.editorField.text = """{"initCommands": ["a;b"]}"""
    assertEquals(mapOf("initCommands" to listOf("a;b")), model.template())
    // Joined text for a line a;b would split into two lines on the next edit, and this entry
    // leaves the field read-only.
    assertFalse(field.textField.isEditable)
    json.editorField.text = "{"
    assertFalse(json.isTextValid)
    // Invalid JSON leaves the model untouched.
    assertEquals(mapOf("initCommands" to listOf("a;b")), model.template())
  }

  @Test
  fun `launch JSON keeps key order and number kinds, drops trailing commas outside strings, refuses non-objects`() {
    // The line comment, with its comma, is removed, as are the commas before closing brackets; x,]
    // stays because it is inside a string.
    val parsed = DapLaunchJson.parse("{\"b\": 3, // note,\n \"a\": [1.5, \"x,]\", null,], \"e\": 1e3,}")
    assertEquals(listOf("b", "a", "e"), parsed.keys.toList())
    // Integers become Long; a fraction or an exponent gives Double, so 1e3 is 1000.0.
    assertEquals(listOf(3L, listOf(1.5, "x,]", null), 1000.0), parsed.values.toList())
    assertEquals(parsed, DapLaunchJson.parse(DapLaunchJson.serialize(parsed)))
    assertEquals(mapOf("a" to 1L), DapLaunchJson.parse("{\n  // it's a \"note\"\n  \"a\": 1,\n}"))
    // Blank text is an empty object, and an empty map serialises back to blank.
    assertEquals(emptyMap<String, Any?>(), DapLaunchJson.parse("  "))
    assertEquals("", DapLaunchJson.serialize(emptyMap()))
    // A top-level array is refused.
    assertThrows<IllegalArgumentException> { DapLaunchJson.parse("[1]") }
    assertThrows<IllegalArgumentException> { DapLaunchJson.parse("{\"a\": }") }
  }

  @Test
  fun `a batch notifies once with its source, a nested batch joins it, and no change notifies nobody`() {
    val model = DapLaunchTemplateModel()
    val heard = mutableListOf<Any?>()
    model.addListener { heard += it }
    model.batch("outer") {
      model.setEntry("a", 1)
      // The nested batch joins the outer one, so only outer is heard.
      model.batch("inner") { model.setEntry("b", 2) }
    }
    // Writing a value that is already there is no change and notifies nobody.
    model.batch("none") { model.setEntry("a", 1) }
    // Nulling a key that does not exist is no change either.
    model.setEntry("missing", null)
    // The same entries in a new order count as a change.
    model.load(linkedMapOf("b" to 2, "a" to 1), "reorder")
    assertEquals(listOf("outer", "reorder"), heard)
  }

  @Test
  fun `card edits move, remove and reset lines against the defaults in one notification each`() {
    // Defaults that the resolver compares against when it removes or resets.
    val model = DapLaunchTemplateModel().apply { defaultTemplateSupplier = { mapOf("initCommands" to listOf("base"), "stopOnEntry" to true) } }
    model.loadDefault()
    val set = DapCardSet(listOf(init, preRun), listOf(skip, stop))
    var notifications = 0
    model.addListener { notifications++ }

    DapCardResolver.add(model, skip)
    DapCardResolver.relocate(model, set.phases, skip, "preRunCommands")
    // Each call notifies once, two in all.
    assertEquals(2, notifications)
    assertEquals(listOf("base"), model.template()["initCommands"])
    // The spaced-out command still matches, found in preRunCommands.
    assertEquals("preRunCommands", DapCardResolver.activePhase(skip.copy(canonicalCommand = " settings  set a b "), set.phases, model.template()))
    // Default-on property: removing it writes the inactive value rather than dropping the key.
    DapCardResolver.remove(model, set.phases, stop)
    assertEquals(false, model.template()["stopOnEntry"])
    assertTrue(DapCardResolver.hasCardEdits(model, set))

    // Mixes a user line with the card's line.
    model.setEntry("preRunCommands", listOf("mine", "settings set a b"))
    notifications = 0
    DapCardResolver.reset(model, set)
    assertEquals(1, notifications)
    // Reset removes only the card's line, keeps mine, and restores stopOnEntry from the defaults.
    assertEquals(mapOf("initCommands" to listOf("base"), "stopOnEntry" to true, "preRunCommands" to listOf("mine")), model.template())
    assertFalse(DapCardResolver.hasCardEdits(model, set))
  }
}
