// Stand-in for the JPA plug-in's mapping provider: an entity's table attributes and an attribute's column.
package com.intellij.jpa.orm.provider

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.service.JpabGeneratorManager
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.openapi.project.Project

open class JpaOrmMappingProvider {
  val ormFramework: OrmFramework get() = JpaOrmFramework

  fun getColumnAttributes(project: Project, ormEntity: OrmEntity, dbType: DbType): List<OrmEntityAttribute> =
    OrmUtil.getEntityByOrmEntity(ormEntity)?.let { JpabGeneratorManager.getInstance(project).getTableAttributes(it, dbType) } ?: emptyList()

  /** The attribute's column under the naming strategy of the entity's module. */
  fun getColumnName(ormAttribute: OrmEntityAttribute, ormEntity: OrmEntity?): String? {
    val attribute = OrmUtil.getEntityAttributeByOrmEntityAttributes(ormAttribute) ?: return null
    val entity = ormEntity?.let { OrmUtil.getEntityByOrmEntity(it) }
    val module = entity?.module ?: return attribute.column
    return entity.getColumnNames(module.project, attribute).firstOrNull()?.let { PhysicalNamingStrategy.getInstance(module.project, module).toColumnName(it) }
  }
}
