/*
 * Exercises the quick fix offered for an unresolved column reference in JPA entity code: which
 * references get the fix, what the fix hands to the diff-changelog action when applied, and how an
 * action event holding only a file resolves to a data store. Fixes come from every registered
 * provider through collectQuickFixes. useStore replaces the loader's stores in place, so each step
 * of the second test depends on the state left by the step before it.
 */
package com.intellij.liquibase.jpa

import com.intellij.codeInspection.LocalQuickFixOnPsiElement
import com.intellij.jpa.DataSourceRelatedReferenceFixProvider
import com.intellij.jpa.ORMReferencesUtil.DataSourceRelatedReference
import com.intellij.jpa.jpb.model.action.creation.EventDataProviderEP
import com.intellij.jpa.jpb.model.backend.ds.DataSourceLoader
import com.intellij.jpa.jpb.model.core.model.AbstractRdbmsStore
import com.intellij.jpa.jpb.model.core.model.DbProperties
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.liquibase.action.CreateDiffLiquibaseChangeLog
import com.intellij.liquibase.jpa.example.SampleProject
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class QuickFixTest {
  private val sample = SampleProject()
  private val entity = sample.entityWithId("Thing")
  /**
   * An element at the entity's first member, which makes the reference sit inside the entity
   * class.
   */
  private val inEntity = PsiElement(entity.psiClass.members.first())

  /**
   * Runs every registered fix provider on a reference to the column "missing"; a case can vary the
   * element and the ORM framework.
   */
  private fun fixes(element: PsiElement = inEntity, framework: OrmFramework = JpaOrmFramework) =
    DataSourceRelatedReferenceFixProvider.collectQuickFixes(DataSourceRelatedReference(element, framework, "missing"))

  /**
   * Empties the loader's store list and adds a single JPA store of the given database type for the
   * module. It returns that list so a caller can empty it again.
   */
  private fun useStore(dbType: DbType, module: Module = sample.module) = DataSourceLoader.getInstance(sample.project).dataStores.apply {
    clear()
    add(AbstractRdbmsStore("other", DbProperties(dbType), setOf(JpaOrmFramework), setOf(module)))
  }

  @Test
  fun `a reference inside an entity gets the fix, which hands the entity's data store to the diff action`() {
    val fix = fixes().single() as LocalQuickFixOnPsiElement
    // Text, family name and the 16-pixel icon width are compared together as one list.
    assertEquals(listOf("Create Liquibase diff changelog", "Create Liquibase diff changelog", 16),
                 listOf(fix.getText(), fix.getFamilyName(), (fix as Iconable).getIcon(0).iconWidth))
    // Applying the fix reaches the diff action, whose last recorded request must carry the
    // sample's own data store and project.
    fix.applyFix()
    val action = ActionManager.getInstance().getAction("CreateDiffLiquibaseChangeLog") as CreateDiffLiquibaseChangeLog
    assertSame(sample.dataStore, action.requests.last().dataStore)
    assertSame(sample.project, action.requests.last().project)
  }

  @Test
  fun `no fix without a provider for the framework, Liquibase in the module, a data store, the class's store or a database Liquibase diffs`() {
    // A framework with no registered provider gets no fix.
    assertEquals(0, fixes(framework = object : OrmFramework {}).size)
    // With only a ClickHouse store, a reference inside the entity gets no fix. A reference on the
    // file itself, outside any class, still gets one.
    useStore(DbType("ClickHouse", "clickhouse"))
    assertEquals(0, fixes().size)
    assertEquals(1, fixes(PsiElement(sample.file)).size)
    // A store that belongs to another module is not the class's store, so the reference inside the
    // entity gets no fix.
    useStore(DbType.POSTGRES, Module("other", sample.project))
    assertEquals(0, fixes().size)
    // apply returns the store list, so clear leaves the loader with no store at all; even the
    // file-level reference then gets nothing.
    useStore(DbType.POSTGRES).clear()
    assertEquals(0, fixes(PsiElement(sample.file)).size)
    useStore(DbType.POSTGRES)
    // Dropping the module's first library removes the fix, which is the title's case of Liquibase
    // missing from the module.
    sample.module.libraries.removeAt(0)
    assertEquals(0, fixes().size)
  }

  @Test
  fun `an event with only a file gets the store of the file's first class`() {
    // The data context answers only PSI_FILE, so the provider has nothing but the file to work
    // from.
    val event = AnActionEvent.createFromDataContext("test", null) { if (CommonDataKeys.PSI_FILE.`is`(it)) sample.file else null }
    assertSame(sample.dataStore, EventDataProviderEP.EP_NAME.extensionList.single().getDataStore(event))
    // A file holding no classes has no first class and gives a null store.
    val empty = AnActionEvent.createFromDataContext("test", null) { if (CommonDataKeys.PSI_FILE.`is`(it)) PsiFile("Empty.java", sample.module) else null }
    assertEquals(null, EventDataProviderEP.EP_NAME.extensionList.single().getDataStore(empty))
  }
}
