/*
 * Helpers for slash-separated metadata paths, like the keys built by index.
 */
package com.android.altlang.soong.soong

fun metadataPathDropFirst(path: String, n: Int = 1): String {
  return path.split('/').drop(n).joinToString("/")
}

fun metadataPathReplaceFirst(path: String, replacement: String, n: Int = 1): String {
  // Example: ("a/b/c", "x") drops "a" and yields "x/b/c"; ("a", "x") leaves "" so the join returns
  // just "x".
  return metadataPathJoin(replacement, metadataPathDropFirst(path, n))
}

fun metadataPathJoin(left: String, right: String): String {
  if (left == "") {
    return right
  }
  if (right == "") {
    return left
  }
  return "$left/$right"
}

fun metadataSimpleName(path: String): String = path.substringAfterLast("/")
