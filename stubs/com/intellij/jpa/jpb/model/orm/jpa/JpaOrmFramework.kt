// Stand-in for the JPA model's JPA framework.
package com.intellij.jpa.jpb.model.orm.jpa

import com.intellij.jpa.jpb.model.orm.OrmFramework

object JpaOrmFramework : OrmFramework {
  override fun toString() = "JPA"
}
