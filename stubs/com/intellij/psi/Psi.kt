// Stand-in for the IDE's source tree (PSI): a file holds classes, a class holds members, a member holds annotations.
package com.intellij.psi

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

open class PsiElement(val parent: PsiElement?) {
  open val project: Project get() = parent!!.project
  open val containingFile: PsiFile? get() = parent?.containingFile
}

class PsiFile(val name: String, val module: Module) : PsiElement(null) {
  val classes = mutableListOf<PsiClass>()
  override val project: Project get() = module.project
  override val containingFile: PsiFile get() = this
}

/** A field or method; [typeName] is its declared type as written (a class name or a type parameter). */
open class PsiMember(val name: String, parent: PsiElement?, val typeName: String? = null) : PsiElement(parent) {
  val annotations = mutableListOf<PsiAnnotation>()
  val containingClass: PsiClass? get() = parent as? PsiClass

  init {
    containingClass?.members?.add(this)
  }
}

/** A class; [superTypeArguments] are the type arguments it gives its [superClass]'s [typeParameters]. */
class PsiClass(
  val qualifiedName: String,
  file: PsiFile,
  val superClass: PsiClass? = null,
  val typeParameters: List<String> = emptyList(),
  val superTypeArguments: List<String> = emptyList(),
) : PsiMember(qualifiedName.substringAfterLast('.'), file) {
  val members = mutableListOf<PsiMember>()

  init {
    file.classes += this
  }
}

class PsiAnnotation(val qualifiedName: String, owner: PsiMember, val attributes: Map<String, Any?> = emptyMap()) : PsiElement(owner) {
  init {
    owner.annotations += this
  }
}

/**
 * Holds a fixed element, unlike the IDE's pointer, which re-finds it after edits.
 */
class SmartPsiElementPointer<T : PsiElement>(val element: T?)
