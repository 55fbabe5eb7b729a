// Stand-in for the JPA model's entity design helper: inheritance rules and the attributes a table holds.
package com.intellij.jpa.jpb.model.backend.ed

import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.DbIdentifierHelper
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.openapi.project.Project

class EntityDesignHelper(private val project: Project) {
  /** An embedded attribute's attributes by column, its own overrides applied. */
  fun fetchEmbeddedAttributes(attribute: EntityAttribute): Map<String, AttributeOverrideStore> =
    (attribute.type as Entity).attributes.associate { embedded ->
      val override = attribute.attributeOverrides.firstOrNull { it.name == embedded.name }
      val column = override?.column?.ifEmpty { null } ?: embedded.column ?: embedded.name
      column to AttributeOverrideStore(embedded)
    }

  class AttributeOverrideStore(val attribute: EntityAttribute)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EntityDesignHelper = project.getService(EntityDesignHelper::class.java)!!

    private fun ancestors(entity: Entity) = generateSequence(entity.parent) { it.parent }

    @JvmStatic
    fun getPersistentParent(entity: Entity): Entity? = ancestors(entity).firstOrNull { it.isPersistentEntity }

    /** The topmost persistent entity of the hierarchy (the entity itself when it has no persistent parent). */
    @JvmStatic
    fun getHierarchyRoot(entity: Entity): Entity = generateSequence(entity, ::getPersistentParent).last()

    /** The nearest ancestor that declares an inheritance strategy. */
    @JvmStatic
    fun getParentWithStrategy(entity: Entity): Entity? = ancestors(entity).firstOrNull { it.inheritanceType != null }

    @JvmStatic
    fun existPersistentChild(entity: Entity, project: Project): Boolean =
      EntitySearch.getInstance(project).entities.any { it.isPersistentEntity && entity in ancestors(it) }

    /** The strategy in force: the entity's own, else its ancestors', else SINGLE_TABLE when it is part of a hierarchy. */
    @JvmStatic
    fun getInheritanceType(entity: Entity): Entity.InheritanceType? =
      entity.inheritanceType ?: getParentWithStrategy(entity)?.inheritanceType
      ?: Entity.InheritanceType.SINGLE_TABLE.takeIf {
        getPersistentParent(entity) != null || entity.module?.let { existPersistentChild(entity, it.project) } == true
      }

    /** The entity's attributes (a new list), with its ancestors' when each class of the hierarchy has a table of its own. */
    @JvmStatic
    fun getAttributesUseFromTablePerClass(entity: Entity): MutableList<EntityAttribute> {
      val result = entity.attributes.toMutableList()
      if (getInheritanceType(entity) == Entity.InheritanceType.TABLE_PER_CLASS) ancestors(entity).forEach { result += it.attributes }
      return result
    }

    /** The attributes of the mapped superclasses between the entity and its persistent parent. */
    @JvmStatic
    fun getMappedSuperClassAttributes(entity: Entity): List<EntityAttribute> =
      ancestors(entity).takeWhile { it.isMappedSuperclass }.flatMap { it.attributes }.toList()

    /** The attribute whose column, under the naming strategy of the entity's module, is that column. */
    @JvmStatic
    fun getAttributeByColumn(entity: Entity, column: String, attributes: Collection<EntityAttribute>): EntityAttribute? {
      val module = entity.module
      val naming = module?.let { PhysicalNamingStrategy.getInstance(it.project, it) }
      return attributes.firstOrNull { attribute ->
        val columns = if (module != null) entity.getColumnNames(module.project, attribute) else listOfNotNull(attribute.column)
        columns.any { DbIdentifierHelper.compareIdentifier(naming?.toColumnName(it) ?: it, column) }
      }
    }

    /** A single-table hierarchy tells its classes apart by a discriminator column. */
    @JvmStatic
    fun mustHaveDiscriminator(entity: Entity, project: Project): Boolean =
      getInheritanceType(entity) == Entity.InheritanceType.SINGLE_TABLE &&
      (getPersistentParent(entity) != null || existPersistentChild(entity, project))
  }
}
