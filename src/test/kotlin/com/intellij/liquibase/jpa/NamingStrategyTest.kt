/*
 * Checks how the table name of an entity called PetOwner comes out of the physical naming strategy
 * set on a sample project's persistence facet. It also checks that a facet whose strategy lookup
 * throws makes the settings provider return null, with the exception text written to standard
 * error. Each case builds its own SampleProject, so a facet added in one test does not reach
 * another.
 */
package com.intellij.liquibase.jpa

import com.intellij.jpa.jpb.model.liquibase.ns.JpaFacetSettingsProvider
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.liquibase.jpa.example.SampleProject
import com.intellij.persistence.facet.PersistenceFacet
import com.intellij.persistence.facet.PersistenceUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class NamingStrategyTest {
  /**
   * Builds a fresh sample with the given strategy class name and converts "PetOwner". For example,
   * the camel-case-to-underscores strategy gives "pet_owner".
   */
  private fun tableName(strategy: String?) = SampleProject(strategy).run { PhysicalNamingStrategy.getInstance(project, module).toTableName("PetOwner") }

  @Test
  fun `the facet's strategy is read through the registered service, else names stay as written`() {
    // An unrecognised strategy class and a null strategy both leave the name as written, so two of
    // the three results stay "PetOwner".
    assertEquals(listOf("pet_owner", "PetOwner", "PetOwner"),
                 listOf("org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy", "com.acme.OwnStrategy", null).map(::tableName))
  }

  @Test
  fun `a facet that throws is logged and gives null`() = with(SampleProject()) {
    // Inserted at index 0 so the throwing facet comes before the sample's own facet in the
    // module's list.
    module.facets.add(0, object : PersistenceFacet(listOf(PersistenceUnit("broken"))) {
      override fun getNamingStrategy(unit: PersistenceUnit): String = throw IllegalStateException("broken persistence.xml")
    })
    val errors = ByteArrayOutputStream()
    val stderr = System.err
    // Standard error goes to a buffer so the logged message can be searched. The finally block
    // restores it even if the assertion fails, so later output does not land in this buffer.
    System.setErr(PrintStream(errors))
    try {
      assertNull(JpaFacetSettingsProvider.getInstance(project)!!.getPhysicalNamingStrategy())
    }
    finally {
      System.setErr(stderr)
    }
    assertTrue(errors.toString().contains("broken persistence.xml"))
  }
}
