// Stand-in for the IDE's collection helpers.
package com.intellij.util.containers

object ContainerUtil {
  @JvmStatic
  fun <T> exists(items: Iterable<T>, condition: (T) -> Boolean): Boolean = items.any(condition)

  @JvmStatic
  fun <T> filter(items: Iterable<T>, condition: (T) -> Boolean): List<T> = items.filter(condition)

  @JvmStatic
  fun <T, R> map(items: Iterable<T>, mapping: (T) -> R): List<R> = items.map(mapping)

  @JvmStatic
  fun <T> find(items: Iterable<T>, condition: (T) -> Boolean): T? = items.find(condition)
}
