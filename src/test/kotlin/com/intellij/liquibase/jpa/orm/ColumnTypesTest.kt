/*
 * Checks how an entity attribute becomes a SQL column type. The provider first maps the attribute
 * to a Java type, then the context renders that type as SQL text. Most cases add attributes to the
 * Thing entity of the instance's sample. They cover column definitions, converters, temporal,
 * time-zone and enum settings, lengths and precision, associations, and unknown or non-JPA
 * attributes.
 */
package com.intellij.liquibase.jpa.orm

import com.intellij.jpa.jpb.model.backend.ed.indexing.CustomTypeModel
import com.intellij.jpa.jpb.model.backend.ed.indexing.JpaConverterModel
import com.intellij.jpa.jpb.model.model.AttributeOverride
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.EntityAttribute.EnumType
import com.intellij.jpa.jpb.model.model.EntityAttribute.TemporalType
import com.intellij.jpa.jpb.model.model.EntityAttribute.TimeZoneStorageType
import com.intellij.jpa.jpb.model.model.EntityPsi
import com.intellij.jpa.jpb.model.model.constraint.SizeConstraint
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.liquibase.jpa.entityWithId
import com.intellij.liquibase.jpa.example.PetClinic
import com.intellij.liquibase.jpa.example.SampleProject
import com.intellij.liquibase.jpa.manyToOne
import com.intellij.liquibase.jpa.orm
import com.intellij.liquibase.orm.UnknownType
import com.intellij.psi.PsiClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.sql.Types
import com.intellij.jpa.jpb.model.model.EnumType as EnumDatatype

class ColumnTypesTest {
  private val sample = SampleProject()
  private val thing = sample.entityWithId("Thing")

  /**
   * Looks the attribute up by name; first throws if the entity has no attribute of that name.
   */
  private fun SampleProject.sqlType(entity: EntityPsi, attribute: String) = sqlType(entity, entity.attributes.first { it.name == attribute })

  /**
   * Two steps: the provider's Java type for the attribute under the entity's ORM view, then the
   * context's SQL for that type.
   */
  private fun SampleProject.sqlType(entity: EntityPsi, attribute: EntityAttribute) = context.getSqlType(provider.getJavaType(context, orm(entity), attribute))

  /**
   * Adds an attribute to the shared Thing entity, so later lookups in the same case see it.
   */
  private fun add(name: String, type: com.intellij.jpa.jpb.model.model.Datatype, init: EntityAttribute.() -> Unit = {}) =
    with(sample) { thing.attribute(name, type) { init() } }

  @Test
  fun `column types of the sample model through the registered provider`() {
    val clinic = PetClinic()
    // Four Pet attributes plus Vet's id attribute, mapped in that order to the five expected
    // types.
    val types = listOf("owner", "kind", "weight", "notes").map { clinic.sample.sqlType(clinic.pet, it) } + clinic.sample.sqlType(clinic.vet, clinic.vet.idAttribute)
    assertEquals(listOf("BIGINT", "VARCHAR(20)", "DECIMAL(6, 2)", "TEXT", "BIGINT"), types)
  }

  @Test
  fun `a column definition wins, a converter gives its database type`() {
    add("own", BasicDatatype.String) { columnDefinition = "citext" }
    // The override is registered before its attribute exists. Its jsonb column definition still
    // decides the type of "overridden".
    thing.attributeOverrides += AttributeOverride("overridden", "overridden", columnDefinition = "jsonb")
    add("overridden", BasicDatatype.String)
    // The converter's database-side type, Integer, decides the column: INTEGER.
    add("converted", BasicDatatype.getInstance("test.Color")) { converter = JpaConverterModel(null, "java.lang.Integer") }
    // A custom type backed by BigDecimal, with precision 9 and no scale, gives DECIMAL(9).
    add("typed", BasicDatatype.getInstance("test.Money")) { converter = CustomTypeModel(PsiClass("java.math.BigDecimal", sample.file)); precision = 9 }
    assertEquals(listOf("citext", "jsonb", "INTEGER", "DECIMAL(9)"), listOf("own", "overridden", "converted", "typed").map { sample.sqlType(thing, it) })
  }

  @Test
  fun `temporal, time zone, enum and lob attributes`() {
    add("day", BasicDatatype.getInstance("java.util.Date")) { temporalType = TemporalType.DATE }
    add("moment", BasicDatatype.OffsetDateTime) { timeZoneStorageType = TimeZoneStorageType.NATIVE }
    add("local", BasicDatatype.ZonedDateTime) { timeZoneStorageType = TimeZoneStorageType.NORMALIZE }
    add("status", EnumDatatype("test.Status")) { enumType = EnumType.STRING }
    add("rank", EnumDatatype("test.Rank")) { enumType = EnumType.ORDINAL }
    add("picture", BasicDatatype.ByteArray) { isLob = true }
    val names = listOf("day", "moment", "local", "status", "rank", "picture")
    // DATE temporal gives date, NATIVE keeps the zone and NORMALIZE drops it. A STRING enum is
    // VARCHAR(255), an ORDINAL enum is SMALLINT, and a byte-array lob is OID.
    assertEquals(listOf("date", "TIMESTAMP with time zone", "TIMESTAMP WITHOUT TIME ZONE", "VARCHAR(255)", "SMALLINT", "OID"),
                 names.map { sample.sqlType(thing, it) })
    // Putting the Hibernate 5.6.15 coordinate in the second library slot turns the ordinal enum
    // into INTEGER.
    sample.module.libraries[1] = "org.hibernate:hibernate-core:5.6.15.Final"
    assertEquals("INTEGER", sample.sqlType(thing, "rank"))
  }

  @Test
  fun `length from @Size or the JDBC type, precision from @JdbcType`() {
    add("code", BasicDatatype.String) { constraints += SizeConstraint(max = 12) }
    add("flag", BasicDatatype.String) { jdbcTypeCode = Types.CHAR }
    add("amount", BasicDatatype.BigInteger) { precision = 20 }
    add("decimal", BasicDatatype.Long) { precision = 12; scale = 3 }
    (thing.attributes.last() as com.intellij.jpa.jpb.model.model.EntityAttributePsi).member.apply {
      with(sample) { annotate("org.hibernate.annotations.JdbcType", "value" to "org.hibernate.type.descriptor.jdbc.DecimalJdbcType") }
    }
    // @Size max 12 gives VARCHAR(12), JDBC CHAR gives CHAR(1), and a BigInteger of precision 20
    // gives numeric(20).
    assertEquals(listOf("VARCHAR(12)", "CHAR(1)", "numeric(20)", "DECIMAL(12, 3)"), listOf("code", "flag", "amount", "decimal").map { sample.sqlType(thing, it) })
  }

  @Test
  fun `an association takes the referenced column's type and length, an embeddable its owners' id type`() = with(sample) {
    val city = entityWithId("City") { attribute("code", BasicDatatype.String) { length = "10" } }
    // The join column city_id points at City's code, so the association takes code's String type
    // with length 10.
    manyToOne(thing, "city", city) { joinColumns["city_id"] = "code" }
    val place = entity("test.Place", table = null) { isEmbeddable = true }
    thing.attribute("place", place)
    // The embeddable place takes the id type of Thing, the one entity holding it, so it becomes
    // BIGINT.
    assertEquals(listOf("VARCHAR(10)", "BIGINT"), listOf("city", "place").map { sqlType(thing, it) })
    // Once Tower, whose id is a String, also embeds place, the same lookup throws
    // IllegalStateException.
    entity("test.Tower", "tower") { attribute("id", BasicDatatype.String) { isId = true }; attribute("place", place) }
    assertThrows<IllegalStateException> { sqlType(thing, "place") }
    // Makes Unit the result of the with block, and so the test's return type; otherwise the test
    // would return the caught exception.
    Unit
  }

  @Test
  fun `an unknown serializable type is a byte array, another unknown type is unknown, a non-JPA attribute throws`() = with(sample) {
    add("counter", BasicDatatype.getInstance("java.util.concurrent.atomic.AtomicLong"))
    add("mystery", BasicDatatype.getInstance("test.Mystery"))
    // AtomicLong is serializable, so it falls back to a byte array: BYTEA here.
    assertEquals("BYTEA", sqlType(thing, "counter"))
    // The last attribute is test.Mystery, which resolves to no known type, so its Java type is
    // UnknownType.
    assertTrue(provider.getJavaType(context, orm(thing), thing.attributes.last()) is UnknownType)
    val foreign = object : OrmEntityAttribute { override val name = "foreign" }
    // An attribute that is not a JPA one, passed with a null ORM entity, is rejected with exactly
    // this message.
    assertEquals("Attribute is not jpa", assertThrows<IllegalArgumentException> { provider.getJavaType(context, null, foreign) }.message)
  }
}
