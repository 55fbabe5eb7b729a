// Stand-in for the IDE's plug-in loader: extensions and services come only from the META-INF/plugin.xml files on the class path.
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptors {
  private val declared: List<Pair<String, Element>> by lazy {
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      val blocks = document.getElementsByTagName("extensions")
      (0 until blocks.length).map { blocks.item(it) as Element }.flatMap { block ->
        val children = block.childNodes
        (0 until children.length).mapNotNull { children.item(it) as? Element }
          .map { "${block.getAttribute("defaultExtensionNs")}.${it.tagName}" to it }
      }
    }
  }

  /** The declarations of the extension point with that qualified name, in the order the descriptors give them. */
  fun extensions(qualifiedName: String): List<Element> = declared.filter { it.first == qualifiedName }.map { it.second }

  /** Creates a class as the IDE does: through a constructor taking the given argument, else the no-argument one. */
  fun create(type: Class<*>, argument: Any? = null): Any {
    val constructor = type.declaredConstructors.firstOrNull { argument != null && it.parameterTypes.singleOrNull()?.isInstance(argument) == true }
    return constructor?.newInstance(argument) ?: type.getDeclaredConstructor().newInstance()
  }
}

class ExtensionPointName<T : Any>(val name: String) {
  /** One instance a registered implementation, created on first use. */
  val extensionList: List<T> by lazy {
    @Suppress("UNCHECKED_CAST")
    PluginDescriptors.extensions(name).map { PluginDescriptors.create(Class.forName(it.getAttribute("implementation"))) as T }
  }
}
