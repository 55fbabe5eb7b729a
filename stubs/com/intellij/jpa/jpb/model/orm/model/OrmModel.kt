// Stand-in for the JPA model's framework-neutral view of entities and attributes.
package com.intellij.jpa.jpb.model.orm.model

import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.psi.PsiClass
import com.intellij.psi.SmartPsiElementPointer

interface OrmEntity {
  val ormFramework: OrmFramework
  val classPsiPointer: SmartPsiElementPointer<PsiClass>?
}

interface OrmEntityAttribute {
  val name: String
}
