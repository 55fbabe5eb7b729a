// Stand-in for the JPA model's reading of a @JoinTable annotation.
package com.intellij.jpa.jpb.model.util.annotation

import com.intellij.jpa.jpb.model.model.Index

class JoinTable(
  val name: String? = null,
  val joinColumns: List<String> = emptyList(),
  val inverseJoinColumns: List<String> = emptyList(),
  val uniqueConstraints: List<Index> = emptyList(),
) {
  companion object {
    /** An association without @JoinTable. */
    @JvmField
    val NULL_ANNOTATION = JoinTable()
  }
}
