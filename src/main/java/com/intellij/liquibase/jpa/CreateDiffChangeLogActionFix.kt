/*
 * A quick fix on a data-source-related ORM reference that runs the registered
 * "CreateDiffLiquibaseChangeLog" action instead of editing code itself. invoke looks up that
 * action, builds an event whose data context answers only with the project, the file and the start
 * element, and passes it to actionPerformed. The family name and the display text use the same
 * bundle message, and the icon comes from the JPA icon set.
 */
package com.intellij.liquibase.jpa

import com.intellij.codeInspection.LocalQuickFixOnPsiElement
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.codeInspection.util.IntentionName
import com.intellij.jpa.ORMReferencesUtil
import com.intellij.jpa.jpb.model.JpaIcons
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT
import com.intellij.openapi.actionSystem.CommonDataKeys.PSI_ELEMENT
import com.intellij.openapi.actionSystem.CommonDataKeys.PSI_FILE
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import javax.swing.Icon

@Suppress("IntentionDescriptionNotFoundInspection")
internal class CreateDiffChangeLogActionFix(reference: ORMReferencesUtil.DataSourceRelatedReference<*>) : LocalQuickFixOnPsiElement(reference.element),
                                                                                                          Iconable {
  override fun getFamilyName(): @IntentionFamilyName String = LiquibaseResourceBundle.message("action.CreateLiquibaseDiff.description")

  override fun getText(): @IntentionName String = LiquibaseResourceBundle.message("action.CreateLiquibaseDiff.description")

  /**
   * Returning false keeps the platform from wrapping invoke in a write action; invoke changes no
   * PSI itself and only dispatches another action.
   */
  override fun startInWriteAction(): Boolean = false

  override fun invoke(
    project: Project,
    psiFile: PsiFile,
    startElement: PsiElement,
    endElement: PsiElement,
  ) {
    // If no action is registered under this id, the fix does nothing at all.
    val createDiffAction: AnAction = ActionManager.getInstance()
                                       .getAction("CreateDiffLiquibaseChangeLog")
                                     ?: return
    val anActionEvent = anActionEvent(project, psiFile, startElement)
    createDiffAction.actionPerformed(anActionEvent)
  }

  /**
   * The event has no presentation, and its data context is a lambda keyed by data id: PROJECT,
   * PSI_FILE and PSI_ELEMENT resolve to the fix's arguments and every other key yields null, so
   * the action treats startElement as the selected element.
   */
  private fun anActionEvent(
    project: Project,
    file: PsiFile,
    startElement: PsiElement,
  ): AnActionEvent = AnActionEvent.createFromDataContext("LiquibaseUnresolvedColumnQuickFix", null, DataContext {
    when {
      PROJECT.`is`(it) -> project
      PSI_FILE.`is`(it) -> file
      PSI_ELEMENT.`is`(it) -> startElement
      else -> null
    }
  })

  override fun getIcon(flags: Int): Icon = JpaIcons.DiffLiquibaseChangelog
}
