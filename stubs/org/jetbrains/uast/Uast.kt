// Stand-in for UAST: a language-neutral view over the source tree, walked up through the elements' parents.
package org.jetbrains.uast

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

open class UElement(val sourcePsi: PsiElement) {
  val uastParent: UElement? get() = sourcePsi.parent?.toUElement()
}

class UClass(val javaPsi: PsiClass) : UElement(javaPsi)

fun PsiElement.toUElement(): UElement = if (this is PsiClass) UClass(this) else UElement(this)

inline fun <reified T : UElement> UElement.getParentOfType(strict: Boolean = true): T? =
  generateSequence(if (strict) uastParent else this) { it.uastParent }.filterIsInstance<T>().firstOrNull()
