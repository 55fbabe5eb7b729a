/*
 * Checks which database sequences the provider derives from generated ids, each rendered as
 * optional catalog and schema, then the name, then start/increment. A case adds entities whose id
 * has a given strategy and generator name. It then lists sequences over every entity the project's
 * search finds, for the sample's database type and an optional schema.
 */
package com.intellij.liquibase.jpa.orm

import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.jpa.jpb.model.model.EntityAttribute.GeneratedStrategy
import com.intellij.jpa.jpb.model.model.EntityAttributePsi
import com.intellij.jpa.jpb.model.model.EntityPsi
import com.intellij.liquibase.jpa.example.PetClinic
import com.intellij.liquibase.jpa.example.SampleProject
import com.intellij.liquibase.jpa.orm
import liquibase.structure.core.Catalog
import liquibase.structure.core.Schema
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SequencesTest {
  private val sample = SampleProject()

  private fun SampleProject.sequences(schema: Schema? = null) =
    provider.getSequences(project, EntitySearch.getInstance(project).entities.map { orm(it) }, dbType, schema)
      .map { listOfNotNull(it.schema?.catalogName, it.schema?.name, it.name).joinToString(".") + " ${it.startValue}/${it.incrementBy}" }

  private fun SampleProject.generated(name: String, strategy: GeneratedStrategy, generator: String? = null, idType: BasicDatatype = BasicDatatype.Long,
                                      init: EntityPsi.(EntityAttributePsi) -> Unit = {}) =
    entity("test.$name") {
      // init receives the id attribute, so a case can annotate the id member or change the entity.
      val id = attribute("id", idType) { isId = true; generatedStrategy = strategy; generatorName = generator }
      init(id)
    }

  @Test
  fun `sequences of the sample model through the registered provider`() {
    // The clinic's two generators, in the order the search returns them, with their own start and
    // step.
    assertEquals(listOf("vet_seq 1/50", "pet_sequence 1/10"), PetClinic().sample.sequences())
  }

  @Test
  fun `generators by name, on the entity or another one, else Hibernate's defaults, each name once`() = with(sample) {
    generated("BigOrder", GeneratedStrategy.AUTO)
    generated("Named", GeneratedStrategy.AUTO, "gen")
    generated("Item", GeneratedStrategy.SEQUENCE, "cls") { psiClass.annotate("jakarta.persistence.SequenceGenerator", "name" to "cls", "initialValue" to 5) }
    generated("Other", GeneratedStrategy.SEQUENCE, "cls")
    // BigOrder has no generator name, so it gets the default <Entity>_seq at 1/50. gen also takes
    // the defaults, and cls, declared on Item, starts at 5. Other reuses cls, so cls is listed
    // once.
    assertEquals(listOf("BigOrder_seq 1/50", "gen 1/50", "cls 5/50"), sequences())
    // With the Hibernate 5.6.15 library, the first entry becomes a single hibernate_sequence at
    // 1/1.
    module.libraries[1] = "org.hibernate:hibernate-core:5.6.15.Final"
    assertEquals("hibernate_sequence 1/1", sequences().first())
  }

  @Test
  fun `MySQL AUTO, non-sequence generic generators, non-numeric ids, mapped superclasses and single-table children give none`() {
    // On MySQL, an AUTO id yields no sequence.
    assertEquals(emptyList<String>(), SampleProject(dbType = DbType.MYSQL).run { generated("Auto", GeneratedStrategy.AUTO); sequences() })
    with(sample) {
      // A generic generator named uuid with the uuid2 strategy is not a sequence.
      generated("Uuid", GeneratedStrategy.AUTO, "uuid") { it.member.annotate("org.hibernate.annotations.GenericGenerator", "name" to "uuid", "strategy" to "uuid2") }
      // A String id is not numeric, so AUTO adds nothing.
      generated("Text", GeneratedStrategy.AUTO, idType = BasicDatatype.String)
      generated("Base", GeneratedStrategy.AUTO) { isMappedSuperclass = true }
      val root = generated("Root", GeneratedStrategy.SEQUENCE, "root_seq")
      // Leaf has no table, and its AUTO id adds nothing. Only Root's explicit root_seq remains.
      entity("test.Leaf", table = null, parent = root) { attribute("id", BasicDatatype.Long) { isId = true; generatedStrategy = GeneratedStrategy.AUTO } }
      assertEquals(listOf("root_seq 1/50"), sequences())
    }
  }

  @Test
  fun `the given schema, else the entity's schema and catalog`() = with(sample) {
    generated("Sale", GeneratedStrategy.AUTO) { schema = "sales"; catalog = "shop" }
    // Without a given schema, the entity's own schema and catalog qualify the name.
    assertEquals(listOf("shop.sales.Sale_seq 1/50"), sequences())
    // A given schema replaces both the entity's catalog and its schema.
    assertEquals(listOf("main.public.Sale_seq 1/50"), sequences(Schema(Catalog("main"), "public")))
  }
}
