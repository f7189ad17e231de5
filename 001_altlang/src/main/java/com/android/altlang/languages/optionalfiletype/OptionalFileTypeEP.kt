package com.android.altlang.languages.optionalfiletype

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Transient

/**
 * Extension point for registering optional language file types.
 * Their extensions are only associated at startup when no other file type claims them.
 */
class OptionalFileTypeEP : PluginAware {
    /**
     * Stays null until the platform calls setPluginDescriptor. While it is null, instance() loads
     * classes with this class's own loader.
     */
    private var pluginDescriptor: PluginDescriptor? = null

    @Attribute("name")
    var name: String? = null

    @Attribute("language")
    var language: String? = null

    /**
     * The fully qualified name of the LanguageFileType to register in order to claim files.
     */
    @Attribute("implementationClass")
    var implementationClass: String? = null

    @Attribute("fieldName")
    var fieldName: String? = null

    /**
     * List of file extensions to claim
     */
    @Attribute("extensions")
    var extensions: String? = null

    /**
     * List of file types to prioritize this EP over
     */
    @Attribute("replaceableFileTypes")
    var replaceableFileTypes: String? = null

    @Transient
    fun getPluginDescriptor(): PluginDescriptor? = pluginDescriptor

    override fun setPluginDescriptor(pluginDescriptor: PluginDescriptor) {
        this.pluginDescriptor = pluginDescriptor
    }

    /**
     * Values are separated by semicolons. For example, "go;mod" becomes ["go", "mod"], and a
     * missing attribute gives an empty list.
     */
    @get:Transient
    val extensionsList: List<String>
        get() = extensions?.split(";") ?: emptyList()

    @get:Transient
    val replaceableSet: Set<String>
        get() = replaceableFileTypes?.split(";")?.toSet() ?: emptySet()

    /**
     * Resolve the singleton [OptionalLanguageFileType] from [implementationClass] and [fieldName].
     */
    @Transient
    fun instance(): OptionalLanguageFileType {
        val className = implementationClass ?: throw IllegalStateException("implementationClass is required")

        val loader = pluginDescriptor?.pluginClassLoader ?: javaClass.classLoader
        // Initialization is requested so that the static singleton field already holds its value
        // when it is read below.
        val fileTypeClass = Class.forName(className, true, loader)

        // The type is checked before the field is read, so a misconfigured class fails with a
        // clear message instead of a cast error.
        check(OptionalLanguageFileType::class.java.isAssignableFrom(fileTypeClass)) {
            "Class $className does not extend OptionalLanguageFileType"
        }

        val fieldName =
            this.fieldName
                ?: throw IllegalStateException("fieldName is required to ensure singleton instance of LanguageFileType")

        // get(null) reads a static field. For a Kotlin object this is usually "INSTANCE", so the
        // existing singleton is returned rather than a new instance being built.
        return fileTypeClass.getField(fieldName).get(null) as OptionalLanguageFileType
    }

    /**
     * Return the first [FileType] claiming any extension under [extensions].
     * If found, the optional file type should NOT be registered, and the file type
     * registering these extensions should be logged.
     */
    @Transient
    fun findClaimingFileType(): FileType? {
        val fileTypeManager = FileTypeManager.getInstance()
        val replaceables = this.replaceableSet

        // Extensions are checked in list order, and the first conflicting file type wins.
        return extensionsList
            .map { fileTypeManager.getFileTypeByExtension(it) }
            .firstOrNull {
                // An extension with no owner maps to the fallback type, so it does not count as a
                // claim. Types listed as replaceable, or this EP's own type from an earlier
                // association, are also ignored.
                !it.isFallbackType() &&
                    it.name !in replaceables &&
                    // it's not ourselves
                    it.javaClass.name != implementationClass
            }
    }

    companion object {
        val EP_NAME: ExtensionPointName<OptionalFileTypeEP> =
            ExtensionPointName.create("com.android.altlang.lsp4ij.optionalFileType")
    }
}
