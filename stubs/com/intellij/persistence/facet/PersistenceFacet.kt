// Stand-in for the JPA plug-in's persistence facet: the persistence units of persistence.xml and their properties.
package com.intellij.persistence.facet

import com.intellij.facet.Facet

class PersistenceUnit(val name: String, val properties: Map<String, String> = emptyMap())

open class PersistenceFacet(val persistenceUnits: List<PersistenceUnit>) : Facet() {
  /** The unit's physical naming strategy class, or null when it names none. */
  open fun getNamingStrategy(unit: PersistenceUnit): String? = unit.properties["hibernate.physical_naming_strategy"]
}
