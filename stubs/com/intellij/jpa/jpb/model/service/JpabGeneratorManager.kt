// Stand-in for the JPA model's DDL generator manager: which attributes, join tables and collection tables each table holds.
package com.intellij.jpa.jpb.model.service

import com.intellij.jpa.jpb.model.backend.ed.EntityDesignHelper
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.model.CachedEntityAttributeModel
import com.intellij.jpa.jpb.model.model.CollectionTableAttribute
import com.intellij.jpa.jpb.model.model.DbIdentifierHelper
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.EntityAttribute.Cardinality
import com.intellij.jpa.jpb.model.model.JoinTableAttribute
import com.intellij.jpa.jpb.model.util.annotation.JoinTable
import com.intellij.openapi.project.Project

class JpabGeneratorManager(private val project: Project) {
  private val entities get() = EntitySearch.getInstance(project).entities

  /** The persistent descendants that share the entity's table. */
  fun getChildEntitiesHierarchyWithSingleTableStrategy(entity: Entity): List<Entity> =
    entities.filter { EntityDesignHelper.getPersistentParent(it) == entity && EntityDesignHelper.getInheritanceType(it) == Entity.InheritanceType.SINGLE_TABLE }
      .flatMap { listOf(it) + getChildEntitiesHierarchyWithSingleTableStrategy(it) }

  /** Unidirectional one-to-many associations to the entity whose join column lies in its table, as many-to-one attributes back to their owner. */
  fun getUnidirectionalO2MAttributes(entity: Entity): List<EntityAttribute> = entities.flatMap { owner ->
    owner.attributes.filter {
      it.cardinality == Cardinality.ONE_TO_MANY && it.mappedBy == null && it.joinTable === JoinTable.NULL_ANNOTATION &&
      it.joinColumns.isNotEmpty() && (it.targetEntityFqn ?: it.type.fqn) == entity.fqn
    }.map { o2m ->
      CachedEntityAttributeModel().apply {
        copyFrom(o2m)
        type = owner
        targetEntityFqn = null
        cardinality = Cardinality.MANY_TO_ONE
        setColumnPhysical(o2m.joinColumns.keys.first())
      }
    }
  }

  /** The attributes that have a column in the entity's table. */
  fun getTableAttributes(entity: Entity, dbType: DbType): List<EntityAttribute> {
    val attributes = EntityDesignHelper.getAttributesUseFromTablePerClass(entity)
    getChildEntitiesHierarchyWithSingleTableStrategy(entity).forEach { attributes += it.attributes }
    attributes += EntityDesignHelper.getMappedSuperClassAttributes(entity)
    return attributes.filter {
      !it.isCardinalityMany && it.collectionTable == null && it.joinTable === JoinTable.NULL_ANNOTATION &&
      (it.cardinality != Cardinality.ONE_TO_ONE || it.mappedBy == null)
    }
  }

  fun findAttributeByColumnName(entity: Entity, attributes: List<EntityAttribute>, columnName: String): EntityAttribute? =
    EntityDesignHelper.getAttributeByColumn(entity, columnName, attributes)

  /** The join tables that those entities' owning associations declare, by name. */
  fun getJoinTables(entityFqns: List<String?>, onlyOwningSide: Boolean): Map<String, JoinTableAttribute> {
    val result = LinkedHashMap<String, JoinTableAttribute>()
    for (entity in entities.filter { it.fqn in entityFqns }) {
      for (attribute in entity.attributes) {
        val target = EntitySearch.getInstance(project).findEntityByQualifiedName(attribute.targetEntityFqn) ?: attribute.type as? Entity ?: continue
        val declared = attribute.joinTable !== JoinTable.NULL_ANNOTATION
        val byDefault = attribute.mappedBy == null && attribute.isCardinalityMany && attribute.joinColumns.isEmpty()
        if (!declared && !byDefault || onlyOwningSide && attribute.mappedBy != null) continue
        result[attribute.joinTable.name ?: "${entity.table}_${target.table}"] = JoinTableAttribute(entity, attribute)
      }
    }
    return result
  }

  fun findJoinTableAttribute(tableName: String, entityFqns: List<String?>, onlyOwningSide: Boolean): JoinTableAttribute? =
    getJoinTables(entityFqns, onlyOwningSide).entries.firstOrNull { DbIdentifierHelper.compareIdentifier(it.key, tableName) }?.value

  /** The join table's columns: the owner's join columns, then the target's, unique when one target belongs to one owner only. */
  fun getJoinTableAttributes(joinTableAttribute: JoinTableAttribute): Collection<EntityAttribute> {
    val (owner, attribute) = joinTableAttribute.entity to joinTableAttribute.attribute
    val target = EntitySearch.getInstance(project).findEntityByQualifiedName(attribute.targetEntityFqn) ?: attribute.type as Entity
    val joinTable = attribute.joinTable
    return joinTable.joinColumns.ifEmpty { listOf(foreignColumn(owner.fqn.substringAfterLast('.'), owner)) }.map { column(it, owner, false) } +
           joinTable.inverseJoinColumns.ifEmpty { listOf(foreignColumn(attribute.name, target)) }
             .map { column(it, target, attribute.cardinality == Cardinality.ONE_TO_MANY) }
  }

  fun getCollectionTables(entities: List<Entity?>): List<CollectionTableAttribute> = entities.filterNotNull().flatMap { entity ->
    entity.attributes.filter { it.collectionTable != null }.map { CollectionTableAttribute(entity, it) }
  }

  fun findCollectionTableAttribute(tableName: String, entities: List<Entity?>): CollectionTableAttribute? =
    getCollectionTables(entities).firstOrNull { DbIdentifierHelper.compareIdentifier(it.attribute.getCollectionTable(it.entity)?.name, tableName) }

  private fun foreignColumn(prefix: String, target: Entity) = "${prefix}_${target.getColumnNames(project, target.idAttribute).first()}"

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JpabGeneratorManager = project.getService(JpabGeneratorManager::class.java)!!

    private fun column(name: String, type: Entity, unique: Boolean) =
      EntityAttribute().apply { this.name = name; column = name; this.type = type; isUnique = unique }

    /** The collection table's columns: the owner's join columns, then the element's (an embeddable's attributes). */
    @JvmStatic
    fun getCollectionTableAttributes(collectionTableAttribute: CollectionTableAttribute, project: Project): List<EntityAttribute> {
      val (owner, attribute) = collectionTableAttribute.entity to collectionTableAttribute.attribute
      val ownerColumns = attribute.getCollectionTable(owner)!!.joinColumns.ifEmpty {
        listOf("${owner.fqn.substringAfterLast('.')}_${owner.getColumnNames(project, owner.idAttribute).first()}")
      }
      val element = attribute.type as? Entity
      return ownerColumns.map { column(it, owner, false) } + (element?.attributes ?: listOf(EntityAttribute().apply {
        name = attribute.name; column = attribute.column ?: attribute.name; type = attribute.type; isUnique = attribute.isUnique
        length = attribute.length
      }))
    }
  }
}
