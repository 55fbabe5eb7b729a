/*
 * Decides whether an unresolved data-source reference gets the create-diff-changelog quick fix.
 * The checks run in order, and the first one that fails returns an empty array. A diff model
 * provider must exist for the framework, Liquibase must be supported for the element's module, and
 * reverse-engineering data stores must exist. Inside a class, that class's own data store must
 * also support diff for its database type.
 */
package com.intellij.liquibase.jpa

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.jpa.DataSourceRelatedReferenceFixProvider
import com.intellij.jpa.ORMReferencesUtil
import com.intellij.jpa.jpb.model.backend.ds.DataSourceLoader
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.liquibase.orm.LiquibaseHelper
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider
import com.intellij.liquibase.orm.util.isDiffSupported
import com.intellij.openapi.module.ModuleUtilCore
import org.jetbrains.uast.UClass
import org.jetbrains.uast.getParentOfType
import org.jetbrains.uast.toUElement

class LiquibaseUnresolvedColumnFixProvider : DataSourceRelatedReferenceFixProvider {
  override fun getQuickFixes(reference: ORMReferencesUtil.DataSourceRelatedReference<*>): Array<LocalQuickFix> {
    // The provider returned here is discarded; only whether one exists matters.
    OrmDiffModelProvider.findForFramework(reference.ormFramework) ?: return emptyArray()
    val project = reference.element.project
    if (!LiquibaseHelper.getInstance(project).isLiquibaseSupported(
        project,
        ModuleUtilCore.findModuleForPsiElement(reference.element)
      )
    ) return emptyArray()
    if (DataSourceLoader.getInstance(project).getReverseEngineeringDataStores(reference.ormFramework).isEmpty()) return emptyArray()
    // Data store checks apply only when the reference sits inside a class
    reference.element.toUElement()?.getParentOfType<UClass>(strict = true)?.javaPsi?.let { javaClass ->
      val dataSource = OrmUtil.getAssociatedDataStore(javaClass, reference.ormFramework) ?: return emptyArray()
      // A class with no associated data store already returned no fix; this also rules out
      // database types without diff support.
      if (!isDiffSupported(reference.ormFramework, dataSource.dbProperties.type)) return emptyArray()
    }
    // References outside any class reach this point after only the project-level checks.
    return arrayOf(CreateDiffChangeLogActionFix(reference))
  }
}
