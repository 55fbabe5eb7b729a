// Stand-in for the IDE's markers of user-visible intention texts.
package com.intellij.codeInspection.util

@Target(AnnotationTarget.TYPE)
annotation class IntentionName

@Target(AnnotationTarget.TYPE)
annotation class IntentionFamilyName
