// Stand-in for the Liquibase plug-in's DDL model: tables and foreign keys that a diff compares with the database.
package com.intellij.liquibase.orm.ddl.model

import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.openapi.project.Project
import liquibase.structure.core.ForeignKeyConstraintType

class JTable(val name: String?, val catalog: String?, val schema: String?) {
  override fun toString() = listOfNotNull(catalog, schema, name).joinToString(".")

  companion object {
    /** The entity's table (an ancestor's when it shares one), its schema under the naming strategy of the entity's module. */
    @JvmStatic
    fun create(project: Project, entity: Entity): JTable = JTable(
      generateSequence(entity) { it.parent }.firstNotNullOfOrNull { it.table }, entity.catalog,
      PhysicalNamingStrategy.getInstance(project, entity.module).toSchemaName(entity.schema),
    )
  }
}

class JForeignKey @JvmOverloads constructor(
  val name: String,
  val primaryKeyTable: JTable,
  val foreignKeyTable: JTable,
  val onDelete: ForeignKeyConstraintType? = null,
) {
  val primaryKeyColumns = mutableListOf<String>()
  val foreignKeyColumns = mutableListOf<String>()

  override fun toString() = "$name: $foreignKeyTable(${foreignKeyColumns.joinToString()}) -> $primaryKeyTable(${primaryKeyColumns.joinToString()})" +
                            (onDelete?.let { " ON DELETE $it" } ?: "")
}
