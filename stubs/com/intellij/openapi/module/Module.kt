// Stand-in for the IDE's module: its libraries (Maven coordinates) and facets, and the source files it holds.
package com.intellij.openapi.module

import com.intellij.facet.Facet
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class Module(val name: String, val project: Project) {
  val libraries = mutableListOf<String>()
  val facets = mutableListOf<Facet>()

  init {
    project.modules += this
  }
}

object ModuleUtilCore {
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? = element.containingFile?.module
}
