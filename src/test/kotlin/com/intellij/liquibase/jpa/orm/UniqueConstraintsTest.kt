/*
 * Checks the unique constraints the provider reports for a table name, each rendered as
 * name(columns). For an entity's table they come from explicit table constraints, unique
 * attributes, overrides and natural ids. For join and collection tables no entity is passed, and
 * the tables are found among the entities given. The instance's sample uses the
 * camel-case-to-underscores naming strategy.
 */
package com.intellij.liquibase.jpa.orm

import com.intellij.jpa.jpb.model.model.AttributeOverride
import com.intellij.jpa.jpb.model.model.CollectionTable
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute.Cardinality
import com.intellij.jpa.jpb.model.model.Index
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.jpa.jpb.model.orm.jpa.model.AbstractJpaOrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.util.annotation.JoinTable
import com.intellij.liquibase.jpa.entityWithId
import com.intellij.liquibase.jpa.example.PetClinic
import com.intellij.liquibase.jpa.example.SampleProject
import com.intellij.liquibase.jpa.orm
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UniqueConstraintsTest {
  private val sample = SampleProject("org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy")

  /**
   * Passes the table name, the entity's ORM view or null, and the ORM view of each entity searched
   * for join and collection tables.
   */
  private fun SampleProject.unique(table: String, entity: OrmEntity?, vararg all: Entity) =
    provider.getUniqueConstraints(context, table, entity, all.map { orm(it) }).map { it.toString() }

  @Test
  fun `unique column and natural id of an entity through the registered provider`() {
    val clinic = PetClinic()
    // Owner's unique column and its natural id each give one constraint.
    assertEquals(listOf("uc_owner_name(name)", "uc_owner_email(email)"), clinic.sample.unique("owner", clinic.sample.orm(clinic.owner)))
  }

  @Test
  fun `explicit constraints keep the table's columns under the naming strategy, overrides win, the discriminator counts`() = with(sample) {
    val base = entity("test.Base", table = null) { isMappedSuperclass = true; attribute("code", BasicDatatype.String) { isUnique = true } }
    val root = entityWithId("Root", parent = base) {
      // ghost matches no column of the table and is dropped. DTYPE is kept as the discriminator of
      // this hierarchy, which has the table-less child Leaf.
      uniqueConstraints += Index("uc_explicit", listOf("firstName", "ghost", "DTYPE"), true, true)
      // The override renames the inherited code to root_code and makes it unique, giving
      // uc_root_root_code.
      attributeOverrides += AttributeOverride("code", "root_code", isUnique = true)
      // firstName and lastName are both natural ids and give one combined constraint. lastName,
      // being unique as well, also gets a constraint of its own.
      attribute("firstName", BasicDatatype.String) { isNaturalId = true }
      attribute("lastName", BasicDatatype.String) { isNaturalId = true; isUnique = true }
    }
    entity("test.Leaf", table = null, parent = root)
    assertEquals(listOf("uc_explicit(firstName, DTYPE)", "uc_root_lastName(lastName)", "uc_root_root_code(root_code)",
                        "uc_root_firstName_lastName(firstName, lastName)"), unique("root", orm(root)))
    // An ORM entity of a framework other than JPA still reports the explicit constraint first.
    val foreign = object : AbstractJpaOrmEntity(root) {
      override val ormFramework = object : OrmFramework {}
    }
    assertEquals("uc_explicit(firstName, DTYPE)", unique("root", foreign).first())
  }

  @Test
  fun `a join table has its explicit constraints, else one over its unique columns`() = with(sample) {
    val tag = entityWithId("Tag")
    val post = entityWithId("Post") {
      attribute("tags", tag) { cardinality = Cardinality.ONE_TO_MANY }
      attribute("labels", tag) { cardinality = Cardinality.MANY_TO_MANY; joinTable = JoinTable("post_label", uniqueConstraints = listOf(Index("uc_label", listOf("labels_id"), true, true))) }
    }
    // The one-to-many tags has the default join table post_tag, whose unique column tags_id gives
    // uc_<table>_<column>.
    assertEquals(listOf("uc_post_tag_tags_id(tags_id)"), unique("post_tag", null, post))
    // The join table's explicit constraint is used instead.
    assertEquals(listOf("uc_label(labels_id)"), unique("post_label", null, post))
  }

  @Test
  fun `a collection table has its explicit constraints and unique indexes, else one per unique column`() = with(sample) {
    val post = entityWithId("Post") {
      attribute("words", BasicDatatype.String) { collectionTable = CollectionTable("post_word"); isUnique = true }
      attribute("marks", BasicDatatype.String) {
        collectionTable = CollectionTable(uniqueConstraints = listOf(Index("uc_mark", listOf("marks"), true, true)),
                                          indexes = listOf(Index("ix_mark", listOf("marks"), false, false), Index("ux_mark", listOf("marks"), true, false)))
      }
    }
    // The unique words column in post_word gives one constraint, named after table and column.
    assertEquals(listOf("uc_post_word_words(words)"), unique("post_word", null, post))
    // marks lives in the default table Post_marks. It gets its explicit constraint plus the unique
    // index ux_mark; the non-unique ix_mark is left out.
    assertEquals(listOf("uc_mark(marks)", "ux_mark(marks)"), unique("Post_marks", null, post))
    // A table name that no entity owns gives an empty list.
    assertEquals(emptyList<String>(), unique("other", null, post))
  }
}
