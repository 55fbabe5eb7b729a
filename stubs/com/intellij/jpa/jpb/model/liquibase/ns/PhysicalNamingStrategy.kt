// Stand-in for the JPA model's physical naming strategies: how entity names become table and column names.
package com.intellij.jpa.jpb.model.liquibase.ns

import com.intellij.jpa.jpb.model.config.CustomStrategyState.PhysicalNamingStrategyEnum
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

/** Reads the physical naming strategy that the project's JPA configuration names. */
interface JpaFacetSettingsProvider {
  fun getPhysicalNamingStrategy(): PhysicalNamingStrategyEnum?

  companion object {
    fun getInstance(project: Project): JpaFacetSettingsProvider? = project.getService(JpaFacetSettingsProvider::class.java)
  }
}

class PhysicalNamingStrategy private constructor(private val convert: (String) -> String) {
  fun toTableName(name: String?): String? = name?.let(convert)

  fun toColumnName(name: String?): String? = name?.let(convert)

  fun toSchemaName(name: String?): String? = name?.let(convert)

  companion object {
    /** Keeps names as written. */
    private val STANDARD = PhysicalNamingStrategy { it }

    /** `PetOwner` and `petOwner` become `pet_owner`. */
    private val CAMEL_CASE_TO_UNDERSCORES = PhysicalNamingStrategy { it.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").replace('.', '_').lowercase() }

    /** The strategy that the registered [JpaFacetSettingsProvider] service names, else the standard one. */
    @JvmStatic
    fun getInstance(project: Project, module: Module?): PhysicalNamingStrategy =
      when (JpaFacetSettingsProvider.getInstance(project)?.getPhysicalNamingStrategy()) {
        PhysicalNamingStrategyEnum.CamelCaseToUnderscoresNamingStrategy -> CAMEL_CASE_TO_UNDERSCORES
        else -> STANDARD
      }
  }
}
