package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.adapter.AdapterUnavailableException
import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.language.DapLanguageProfile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application

/**
 * Application-wide view of the registered DAP language profiles, adapter descriptors and adapter bindings.
 */
class DapRegistry internal constructor(
    private val getProfiles: () -> List<DapLanguageProfile>,
    private val getAdapterDescriptors: () -> List<DapAdapterDescriptor>,
    private val getBindings: () -> List<DapAdapterBinding>,
) {

    /** A profile paired with its resolved [defaultAdapterId] and all candidate [adapterIds]. */
    data class Entry(val profile: DapLanguageProfile, val defaultAdapterId: String, val adapterIds: List<String>)

    fun profiles(): List<DapLanguageProfile> = getProfiles()

    fun adapterDescriptors(): List<DapAdapterDescriptor> = getAdapterDescriptors()

    /** Adapter↔language rows. */
    private fun bindings(): List<DapAdapterBinding> = getBindings()

    /** Materialize candidate adapters plus default adapter for every registered language. */
    fun all(): List<Entry> {
        val bindings = bindings()
        /**
         * Candidate order follows descriptor registration order, and bindings that name an
         * unregistered adapter are dropped.
         */
        val availableAdapterIds = adapterDescriptors().map { it.id }
        return profiles().mapNotNull { profile ->
            val bindingsForProfile = bindings.filter { profile.id in it.languageIdList() }
            val adapterIds = availableAdapterIds.filter { adapterId ->
                bindingsForProfile.any { it.adapterId == adapterId }
            }
            // A profile with no available adapter gets no Entry, so entryFor throws for it even
            // when profileForFile returns it.
            if (adapterIds.isEmpty()) return@mapNotNull null
            // A binding flagged default for this language wins; otherwise the first candidate.
            val defaultId = adapterIds.firstOrNull { adapterId ->
                bindingsForProfile.any { it.adapterId == adapterId && it.isDefaultFor(profile.id) }
            } ?: adapterIds.first()
            Entry(profile, defaultId, adapterIds)
        }
    }

    /** Return the [Entry] for [languageId] or throw when no binding is registered. */
    fun entryFor(languageId: String): Entry {
        // Rebuilt from the extension lists on every call; nothing is cached.
        val entries = all()
        if (entries.isEmpty()) {
            // Kept separate so an empty registry gives a different message from an unknown id.
            error("No DAP language bindings are registered")
        }
        return entries.firstOrNull { it.profile.id == languageId }
            ?: error("No DAP language binding is registered with id '$languageId'")
    }

    /** Return the [DapLanguageProfile] registered for [languageId] or throw when absent. */
    fun profileFor(languageId: String): DapLanguageProfile = entryFor(languageId).profile

    /** Return the first profile that can debug [file], or null when none can. */
    fun profileForFile(file: VirtualFile): DapLanguageProfile? = profiles().firstOrNull { profile ->
        profile.isDebuggable(file)
    }

    /** Return every registered language profile that [adapterId] can serve. */
    fun profilesForAdapter(adapterId: String): List<DapLanguageProfile> {
        // Uses bindings only, so it works even when no descriptor is registered for adapterId; the
        // set drops duplicate language ids.
        val languageIds = bindings().filter { it.adapterId == adapterId }.flatMap { it.languageIdList() }.toSet()
        return profiles().filter { it.id in languageIds }
    }

    /** Return the descriptor registered under [adapterId] or throw an [AdapterUnavailableException]. */
    fun adapterDescriptor(adapterId: String): DapAdapterDescriptor {
        return adapterDescriptors().firstOrNull { it.id == adapterId }
            ?: throw AdapterUnavailableException("No DAP adapter is registered with id '$adapterId'")
    }

    companion object {

        val LANGUAGE_PROFILE_EP: ExtensionPointName<DapLanguageProfile> =
            ExtensionPointName.create("com.android.altlang.dap.languageProfile")
        val ADAPTER_DESCRIPTOR_EP: ExtensionPointName<DapAdapterDescriptor> =
            ExtensionPointName.create("com.android.altlang.dap.adapterDescriptor")
        val ADAPTER_BINDING_EP: ExtensionPointName<DapAdapterBinding> =
            ExtensionPointName.create("com.android.altlang.dap.adapterBinding")

        /**
         * The lambdas read the extension points on each call rather than once at creation.
         */
        val instance: DapRegistry = DapRegistry(
            getProfiles = { LANGUAGE_PROFILE_EP.safeList() },
            getAdapterDescriptors = { ADAPTER_DESCRIPTOR_EP.safeList() },
            getBindings = { ADAPTER_BINDING_EP.safeList() },
        )
    }
}

internal fun getDapRegistry(): DapRegistry = DapRegistry.instance

/**
 * Read an EP's registered extensions, returning an empty list when the
 * application, its extension area or the extension point is not available.
 */
fun <T> ExtensionPointName<T>.safeList(): List<T> {
    // With no application or an undeclared extension point, callers get an empty list rather than
    // an error.
    val area = application?.extensionArea ?: return emptyList()
    return if (area.hasExtensionPoint(this)) extensionList else emptyList()
}

internal val dapRegistry: DapRegistry
    @JvmName("dapRegistry") get() = DapRegistry.instance
