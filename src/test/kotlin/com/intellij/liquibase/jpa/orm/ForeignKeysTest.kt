/*
 * Checks the foreign keys the provider derives from entity mappings, each rendered as "name:
 * table(columns) -> table(columns)" with an ON DELETE part for associations. Key names are
 * FK_<TABLE>_ON_<name> in upper case, where name is the attribute or, for an inheritance child,
 * its key column. Separate cases cover which mappings add a key, which add none and which targets
 * throw. Each case builds on the sample held by the test instance.
 */
package com.intellij.liquibase.jpa.orm

import com.intellij.jpa.jpb.model.backend.ed.indexing.JpaConverterModel
import com.intellij.jpa.jpb.model.model.AttributeOverride
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute.Cardinality
import com.intellij.jpa.jpb.model.model.EntityAttribute.MappingType
import com.intellij.jpa.jpb.model.model.EntityAttribute.OnDeleteAction
import com.intellij.jpa.jpb.model.model.ForeignKeyModel
import com.intellij.jpa.jpb.model.util.annotation.JoinTable
import com.intellij.liquibase.jpa.entityWithId
import com.intellij.liquibase.jpa.example.PetClinic
import com.intellij.liquibase.jpa.example.SampleProject
import com.intellij.liquibase.jpa.foreignKeys
import com.intellij.liquibase.jpa.manyToOne
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ForeignKeysTest {
  private val sample = SampleProject()

  @Test
  fun `many-to-one and JOINED child through the registered provider`() {
    val clinic = PetClinic()
    // Pet's owner association deletes in cascade. The JOINED child Dog references pet's id and has
    // no ON DELETE part.
    assertEquals(listOf("FK_PET_ON_OWNER: pet(owner_id) -> owner(id) ON DELETE importedKeyCascade"), clinic.sample.foreignKeys(clinic.pet))
    assertEquals(listOf("FK_DOG_ON_ID: dog(id) -> pet(id)"), clinic.sample.foreignKeys(clinic.dog))
  }

  @Test
  fun `on delete is the attribute's own action, else NO_ACTION`() = with(sample) {
    val city = entityWithId("City")
    val house = entityWithId("House")
    // SET_NULL is kept as given. town, with no action, falls back to importedKeyNoAction.
    manyToOne(house, "city", city) { onDeleteAction = OnDeleteAction.SET_NULL }
    manyToOne(house, "town", city)
    assertEquals(listOf("FK_HOUSE_ON_CITY: house(city_id) -> city(id) ON DELETE importedKeySetNull",
                        "FK_HOUSE_ON_TOWN: house(town_id) -> city(id) ON DELETE importedKeyNoAction"), foreignKeys(house))
  }

  @Test
  fun `referenced columns are the explicit ones, else the target's primary key join columns`() = with(sample) {
    val city = entityWithId("City") { attribute("code", BasicDatatype.String) }
    // capital_id is the child's primary key join column. Once City is JOINED below, a reference to
    // Capital lands on capital(capital_id).
    val capital = entityWithId("Capital", parent = city) { primaryKeyJoinColumnNames += "capital_id" }
    city.inheritanceType = Entity.InheritanceType.JOINED
    val house = entityWithId("House")
    // The explicit referenced column makes city_id point at City's code rather than its id.
    manyToOne(house, "city", city) { joinColumns["city_id"] = "code" }
    manyToOne(house, "capital", capital)
    assertEquals(listOf("FK_HOUSE_ON_CITY: house(city_id) -> city(code) ON DELETE importedKeyNoAction",
                        "FK_HOUSE_ON_CAPITAL: house(capital_id) -> capital(capital_id) ON DELETE importedKeyNoAction"), foreignKeys(house))
    // The JOINED child's own key runs from capital_id to the parent's id.
    assertEquals(listOf("FK_CAPITAL_ON_CAPITAL_ID: capital(capital_id) -> city(id)"), foreignKeys(capital))
  }

  @Test
  fun `target entity, embedded association, unidirectional one-to-many, single-table child and mapped superclass add keys`() = with(sample) {
    val country = entityWithId("Country")
    val place = entity("test.Place", table = null) { isEmbeddable = true }
    // An association declared on the embeddable shows up on the table of the entity that embeds
    // it.
    manyToOne(place, "country", country)
    val audited = entity("test.Audited", table = null) { isMappedSuperclass = true }
    manyToOne(audited, "author", country)
    val person = entityWithId("Person", parent = audited) {
      // The override renames the embedded country column to home_country_id, while the key name
      // still uses the attribute name country.
      attribute("home", place) { mappingType = MappingType.EMBEDDED; attributeOverrides += AttributeOverride("country", "home_country_id") }
      // A basic type with targetEntityFqn counts as an association to Country, so nation_id gets a
      // key.
      attribute("nation", BasicDatatype.getInstance("test.Nation")) { targetEntityFqn = country.fqn; joinColumn("nation_id") }
      // A unidirectional one-to-many puts visitor_id on the target table country, pointing back at
      // person, so the key is listed under Country.
      attribute("visits", country) { cardinality = Cardinality.ONE_TO_MANY; joinColumn("visitor_id") }
    }
    // Child has no table of its own, so its school key lands on person's table.
    val child = entity("test.Child", table = null, parent = person)
    manyToOne(child, "school", country)
    // The expected order is the embedded key, then the entity's own attributes, then the child's
    // key, then the mapped superclass's key.
    assertEquals(listOf("FK_PERSON_ON_COUNTRY: person(home_country_id) -> country(id) ON DELETE importedKeyNoAction",
                        "FK_PERSON_ON_NATION: person(nation_id) -> country(id) ON DELETE importedKeyNoAction",
                        "FK_PERSON_ON_SCHOOL: person(school_id) -> country(id) ON DELETE importedKeyNoAction",
                        "FK_PERSON_ON_AUTHOR: person(author_id) -> country(id) ON DELETE importedKeyNoAction"), foreignKeys(person))
    assertEquals(listOf("FK_COUNTRY_ON_VISITS: country(visitor_id) -> person(id) ON DELETE importedKeyNoAction"), foreignKeys(country))
  }

  @Test
  fun `inverse one-to-one, join table, converter, NO_CONSTRAINT and a TABLE_PER_CLASS target add none`() = with(sample) {
    val city = entityWithId("City")
    val shape = entityWithId("Shape") { inheritanceType = Entity.InheritanceType.TABLE_PER_CLASS }
    entityWithId("Circle", parent = shape)
    val house = entityWithId("House")
    // An inverse one-to-one with mappedBy owns no column, so it adds no key; the same holds for
    // the deputy attribute below.
    house.attribute("mayor", city) { cardinality = Cardinality.ONE_TO_ONE; joinColumn("mayor_id"); mappedBy = "house" }
    house.attribute("deputy", BasicDatatype.getInstance("test.Deputy")) { targetEntityFqn = city.fqn; cardinality = Cardinality.ONE_TO_ONE; mappedBy = "house" }
    manyToOne(house, "joined", city) { joinTable = JoinTable("house_city") }
    manyToOne(house, "converted", city) { converter = JpaConverterModel(null, "java.lang.String") }
    // ForeignKeyModel(true) is the title's NO_CONSTRAINT case.
    manyToOne(house, "loose", city) { foreignKey = ForeignKeyModel(true) }
    // Shape uses TABLE_PER_CLASS inheritance, so a reference to it adds no key either.
    manyToOne(house, "shape", shape)
    assertEquals(emptyList<String>(), foreignKeys(house))
  }

  @Test
  fun `a target without table or without id throws`() = with(sample) {
    val house = entityWithId("House")
    manyToOne(house, "city", entity("test.City", table = null))
    // A target with no table fails, naming the target's fqn in the message.
    assertEquals("Cannot find table for entity: test.City", assertThrows<IllegalStateException> { foreignKeys(house) }.message)
    // clear drops every attribute of House, including its id, so only the street association is
    // checked next.
    house.attributes.clear()
    manyToOne(house, "street", entity("test.Street"))
    // test.Street is declared without any id attribute, so this time the lookup fails on the id.
    assertEquals("Id attribute is null for entity: test.Street", assertThrows<IllegalStateException> { foreignKeys(house) }.message)
  }
}
