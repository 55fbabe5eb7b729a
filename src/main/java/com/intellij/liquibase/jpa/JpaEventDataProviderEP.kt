/*
 * Finds the relational data store behind an action event for JPA. It resolves an entity class from
 * the event's PSI element through ORM references, or else from the first class in the event's
 * file. It then asks OrmUtil for the store tied to that class under the JPA framework.
 */
package com.intellij.liquibase.jpa

import com.intellij.jpa.ORMReferencesUtil
import com.intellij.jpa.jpb.model.action.creation.EventDataProviderEP
import com.intellij.jpa.jpb.model.core.model.AbstractRdbmsStore
import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.util.HPsiUtil
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import org.jetbrains.uast.toUElement

class JpaEventDataProviderEP : EventDataProviderEP {
  override fun getDataStore(event: AnActionEvent): DataStore? = getRdbmsDataStore(event)

  fun getRdbmsDataStore(event: AnActionEvent): AbstractRdbmsStore? {
    val element = event.getData(CommonDataKeys.PSI_ELEMENT)?.toUElement()
    // If an element is present but resolves to no target class, the result is null; the file
    // fallback applies only when PSI_ELEMENT is absent or has no UAST form.
    return if (element != null) {
      ORMReferencesUtil.getTargetClass(element)?.let { OrmUtil.getAssociatedDataStore(it, JpaOrmFramework) }
    }
    else {
      event.getData(CommonDataKeys.PSI_FILE)?.let { HPsiUtil.getFirstClass(it) }?.let { OrmUtil.getAssociatedDataStore(it, JpaOrmFramework) }
    }
  }
}
