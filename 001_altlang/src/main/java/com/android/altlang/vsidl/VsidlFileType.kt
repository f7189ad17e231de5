/*
 * Registers the vsidl file type, binding the .vsidl extension to VsidlLanguage and the VsidlIcons
 * icon through one shared INSTANCE.
 */
package com.android.altlang.vsidl

import com.intellij.openapi.fileTypes.LanguageFileType

class VsidlFileType : LanguageFileType(VsidlLanguage.INSTANCE) {
    override fun getName() = "vsidl"

    override fun getDescription() = "VSIDL File"

    override fun getDefaultExtension() = "vsidl"

    override fun getIcon() = VsidlIcons.FILE

    companion object {
        @JvmStatic
        val INSTANCE = VsidlFileType()
    }
}
