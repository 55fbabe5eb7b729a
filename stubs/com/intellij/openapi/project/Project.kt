// Stand-in for the IDE's project: its modules and its project services, created as plugin.xml declares them.
package com.intellij.openapi.project

import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.module.Module

class Project(val name: String) {
  val modules = mutableListOf<Module>()
  private val services = mutableMapOf<Class<*>, Any?>()

  /** The project service of that type: the implementation plugin.xml declares for it, else the class itself when it is concrete. */
  fun <T : Any> getService(serviceClass: Class<T>): T? = serviceClass.cast(services.getOrPut(serviceClass) {
    val implementation = PluginDescriptors.extensions("com.intellij.projectService")
      .firstOrNull { it.getAttribute("serviceInterface") == serviceClass.name }?.getAttribute("serviceImplementation")
    // Unlike the IDE, any concrete class is served, registered or not.
    val type = implementation?.let { Class.forName(it) } ?: serviceClass.takeUnless { it.isInterface }
    type?.let { PluginDescriptors.create(it, this) }
  })
}

object ProjectUtil {
  @JvmStatic
  fun getModules(project: Project): Array<Module> = project.modules.toTypedArray()
}
