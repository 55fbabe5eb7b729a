// Stand-in for the JPA model's data stores: a relational database connection and the modules it is associated with.
package com.intellij.jpa.jpb.model.core.model

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.openapi.module.Module

interface DataStore {
  val name: String
}

class DbProperties(val type: DbType)

open class AbstractRdbmsStore(
  override val name: String,
  val dbProperties: DbProperties,
  val frameworks: Set<OrmFramework>,
  val modules: Set<Module>,
) : DataStore {
  override fun toString() = "$name (${dbProperties.type})"
}
