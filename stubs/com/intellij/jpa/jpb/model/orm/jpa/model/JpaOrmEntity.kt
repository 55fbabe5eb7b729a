// Stand-in for the JPA model's ORM view of a JPA entity.
package com.intellij.jpa.jpb.model.orm.jpa.model

import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityPsi
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.psi.PsiClass
import com.intellij.psi.SmartPsiElementPointer

abstract class AbstractJpaOrmEntity(val entity: Entity) : OrmEntity {
  override val ormFramework: OrmFramework get() = JpaOrmFramework
  override val classPsiPointer: SmartPsiElementPointer<PsiClass>? get() = (entity as? EntityPsi)?.let { SmartPsiElementPointer(it.psiClass) }
  val isMappedSuperclass: Boolean get() = entity.isMappedSuperclass
  val isEmbeddable: Boolean get() = entity.isEmbeddable

  override fun toString() = entity.fqn
}

class CustomJpaOrmEntity(entity: Entity) : AbstractJpaOrmEntity(entity)
