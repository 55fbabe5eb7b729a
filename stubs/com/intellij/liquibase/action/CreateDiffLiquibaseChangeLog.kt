// Stand-in for the Liquibase plug-in's diff changelog action: instead of opening its dialog, it records what it was asked.
package com.intellij.liquibase.action

import com.intellij.jpa.jpb.model.action.creation.EventDataProviderEP
import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project

class CreateDiffLiquibaseChangeLog : AnAction() {
  class Request(val project: Project?, val dataStore: DataStore?)

  val requests = mutableListOf<Request>()

  /** The data store comes from the first registered provider that knows the event's context. */
  override fun actionPerformed(e: AnActionEvent) {
    requests += Request(e.getData(CommonDataKeys.PROJECT), EventDataProviderEP.EP_NAME.extensionList.firstNotNullOfOrNull { it.getDataStore(e) })
  }
}
