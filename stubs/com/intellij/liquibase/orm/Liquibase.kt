// Stand-in for the Liquibase plug-in's diff changelog generation: its context, column types, names and model objects.
package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.liquibase.orm.config.MappingType
import com.intellij.liquibase.orm.ddl.DbMappingSettings
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import liquibase.database.DatabaseFactory
import liquibase.datatype.DataTypeFactory
import liquibase.structure.core.ForeignKeyConstraintType
import liquibase.structure.core.Sequence

class LiquibaseGenerationContext(val project: Project, val mainDbType: DbType) {
  fun getSqlTypeParameter(datatype: Datatype, dbType: DbType, jdbcTypeCode: Int?): MappingType.SqlTypeParameter? =
    MappingType.find(datatype, jdbcTypeCode)?.parameter

  fun getMappingSettings(dbType: DbType) = DbMappingSettings(dbType)

  /** The SQL type that Liquibase writes for the main database, or null when no mapping knows the type. */
  fun getSqlType(javaType: JavaType): String? = when (javaType) {
    is ColumnDefinitionType -> javaType.columnDefinition
    is DatatypeJavaType -> MappingType.find(javaType.datatype, javaType.jdbcTypeCode)?.let { mapping ->
      val national = if (javaType.isNationalized && mapping.liquibaseType in setOf("varchar", "char", "clob")) "n" else ""
      val parameters = listOfNotNull(javaType.length, javaType.scale).takeIf { it.isNotEmpty() }?.joinToString(",", "(", ")") ?: ""
      val database = DatabaseFactory.getInstance().getDatabase(mainDbType.liquibaseShortName)
      DataTypeFactory.getInstance().fromDescription(national + mapping.liquibaseType + parameters, database).toDatabaseDataType(database).toString()
    }
    else -> null
  }
}

/** A column type the diff writes; valid when the context can write it for the main database. */
interface JavaType {
  fun isValid(context: LiquibaseGenerationContext): Boolean = context.getSqlType(this) != null
}

class DatatypeJavaType(val datatype: Datatype, val length: Int?, val scale: Int?, val isNationalized: Boolean, val jdbcTypeCode: Int?) : JavaType {
  override fun toString() = "$datatype" + listOfNotNull(length, scale).joinToString(",", "(", ")").takeIf { it != "()" }.orEmpty() +
                            (jdbcTypeCode?.let { " jdbc=$it" } ?: "")
}

class ColumnDefinitionType(val columnDefinition: String) : JavaType {
  override fun toString() = columnDefinition
}

class UnknownType(val attribute: EntityAttribute) : JavaType {
  override fun toString() = "unknown type of $attribute"
}

class LiquibaseElementsNamesHelper(context: LiquibaseGenerationContext) {
  /** `FK_<TABLE>_ON_<ATTRIBUTE>`, or the columns joined by `_` when there is no attribute. */
  fun foreignKeyConstraintName(table: String, columns: List<String>, attribute: EntityAttribute?): String =
    "FK_${table}_ON_${attribute?.name ?: columns.joinToString("_")}"

  fun generateUniqueConstraintName(table: String, columns: Collection<String>): String = "uc_${table}_${columns.joinToString("_")}"
}

object LiquibaseGeneratorImpl {
  /** The given column, else the attribute's join columns, else its column. */
  @JvmStatic
  fun getColumnNames(attribute: EntityAttribute, column: String?): List<String> =
    column?.let { listOf(it) } ?: attribute.joinColumns.keys.toList().ifEmpty { listOfNotNull(attribute.column) }

  /** NO_ACTION becomes importedKeyNoAction, and so on. */
  @JvmStatic
  fun convertOnDeleteAction(action: EntityAttribute.OnDeleteAction): ForeignKeyConstraintType =
    ForeignKeyConstraintType.valueOf("importedKey" + action.name.split('_').joinToString("") { it.lowercase().replaceFirstChar(Char::uppercase) })
}

interface LiquibaseModelObjectFactory {
  fun createSequence(name: String): Sequence
}

/** Names the objects it creates under the naming strategy. */
class CustomLiquibaseModelObjectFactory(private val namingStrategy: PhysicalNamingStrategy) : LiquibaseModelObjectFactory {
  override fun createSequence(name: String): Sequence = Sequence().setName(namingStrategy.toTableName(name))
}

class LiquibaseHelper {
  /** Whether the module has the Liquibase library. */
  fun isLiquibaseSupported(project: Project, module: Module?): Boolean =
    module != null && module.project == project && module.libraries.any { it.startsWith("org.liquibase:liquibase-core:") }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LiquibaseHelper = project.getService(LiquibaseHelper::class.java)!!
  }
}
