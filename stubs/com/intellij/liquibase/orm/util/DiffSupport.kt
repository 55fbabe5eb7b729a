// Stand-in for the Liquibase plug-in's check that a diff can be made: a provider for the framework, a database Liquibase knows.
package com.intellij.liquibase.orm.util

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider
import liquibase.database.DatabaseFactory

fun isDiffSupported(framework: OrmFramework, dbType: DbType): Boolean =
  OrmDiffModelProvider.findForFramework(framework) != null &&
  DatabaseFactory.getInstance().implementedDatabases.any { it.shortName == dbType.liquibaseShortName }
