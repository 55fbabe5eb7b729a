// Stand-in for the JPA model's database types, each with the short name Liquibase knows it by.
package com.intellij.jpa.jpb.model.core.model.dbtype

open class DbType(val name: String, val liquibaseShortName: String) {
  override fun toString() = name

  companion object {
    @JvmField val POSTGRES = DbType("PostgreSQL", "postgresql")
    @JvmField val MARIA = DbType("MariaDB", "mariadb")
    @JvmField val MYSQL: DbType = MysqlType()
  }
}

class MysqlType : DbType("MySQL", "mysql")
