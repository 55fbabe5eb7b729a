// Stand-in for the IDE's quick fixes: applying a fix on an element runs it on that element's file.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface LocalQuickFix {
  fun getFamilyName(): String

  fun applyFix()
}

abstract class LocalQuickFixOnPsiElement(private val element: PsiElement) : LocalQuickFix {
  abstract fun getText(): String

  open fun startInWriteAction(): Boolean = true

  abstract fun invoke(project: Project, psiFile: PsiFile, startElement: PsiElement, endElement: PsiElement)

  override fun applyFix() = invoke(element.project, element.containingFile!!, element, element)
}
