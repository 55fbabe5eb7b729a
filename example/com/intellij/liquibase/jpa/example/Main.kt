// The start: loads the plug-in through META-INF/plugin.xml into the stand-in host and calls what the IDE would, printing each answer.
package com.intellij.liquibase.jpa.example

import com.intellij.jpa.DataSourceRelatedReferenceFixProvider
import com.intellij.jpa.ORMReferencesUtil.DataSourceRelatedReference
import com.intellij.jpa.jpb.model.backend.ed.EntityDesignHelper
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.liquibase.ns.JpaFacetSettingsProvider
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.service.JpabGeneratorManager
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.liquibase.action.CreateDiffLiquibaseChangeLog
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.psi.PsiElement

/**
 * Builds the pet clinic and runs every query inside its SampleProject, so `project`, `dbType`,
 * `provider` and `context` resolve to that sample. Each access to `context` builds a fresh
 * LiquibaseGenerationContext.
 */
fun main() {
  val clinic = PetClinic()
  with(clinic.sample) {
    // Entities come back in the order SampleProject.entity registered them.
    val entities = EntitySearch.getInstance(project).entities
    val ormEntities = entities.map(OrmUtil::getOrmEntity)
    // The `!!` assumes every ORM entity maps back to an entity. Entities whose isPersistentEntity
    // is false are skipped here but stay in `ormEntities`, so the later queries still see them.
    for (ormEntity in ormEntities.filter { OrmUtil.getEntityByOrmEntity(it)!!.isPersistentEntity }) {
      val entity = OrmUtil.getEntityByOrmEntity(ormEntity)!!
      // The parent's table is shown only when the entity's own table is null.
      println("${entity.fqn} (table ${entity.table ?: entity.parent?.table})")
      for (attribute in JpabGeneratorManager.getInstance(project).getTableAttributes(entity, dbType)) {
        // An embedded attribute becomes one column per embedded field, keyed by column name. Any
        // other attribute maps each of its provider column names to itself, so every column has an
        // attribute to derive its type from.
        val columns = if (attribute.isEmbedded) EntityDesignHelper.getInstance(project).fetchEmbeddedAttributes(attribute).mapValues { it.value.attribute }
                      else provider.getColumnNames(project, ormEntity, attribute).associateWith { attribute }
        // The type takes two steps: the provider gives the Java type of the attribute, then the
        // context maps it to a SQL type for `dbType`.
        columns.forEach { (column, it) -> println("  column $column: ${context.getSqlType(provider.getJavaType(context, ormEntity, it))}") }
      }
      provider.getForeignKeys(context, ormEntity).forEach { println("  foreign key $it") }
      provider.getUniqueConstraints(context, entity.table ?: "", ormEntity, ormEntities).forEach { println("  unique $it") }
    }
    println("Sequences:")
    provider.getSequences(project, ormEntities, dbType, null).forEach { println("  ${it.name} start ${it.startValue} increment ${it.incrementBy}") }
    println("Join tables:")
    // A join table belongs to no entity, so unique constraints are asked for with a null ORM
    // entity and found by table name alone.
    provider.getJoinTables(project, ormEntities).forEach { (name, table) ->
      println("  $name for ${table.entity.fqn}.${table.attribute.name}, unique ${provider.getUniqueConstraints(context, name, null, ormEntities)}")
    }
    println("Collection tables:")
    provider.getCollectionTables(project, ormEntities).forEach { table ->
      val name = table.attribute.getCollectionTable(table.entity)!!.name!!
      println("  $name for ${table.entity.fqn}.${table.attribute.name}, unique ${provider.getUniqueConstraints(context, name, null, ormEntities)}")
    }

    // Pet.weight maps to column "weight", because `attribute` uses the field name as column. The
    // reference names "weight_kg", which gives the fixes an unknown column to act on.
    val reference = DataSourceRelatedReference(PsiElement(clinic.pet.psiClass.members.first { it.name == "weight" }), JpaOrmFramework, "weight_kg")
    val fixes = DataSourceRelatedReferenceFixProvider.collectQuickFixes(reference)
    println("Quick fixes for unknown column ${reference.columnName} in ${clinic.pet.fqn}: ${fixes.map { it.getFamilyName() }}")
    fixes.forEach { it.applyFix() }
    // The cast throws ClassCastException if the action registered under this id is of another
    // type.
    val action = ActionManager.getInstance().getAction("CreateDiffLiquibaseChangeLog") as CreateDiffLiquibaseChangeLog
    action.requests.forEach { println("  the diff action received project ${it.project?.name}, data store ${it.dataStore}") }

    // The safe call prints "null" when no facet settings provider exists for the project.
    println("Naming strategy from the JPA facet: ${JpaFacetSettingsProvider.getInstance(project)?.getPhysicalNamingStrategy()}")
  }
}
