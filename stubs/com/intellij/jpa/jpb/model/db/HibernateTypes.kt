// Stand-in for the JPA model's Hibernate type tables: Hibernate 6 JDBC types and the hibernate-types library's types.
package com.intellij.jpa.jpb.model.db

import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.openapi.project.Project
import java.sql.Types

/** Hibernate 6's JdbcType classes (`org.hibernate.type.descriptor.jdbc.<Name>JdbcType`) and the SQL type codes they stand for. */
enum class HibernateSqlType(private val className: String, val sqlCode: Int) {
  VARCHAR("Varchar", Types.VARCHAR),
  CHAR("Char", Types.CHAR),
  LONGVARCHAR("LongVarchar", Types.LONGVARCHAR),
  DECIMAL("Decimal", Types.DECIMAL),
  NUMERIC("Numeric", Types.NUMERIC),
  INTEGER("Integer", Types.INTEGER),
  BIGINT("Bigint", Types.BIGINT),
  CLOB("Clob", Types.CLOB),
  BLOB("Blob", Types.BLOB);

  fun equalsByCode(code: Int?): Boolean = code == sqlCode

  companion object {
    @JvmStatic
    fun findByJdbcTypeFqn(fqn: String): HibernateSqlType? = entries.firstOrNull { "org.hibernate.type.descriptor.jdbc.${it.className}JdbcType" == fqn }
  }
}

/** The types of Vlad Mihalcea's hibernate-types library, in the package of the version the project uses. */
class VladmihalceaHibernateTypes(project: Project) {
  private val typePackage = if (project.modules.any { m -> m.libraries.any { it.startsWith("io.hypersistence:") } }) "io.hypersistence.utils.hibernate.type"
                            else "com.vladmihalcea.hibernate.type"

  @JvmField val JsonStringType: Datatype = Datatypes.BasicDatatype.getInstance("$typePackage.json.JsonStringType")
  @JvmField val ZoneId: Datatype = Datatypes.BasicDatatype.getInstance("java.time.ZoneId")

  companion object {
    @JvmStatic
    fun getInstance(project: Project): VladmihalceaHibernateTypes = project.getService(VladmihalceaHibernateTypes::class.java)!!
  }
}
