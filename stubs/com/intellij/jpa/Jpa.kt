// Stand-in for the JPA plug-in's column references and its inspection of unresolved ones.
package com.intellij.jpa

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UElement
import org.jetbrains.uast.getParentOfType

object ORMReferencesUtil {
  /** A reference from entity code to a column of the data store that [ormFramework] maps. */
  class DataSourceRelatedReference<T : PsiElement>(val element: T, val ormFramework: OrmFramework, val columnName: String)

  /** The class that encloses the element. */
  fun getTargetClass(element: UElement): PsiClass? = element.getParentOfType<UClass>(strict = false)?.javaPsi
}

interface DataSourceRelatedReferenceFixProvider {
  fun getQuickFixes(reference: ORMReferencesUtil.DataSourceRelatedReference<*>): Array<LocalQuickFix>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<DataSourceRelatedReferenceFixProvider>("com.intellij.jpa.dataSourceRelatedReferenceFixProvider")

    /** What the inspection of unresolved columns offers: the fixes of every registered provider. */
    fun collectQuickFixes(reference: ORMReferencesUtil.DataSourceRelatedReference<*>): List<LocalQuickFix> =
      EP_NAME.extensionList.flatMap { it.getQuickFixes(reference).asList() }
  }
}
