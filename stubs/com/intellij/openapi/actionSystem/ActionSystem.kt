// Stand-in for the IDE's action system: actions, events, data keys, and the actions other plug-ins register.
package com.intellij.openapi.actionSystem

import com.intellij.liquibase.action.CreateDiffLiquibaseChangeLog
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
  fun `is`(dataId: String): Boolean = name == dataId
}

object CommonDataKeys {
  @JvmField val PROJECT = DataKey<Project>("project")
  @JvmField val PSI_FILE = DataKey<PsiFile>("psi.File")
  @JvmField val PSI_ELEMENT = DataKey<PsiElement>("psi.Element")
}

/**
 * Empty here, unlike the IDE's Presentation, which carries an action's text, icon and visibility.
 */
class Presentation

class AnActionEvent(private val dataContext: DataContext) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key.name) as T?

  companion object {
    // Place and presentation are dropped here, unlike the IDE's event, which keeps both.
    @JvmStatic
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext) = AnActionEvent(dataContext)
  }
}

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
}

/** The actions that the Liquibase plug-in registers, by id. */
class ActionManager private constructor() {
  private val actions = mapOf<String, AnAction>("CreateDiffLiquibaseChangeLog" to CreateDiffLiquibaseChangeLog())

  fun getAction(id: String): AnAction? = actions[id]

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
