// Stand-in for the JPA model's ORM searcher: which entities embed an embeddable.
package com.intellij.jpa.jpb.model.orm.ep

import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.util.OrmUtil

class OrmSearcher(val framework: OrmFramework) {
  /** The persistent entities that embed the embeddable, with the attributes that embed it. */
  fun findEmbeddedEntityOwner(embeddable: OrmEntity): Map<OrmEntity, List<EntityAttribute>> {
    val entity = OrmUtil.getEntityByOrmEntity(embeddable) ?: return emptyMap()
    val project = entity.module?.project ?: return emptyMap()
    return EntitySearch.getInstance(project).entities.filter(Entity::isPersistentEntity)
      .associate { owner -> OrmUtil.getOrmEntity(owner) to owner.attributes.filter { it.type == entity } }
      .filterValues { it.isNotEmpty() }
  }

  companion object {
    fun getForFramework(framework: OrmFramework): OrmSearcher = OrmSearcher(framework)
  }
}
