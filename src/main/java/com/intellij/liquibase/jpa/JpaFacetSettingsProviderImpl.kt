/*
 * Reads the physical naming strategy from the project's JPA persistence facets. The project-level
 * method returns the first non-null result across modules, in the order ProjectUtil returns them.
 * The per-module method takes, for each persistence facet, the naming strategy of its first unit
 * that has one. It then maps that string to an enum entry by suffix.
 */
package com.intellij.liquibase.jpa

import com.intellij.facet.FacetManager
import com.intellij.jpa.jpb.model.config.CustomStrategyState.PhysicalNamingStrategyEnum
import com.intellij.jpa.jpb.model.liquibase.ns.JpaFacetSettingsProvider
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.persistence.facet.PersistenceFacet

internal class JpaFacetSettingsProviderImpl(private val project: Project) : JpaFacetSettingsProvider {

  override fun getPhysicalNamingStrategy(): PhysicalNamingStrategyEnum? = ProjectUtil.getModules(project).firstNotNullOfOrNull(::getPhysicalNamingStrategy)

  fun getPhysicalNamingStrategy(module: Module): PhysicalNamingStrategyEnum? {
    return try {
      FacetManager.getInstance(module).allFacets
        .filterIsInstance<PersistenceFacet>()
        .mapNotNull { facet -> facet.persistenceUnits.firstNotNullOfOrNull(facet::getNamingStrategy) }
        .firstNotNullOfOrNull { strategyString ->
          PhysicalNamingStrategyEnum.entries.firstOrNull {
            // Matching is by suffix: a string ending in a dot followed by an entry's name picks
            // that entry, and a string with no such ending matches nothing.
            strategyString.endsWith(".${it.name}")
          }
        }
    }
    catch (ex: Exception) {
      // Control-flow exceptions such as cancellation are rethrown first; any other failure is
      // logged and counts as no strategy for this module.
      rethrowControlFlowException(ex)
      logger<JpaFacetSettingsProviderImpl>().error(ex)
      null
    }
  }
}
