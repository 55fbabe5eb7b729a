// Stand-in for the Liquibase plug-in's type mapping: which Liquibase type a Java type or JDBC type code is written as.
package com.intellij.liquibase.orm.config

import com.intellij.jpa.jpb.model.model.Datatype
import java.sql.Types

class MappingType(val liquibaseType: String, val parameter: SqlTypeParameter? = null) {
  enum class SqlTypeParameter { LENGTH, PRECISION_AND_SCALE }

  companion object {
    private val LENGTH = SqlTypeParameter.LENGTH
    private val DECIMAL = SqlTypeParameter.PRECISION_AND_SCALE

    private val byDatatype = mapOf(
      "java.lang.String" to MappingType("varchar", LENGTH), "java.lang.Character" to MappingType("char", LENGTH),
      "java.lang.Short" to MappingType("smallint"), "java.lang.Integer" to MappingType("int"), "java.lang.Long" to MappingType("bigint"),
      "java.lang.Double" to MappingType("double"), "java.math.BigDecimal" to MappingType("decimal", DECIMAL),
      "java.math.BigInteger" to MappingType("numeric", DECIMAL), "java.lang.Boolean" to MappingType("boolean"),
      "byte[]" to MappingType("varbinary"), "java.sql.Clob" to MappingType("clob"), "java.sql.Blob" to MappingType("blob"),
      "java.sql.Date" to MappingType("date"), "java.time.LocalDate" to MappingType("date"),
      "java.sql.Time" to MappingType("time"), "java.time.OffsetTime" to MappingType("time"),
      "java.sql.Timestamp" to MappingType("timestamp"), "java.time.LocalDateTime" to MappingType("timestamp"),
      "java.time.OffsetDateTime" to MappingType("timestamp"), "java.time.ZonedDateTime" to MappingType("timestamp"),
      "java.time.ZoneOffset" to MappingType("varchar", LENGTH), "java.net.InetAddress" to MappingType("varchar", LENGTH),
      "java.util.UUID" to MappingType("uuid"), "java.time.ZoneId" to MappingType("varchar"), "java.util.Locale" to MappingType("varchar"),
    )

    private val byJdbcTypeCode = mapOf(
      Types.VARCHAR to MappingType("varchar", LENGTH), Types.CHAR to MappingType("char", LENGTH),
      Types.LONGVARCHAR to MappingType("varchar", LENGTH), Types.DECIMAL to MappingType("decimal", DECIMAL),
      Types.NUMERIC to MappingType("numeric", DECIMAL), Types.SMALLINT to MappingType("smallint"), Types.INTEGER to MappingType("int"),
      Types.BIGINT to MappingType("bigint"), Types.CLOB to MappingType("clob"), Types.BLOB to MappingType("blob"),
      Types.TIME_WITH_TIMEZONE to MappingType("time with time zone"), Types.TIMESTAMP_WITH_TIMEZONE to MappingType("timestamp with time zone"),
    )

    /** The mapping of the JDBC type code when the table has one, else of the Java type. */
    fun find(datatype: Datatype?, jdbcTypeCode: Int?): MappingType? = jdbcTypeCode?.let(byJdbcTypeCode::get) ?: datatype?.let { byDatatype[it.fqn] }
  }
}
