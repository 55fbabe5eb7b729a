// Stand-in for the Liquibase plug-in's per-database mapping settings: lengths that JDBC types and string-like types take.
package com.intellij.liquibase.orm.ddl

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.liquibase.orm.config.MappingType
import java.sql.Types

class DbMappingSettings(val dbType: DbType) {
  /** A length that the JDBC type fixes on this database: one character for CHAR. */
  fun getSpecificLengthByJdbcTypeCode(jdbcTypeCode: Int): Int? = if (jdbcTypeCode == Types.CHAR || jdbcTypeCode == Types.NCHAR) 1 else null

  fun isJdbcTypeCodeLengthAvailable(jdbcTypeCode: Int): Boolean = MappingType.find(null, jdbcTypeCode)?.parameter == MappingType.SqlTypeParameter.LENGTH

  /** A type stored as a string (a Locale, a ZoneId) that takes a length when the attribute gives one. */
  fun isCompatibleStringType(datatype: Datatype): Boolean = MappingType.find(datatype, null)?.liquibaseType == "varchar"
}
