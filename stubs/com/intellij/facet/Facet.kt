// Stand-in for the IDE's facets: the facets a module holds.
package com.intellij.facet

import com.intellij.openapi.module.Module

abstract class Facet

class FacetManager(private val module: Module) {
  val allFacets: Array<Facet> get() = module.facets.toTypedArray()

  companion object {
    @JvmStatic
    fun getInstance(module: Module): FacetManager = FacetManager(module)
  }
}
