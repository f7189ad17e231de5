// Stand-in for the IDE's file-based index: each registered FileBasedIndexExtension is computed over
// the project's files (under its content roots, version-control folders left out) when it is queried,
// file by file; a file's data is kept, stored through the index's value externalizer, until the
// file or the index version changes. An index that no plug-in registers cannot be queried.
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory
import kotlin.io.path.name

class FileBasedIndexImpl : FileBasedIndex() {
  /** One file's data for one index, with what it was computed from. */
  private class Stored(val stamp: List<Any>, val data: Map<Any?, ByteArray>)

  private val stored = ConcurrentHashMap<Pair<String, String>, Stored>()

  @Suppress("UNCHECKED_CAST")
  private fun <K, V> extension(id: ID<K, V>): FileBasedIndexExtension<K, V> =
    FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList.firstOrNull { it.name == id } as FileBasedIndexExtension<K, V>?
      ?: throw IllegalStateException("Index is not registered: ${id.name}")

  /** The file's keys and values in the index, computed again when the file has changed. */
  @Suppress("UNCHECKED_CAST")
  private fun <K, V> data(extension: FileBasedIndexExtension<K, V>, file: VirtualFile, project: Project): Map<K, V> {
    if (!file.isValid || file.isDirectory || !extension.inputFilter.acceptInput(file)) return emptyMap()
    val path = file.toNioPath()
    val stamp = listOf(Files.getLastModifiedTime(path), Files.size(path), extension.version)
    val entry = stored.compute(extension.name.name to file.path) { _, old ->
      if (old != null && old.stamp == stamp) return@compute old
      val content = object : FileContent {
        override fun getPsiFile(): PsiFile = PsiManager.getInstance(project).findFile(file)
          ?: throw IllegalStateException("No PSI for $file")
      }
      val values = extension.indexer.map(content)
      Stored(stamp, values.mapValues { (_, value) ->
        ByteArrayOutputStream().also { extension.valueExternalizer.save(DataOutputStream(it), value) }.toByteArray()
      })
    }!!
    return entry.data.mapValues { (_, bytes) -> extension.valueExternalizer.read(DataInputStream(ByteArrayInputStream(bytes))) } as Map<K, V>
  }

  override fun <K, V> processValues(
    indexId: ID<K, V>, dataKey: K, inFile: VirtualFile?, processor: ValueProcessor<in V>, filter: GlobalSearchScope,
  ): Boolean {
    val extension = extension(indexId)
    val files = if (inFile != null) listOf(inFile).filter { filter.contains(it) } else filesOf(filter)
    for (file in files) {
      val data = data(extension, file, filter.project)
      if (dataKey in data && !processor.process(file, data.getValue(dataKey))) return false
    }
    return true
  }

  override fun <K> getAllKeys(indexId: ID<K, *>, project: Project): Collection<K> {
    val extension = extension(indexId)
    return filesOf(GlobalSearchScope.allScope(project)).flatMapTo(LinkedHashSet()) { data(extension, it, project).keys }
  }

  override fun <K> processAllKeys(indexId: ID<K, *>, processor: Processor<in K>, project: Project): Boolean =
    getAllKeys(indexId, project).all { processor.process(it) }

  override fun <K, V> getContainingFiles(indexId: ID<K, V>, dataKey: K, filter: GlobalSearchScope): Collection<VirtualFile> {
    val extension = extension(indexId)
    return filesOf(filter).filter { dataKey in data(extension, it, filter.project) }
  }

  override fun <K, V> getFileData(id: ID<K, V>, virtualFile: VirtualFile, project: Project): Map<K, V> =
    data(extension(id), virtualFile, project)

  companion object {
    private val SKIPPED = setOf(".git", ".hg", ".svn")

    private fun contentRoots(project: Project): List<Path> =
      (project as? ProjectImpl)?.contentRoots ?: listOfNotNull(project.basePath?.let { Path.of(it) })

    /** Whether the file lies under one of the project's content roots. */
    @JvmStatic
    fun isInContent(project: Project, file: VirtualFile): Boolean =
      contentRoots(project).any { file.toNioPath().startsWith(it.toAbsolutePath().normalize()) }

    /** The files of the scope, walked from the project's content roots. */
    @JvmStatic
    fun filesOf(scope: GlobalSearchScope): List<VirtualFile> {
      val result = LinkedHashSet<VirtualFile>()
      for (root in contentRoots(scope.project)) {
        if (!root.isDirectory()) continue
        Files.walk(root).use { paths ->
          paths.filter { Files.isRegularFile(it) && root.relativize(it).none { part -> part.name in SKIPPED } }
            .sorted()
            .forEach { path -> LocalFileSystem.getInstance().findFileByNioFile(path)?.let { result += it } }
        }
      }
      return result.toList()
    }
  }
}
