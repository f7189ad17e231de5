/*
 * Tracks, for one project, which directories sit inside a workspace marked by a `.repo` directory
 * and whether that workspace has the vsidlc binary at a fixed relative path. Editor-thread lookups
 * read only the in-memory maps. resolveForFileAsync launches an IO coroutine that finds the root,
 * re-probes vsidlc through refreshWorkspaceSnapshot and stores the snapshot. It then asks the LSP
 * client manager to reread roots, or stops VSIDL clients when vsidlc has disappeared. One warning
 * notification per root stays open while vsidlc is missing, and every disk probe is counted for
 * tests.
 */
package com.android.altlang.vsidl

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspClientManager
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.platform.lsp.impl.LspClientManagerImpl
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly

/**
 * Shared VSIDL workspace state for the current project.
 *
 * The service can exist before a repo workspace is attached; callers should treat
 * missing snapshots, missing repo workspaces, and repo workspaces without vsidlc
 * as normal states.
 */
@Service(Service.Level.PROJECT)
class VsidlWorkspaceService(
  private val project: Project,
  private val scope: CoroutineScope,
) {

  /**
   * Makes the check for a running job and the launch of a new one a single step, so concurrent
   * callers for one directory share one job.
   */
  private val resolveLock = Any()
  /**
   * Keyed by the normalized absolute workspace root; each refresh replaces the entry.
   */
  private val snapshotsByRoot = ConcurrentHashMap<Path, VsidlSnapshot>()

  /**
   * Parent directories whose upward walk found no `.repo`; entries are removed only by
   * resetForTests.
   */
  private val nonRepoDirs: MutableSet<Path> = ConcurrentHashMap.newKeySet()
  /**
   * At most one job per parent directory; completion removes the entry.
   */
  private val inFlightJobs = ConcurrentHashMap<Path, Job>()

  /**
   * At most one warning per workspace root; refreshWorkspaceSnapshot expires it once vsidlc is
   * found.
   */
  private val openWarningByRoot = ConcurrentHashMap<Path, Notification>()

  @get:TestOnly
  val openNotificationsForTests: List<Notification>
    get() = openWarningByRoot.values.filterNot { it.isExpired }

  /**
   * EDT/read-action-safe lookup. Never blocks, never touches disk.
   *
   * Returns the snapshot whose [VsidlSnapshot.workspaceRoot] is the deepest
   * known root that contains [file].
   */
  internal fun cachedSnapshotForFile(file: VirtualFile): VsidlSnapshot? {
    // A path that cannot be converted yields null instead of an exception.
    val filePath = runCatching { Path.of(file.path).toAbsolutePath().normalize() }
      .getOrNull()
      ?: return null
    // The most path elements wins: for roots /a and /a/b that both cover /a/b/x.idl, nameCount 1
    // vs 2 picks /a/b.
    return snapshotsByRoot.values
      .filter { it.coversFile(filePath) }
      .maxByOrNull { it.workspaceRoot.nameCount }
  }

  /** EDT/read-action-safe lookup. Never blocks, never touches disk. */
  internal fun isKnownNonRepoFile(file: VirtualFile): Boolean {
    // A filesystem root has no parent, so the result is false.
    val dir = runCatching { Path.of(file.path).toAbsolutePath().normalize().parent }
      .getOrNull()
      ?: return false
    // Exact directory match only; subdirectories of a recorded directory are not matched.
    return dir in nonRepoDirs
  }

  /**
   * Kick off async repo/vsidlc resolution for [file]'s workspace and notify LSP
   * roots if the VSIDL snapshot becomes configured. Returns null if the file's
   * path or parent directory cannot be resolved.
   */
  internal fun resolveForFileAsync(file: VirtualFile): Job? {
    val filePath = runCatching { Path.of(file.path).toAbsolutePath().normalize() }
      .getOrNull()
      ?: return null
    val parentDir = filePath.parent ?: return null

    return synchronized(resolveLock) {
      // The `return` inside the inline lambdas exits the function with the still-active job; a
      // finished job is replaced by a new launch.
      inFlightJobs[parentDir]?.takeIf { it.isActive }?.let { return it }

      scope.launch(Dispatchers.IO) {
        try {
          // Checked again after the probe, since the project may close while IO runs.
          if (project.isDisposed) return@launch

          // A known root that is a strict ancestor of the file skips the upward walk, but vsidlc
          // is still probed again.
          val existingRoot = snapshotsByRoot.keys
            .filter { root -> filePath != root && filePath.startsWith(root) }
            .maxByOrNull { it.nameCount }
          // With no `.repo` up to the filesystem root, the directory is remembered and no snapshot
          // is made.
          val repoRoot = existingRoot ?: findRepoWorkspaceRoot(parentDir) ?: run {
            nonRepoDirs.add(parentDir)
            return@launch
          }

          // Read before the refresh overwrites it, so the comparison sees the old state.
          val previous = snapshotsByRoot[repoRoot]
          val next = refreshWorkspaceSnapshot(repoRoot, emitWarnings = true)
          if (project.isDisposed) return@launch
          // Configured to unconfigured stops clients; unknown or unconfigured to configured
          // notifies roots; configured to configured does nothing.
          if (!next.isConfigured) {
            if (previous?.isConfigured == true) {
              stopRunningClients()
            }
            return@launch
          }
          if (previous?.isConfigured == true) return@launch

          notifyLspRootsChanged()
        } catch (e: CancellationException) {
          // Rethrown so coroutine cancellation is not logged as a failure.
          throw e
        } catch (e: Exception) {
          thisLogger().warn(
            "Failed to resolve VSIDL workspace state for ${file.path}",
            e,
          )
        }
      }.also { job ->
        inFlightJobs[parentDir] = job
        // The two-argument remove leaves a newer job for the same directory in place; a job
        // already finished runs this handler at once.
        job.invokeOnCompletion { inFlightJobs.remove(parentDir, job) }
      }
    }
  }

  /** Refreshes workspace snapshot and optionally emits warnings for non-configured workspaces. */
  internal fun refreshWorkspaceSnapshot(workspaceRoot: Path, emitWarnings: Boolean): VsidlSnapshot {
    // Normalized so the key matches the lookups above.
    val normRoot = workspaceRoot.toAbsolutePath().normalize()
    recordDiskProbe()
    // Only a regular file counts; a directory at that path leaves vsidlcExe null.
    val vsidlcPath = normRoot.resolve(VSIDLC_PATH).takeIf { Files.isRegularFile(it) }

    val next = VsidlSnapshot(
      workspaceRoot = normRoot,
      vsidlcExe = vsidlcPath,
    )
    // Stored regardless of emitWarnings.
    snapshotsByRoot[normRoot] = next

    if (vsidlcPath != null) {
      openWarningByRoot.remove(normRoot)?.expire()
    } else if (emitWarnings) {
      notifyMissingVsidlc(normRoot)
    }

    return next
  }

  @TestOnly
  suspend fun awaitPendingResolvesForTests() {
    while (true) {
      // Loops because resolves may be launched while the earlier ones are being joined.
      val active = synchronized(resolveLock) {
        inFlightJobs.values.filter { it.isActive }
      }
      if (active.isEmpty()) return
      active.joinAll()
    }
  }

  @TestOnly
  fun resetForTests() {
    val active = synchronized(resolveLock) {
      // Cleared under the lock so later calls launch fresh jobs; cancellation happens outside it.
      inFlightJobs.values.toList().also { inFlightJobs.clear() }
    }
    active.forEach { it.cancel() }

    snapshotsByRoot.clear()

    nonRepoDirs.clear()
    diskProbeCountForTests.set(0)
    readLockDiskProbeCountForTests.set(0)

    // Copied and cleared before expiring, so the map never holds the expired notifications.
    val notifications = openWarningByRoot.values.toList()
    openWarningByRoot.clear()
    notifications.forEach { it.expire() }
  }

  private fun findRepoWorkspaceRoot(startDirectory: Path): Path? {
    recordDiskProbe()
    // Checks the start directory itself first: from /w/a/b with /w/.repo the walk checks /w/a/b,
    // /w/a, then returns /w.
    var current: Path? = startDirectory.toAbsolutePath().normalize()
    while (current != null) {
      if (Files.isDirectory(current.resolve(".repo"))) {
        return current
      }
      current = current.parent
    }
    return null
  }

  private suspend fun notifyLspRootsChanged() {
    // The default project has no workspace to notify.
    if (project.isDisposed || project.isDefault) return
    if (!isProviderRegistered()) return

    try {
      LspClientManagerImpl.getInstanceImpl(project).onProjectRootsChanged()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      thisLogger()
        .debug("Could not notify LSP client manager after VSIDL snapshot update", e)
    }
  }

  private fun stopRunningClients() {
    if (project.isDisposed || project.isDefault) return
    if (!isProviderRegistered()) return

    try {
      LspClientManager.getInstance(project)
        .stopClients(IntellijVsidlLspLanguageServerProvider::class.java)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      thisLogger()
        .debug("Could not stop VSIDL LSP clients after vsidlc removal", e)
    }
  }

  private fun isProviderRegistered(): Boolean {
    // Without an application instance the provider is treated as unregistered.
    val app = runCatching { application }.getOrNull() ?: return false
    val extensionArea = app.extensionArea
    if (!extensionArea.hasExtensionPoint(LspIntegrationProvider.EP_NAME)) {
      return false
    }
    return LspIntegrationProvider.EP_NAME
      .findExtension(IntellijVsidlLspLanguageServerProvider::class.java) != null
  }

  private fun notifyMissingVsidlc(workspaceRoot: Path) {
    runCatching { application }.getOrNull() ?: return
    if (project.isDisposed) return

    var created: Notification? = null
    // compute swaps in a new notification only when none exists or the old one expired; `created`
    // is set only then, so only a new warning is posted.
    openWarningByRoot.compute(workspaceRoot) { _, existing ->
      if (existing != null && !existing.isExpired) {
        existing
      } else {
        Notification(
          NOTIFICATION_GROUP_ID,
          NOTIFICATION_TITLE,
          missingVsidlcMessage(),
          NotificationType.WARNING,
        ).also { created = it }
      }
    }

    created?.let { Notifications.Bus.notify(it, project) }
  }

  private fun recordDiskProbe() {
    diskProbeCountForTests.incrementAndGet()
    // Counted separately when read access is held; with no application it counts as not in a read
    // action.
    val inReadAction = runCatching { application.isReadAccessAllowed }.getOrDefault(false)
    if (inReadAction) {
      readLockDiskProbeCountForTests.incrementAndGet()
    }
  }

  @TestOnly
  val diskProbeCountForTests = AtomicInteger(0)

  @TestOnly
  val readLockDiskProbeCountForTests = AtomicInteger(0)

  companion object {
    const val NOTIFICATION_GROUP_ID = "VSIDL"
    const val NOTIFICATION_TITLE = "VSIDL configuration"
    // Resolved against the workspace root.
    const val VSIDLC_PATH = "out/host/linux-x86/bin/vsidlc"

    fun getInstance(project: Project): VsidlWorkspaceService = project.service()

    internal fun missingVsidlcMessage(): String =
      "VSIDL compiler (vsidlc) not found at out/host/linux-x86/bin/vsidlc.\n" +
        "VSIDL language support is disabled."
  }
}
