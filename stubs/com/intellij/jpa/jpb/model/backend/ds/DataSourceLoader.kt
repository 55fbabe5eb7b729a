// Stand-in for the JPA model's data stores: the database connections of the project and the modules each serves.
package com.intellij.jpa.jpb.model.backend.ds

import com.intellij.jpa.jpb.model.core.model.AbstractRdbmsStore
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.openapi.project.Project

class DataSourceLoader {
  val dataStores = mutableListOf<AbstractRdbmsStore>()

  /** The data stores configured for that framework's reverse engineering and diffs. */
  fun getReverseEngineeringDataStores(framework: OrmFramework): List<AbstractRdbmsStore> = dataStores.filter { framework in it.frameworks }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DataSourceLoader = project.getService(DataSourceLoader::class.java)!!
  }
}
