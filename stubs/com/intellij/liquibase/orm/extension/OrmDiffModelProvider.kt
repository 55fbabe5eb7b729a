// Stand-in for the Liquibase plug-in's extension point through which its diff changelog reads an ORM's entity model.
package com.intellij.liquibase.orm.extension

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.CollectionTableAttribute
import com.intellij.jpa.jpb.model.model.IdGeneratedStrategy
import com.intellij.jpa.jpb.model.model.Index
import com.intellij.jpa.jpb.model.model.JoinTableAttribute
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.liquibase.orm.JavaType
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.liquibase.orm.ddl.model.JForeignKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import liquibase.structure.core.Schema
import liquibase.structure.core.Sequence

interface OrmDiffModelProvider {
  val ormFramework: OrmFramework

  fun isDdlOnlyForTargetEntityAvailable(ormEntity: OrmEntity): Boolean
  fun getNamingStrategy(project: Project, module: Module?): PhysicalNamingStrategy
  fun getComment(ormEntity: OrmEntity): String?
  fun getForeignKeys(context: LiquibaseGenerationContext, ormEntity: OrmEntity): List<JForeignKey>
  fun getUniqueConstraints(context: LiquibaseGenerationContext, tableName: String, ormEntity: OrmEntity?, allEntities: List<OrmEntity>): List<Index>
  fun getColumnNames(project: Project, ormEntity: OrmEntity, ormEntityAttribute: OrmEntityAttribute): List<String>
  fun getIdGenerationStrategy(ormEntityAttribute: OrmEntityAttribute, isDbSupportAutoIncrement: Boolean): IdGeneratedStrategy
  fun isUnique(ormAttribute: OrmEntityAttribute): Boolean
  fun getComment(ormAttribute: OrmEntityAttribute): String?
  fun getDefaultValue(ormAttribute: OrmEntityAttribute): String?
  fun getJavaType(context: LiquibaseGenerationContext, ormEntity: OrmEntity?, ormAttribute: OrmEntityAttribute): JavaType
  fun findAttributeByColumnName(project: Project, ormEntity: OrmEntity?, ormAttributes: Collection<OrmEntityAttribute>, columnName: String): OrmEntityAttribute?
  fun getJoinTables(project: Project, entities: Collection<OrmEntity>): Map<String, JoinTableAttribute>
  fun getCollectionTables(project: Project, entities: Collection<OrmEntity>): List<CollectionTableAttribute>
  fun getSequences(project: Project, entities: Collection<OrmEntity>, dbType: DbType, schema: Schema?): Collection<Sequence>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<OrmDiffModelProvider>("com.intellij.liquibase.ormDiffModelProvider")

    fun findForFramework(framework: OrmFramework): OrmDiffModelProvider? = EP_NAME.extensionList.firstOrNull { it.ormFramework == framework }
  }
}
