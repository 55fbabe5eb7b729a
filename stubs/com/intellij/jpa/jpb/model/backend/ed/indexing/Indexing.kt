// Stand-in for the JPA model's index of the project's entities and of the custom types and converters they name.
package com.intellij.jpa.jpb.model.backend.ed.indexing

import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass

class EntitySearch {
  /** Every entity, mapped superclass and embeddable of the project. */
  val entities = mutableListOf<Entity>()

  fun findEntityByQualifiedName(fqn: String?): Entity? = entities.firstOrNull { it.fqn == fqn }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EntitySearch = project.getService(EntitySearch::class.java)!!
  }
}

/** A Hibernate @Type or @Convert class. */
open class CustomTypeModel(val typeClass: PsiClass?)

/** A JPA AttributeConverter and the database-side type it converts to. */
class JpaConverterModel(typeClass: PsiClass?, val dbTypeFqn: String) : CustomTypeModel(typeClass)
