// Stand-in for the JPA model's reference manager and Envers settings.
package com.intellij.jpa.jpb.model.service

import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.openapi.project.Project
import com.intellij.persistence.facet.PersistenceFacet

class JpabReferenceManager {
  /** Whether the entity's own generator is the one its id asks for. */
  fun isSuitableGenerator(entity: Entity): Boolean {
    val generatorName = entity.idAttributeOrNull?.generatorName
    return generatorName.isNullOrEmpty() || generatorName == entity.sequenceGenerator?.name
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JpabReferenceManager = project.getService(JpabReferenceManager::class.java)!!
  }
}

class EnversService(private val project: Project) {
  class EnversProperties(val revisionFieldName: String)

  /** The revision column that the persistence units name, "REV" by default. */
  val actualEnversProperties: EnversProperties
    get() = EnversProperties(project.modules.flatMap { it.facets }.filterIsInstance<PersistenceFacet>().flatMap { it.persistenceUnits }
                               .firstNotNullOfOrNull { it.properties["org.hibernate.envers.revision_field_name"] } ?: "REV")

  companion object {
    fun getInstance(project: Project): EnversService = project.getService(EnversService::class.java)!!
  }
}
