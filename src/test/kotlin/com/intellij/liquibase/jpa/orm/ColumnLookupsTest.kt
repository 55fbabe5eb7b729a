/*
 * Checks two lookups of the registered provider: finding an entity attribute from a column name,
 * and listing the join tables and collection tables of the sample clinic's model. The first case
 * uses the camel-case-to-underscores naming strategy.
 */
package com.intellij.liquibase.jpa.orm

import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.model.AttributeOverride
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.liquibase.jpa.entityWithId
import com.intellij.liquibase.jpa.example.PetClinic
import com.intellij.liquibase.jpa.example.SampleProject
import com.intellij.liquibase.jpa.orm
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ColumnLookupsTest {
  @Test
  fun `an attribute override's column under the naming strategy wins, compared without case or quotes`() =
    with(SampleProject("org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy")) {
      val person = entityWithId("Person") {
        attribute("firstName", BasicDatatype.String)
        attribute("nickName", BasicDatatype.String)
        attributeOverrides += AttributeOverride("nickName", "aliasName")
      }
      // Quoted upper-case "FIRST_NAME" still finds firstName. "alias_name" finds nickName through
      // its override, so nickName's strategy-derived name nick_name no longer matches, and neither
      // does "missing".
      val found = listOf("\"FIRST_NAME\"", "alias_name", "nick_name", "missing")
        .map { provider.findAttributeByColumnName(project, orm(person), person.attributes, it)?.name }
      assertEquals(listOf("firstName", "nickName", null, null), found)
    }

  @Test
  fun `join and collection tables of the sample model`() = with(PetClinic().sample) {
    val entities = EntitySearch.getInstance(project).entities.map { orm(it) }
    // Join tables are keyed by table name and point to the owning entity and attribute, here
    // pet_vet to Pet.vets.
    assertEquals(mapOf("pet_vet" to "petclinic.Pet.vets"), provider.getJoinTables(project, entities).mapValues { "${it.value.entity.fqn}.${it.value.attribute.name}" })
    val collectionTables = provider.getCollectionTables(project, entities)
    // The collection table name keeps the entity's case, Pet_nicknames.
    assertEquals(listOf("Pet_nicknames"), collectionTables.map { it.attribute.getCollectionTable(it.entity)?.name })
  }
}
