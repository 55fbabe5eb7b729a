// Stand-in for the Liquibase plug-in's message bundle (messages/LiquibaseBundle.properties).
package com.intellij.liquibase.core.msg

import java.util.ResourceBundle

object LiquibaseResourceBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.LiquibaseBundle") }

  @JvmStatic
  fun message(key: String): String = bundle.getString(key)
}
