// Stand-in for the IDE's annotation lookup on a source member.
package com.intellij.codeInsight

import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiMember

object AnnotationUtil {
  /** The member's annotation with one of those qualified names. */
  @JvmStatic
  fun findAnnotation(owner: PsiMember, vararg qualifiedNames: String): PsiAnnotation? =
    owner.annotations.firstOrNull { it.qualifiedName in qualifiedNames }
}
