// Stand-in for the JPA model's extension point that tells an action which data store its context belongs to.
package com.intellij.jpa.jpb.model.action.creation

import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

interface EventDataProviderEP {
  fun getDataStore(event: AnActionEvent): DataStore?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<EventDataProviderEP>("com.intellij.jpa.jpb.model.eventDataProvider")
  }
}
