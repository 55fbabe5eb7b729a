// Stand-in for the IDE's null-safe string helpers.
package com.intellij.openapi.util.text

object Strings {
  @JvmStatic
  fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()

  @JvmStatic
  fun isNotEmpty(s: String?): Boolean = !s.isNullOrEmpty()
}

object StringUtil {
  @JvmStatic
  fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()

  @JvmStatic
  fun isNotEmpty(s: String?): Boolean = !s.isNullOrEmpty()

  @JvmStatic
  fun notNullize(s: String?): String = s ?: ""

  @JvmStatic
  fun equals(s1: String?, s2: String?): Boolean = s1 == s2
}
