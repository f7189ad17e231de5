/*
 * An application-level IntelliJ service that builds the metadata index on the first lookup and
 * caches it. The companion finds the service, throwing with classloader and client details if it
 * is absent, and forwards lookups to it.
 */
package com.android.altlang.soong.soong

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

@Service(Service.Level.APP)
class SoongMetadata {
  companion object {
    val service: SoongMetadata
      get() {
        val serviceClass = SoongMetadata::class.java
        return ApplicationManager.getApplication().getService(serviceClass)
          ?: throw RuntimeException(
            "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})"
          )
      }

    fun getMetadata(key: String): Map<String, Metadata>? = service.getMetadata(key)
  }

  private var map: Map<String, Map<String, Metadata>>? = null

  private fun getMetadata(key: String): Map<String, Metadata>? {
    // The index is built once and reused; an unknown key yields null.
    if (map == null) {
      map = index(read())
    }
    return map!![key]
  }
}
