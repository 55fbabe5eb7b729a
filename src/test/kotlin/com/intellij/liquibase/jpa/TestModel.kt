/*
 * Extensions on SampleProject that the ORM tests combine: entities with a Long id, many-to-one
 * attributes with a join column, the ORM view of an entity, and its foreign keys. foreignKeys
 * renders each key through toString, so tests compare plain strings.
 */
package com.intellij.liquibase.jpa

import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute.Cardinality
import com.intellij.jpa.jpb.model.model.EntityAttributePsi
import com.intellij.jpa.jpb.model.model.EntityPsi
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.liquibase.jpa.example.SampleProject

/** An entity `test.<name>` with a Long id, in table `<name>` lower-cased. */
fun SampleProject.entityWithId(name: String, table: String? = name.lowercase(), parent: EntityPsi? = null, init: EntityPsi.() -> Unit = {}) =
  entity("test.$name", table, parent) {
    // The id attribute is added before init runs, so it comes first in the entity's attributes.
    attribute("id", BasicDatatype.Long) { isId = true }
    init()
  }

/**
 * The join column is the attribute name plus "_id", so "city" gives city_id. init runs last and
 * can change the join columns or add to them.
 */
fun SampleProject.manyToOne(owner: EntityPsi, name: String, target: Entity, init: EntityAttributePsi.() -> Unit = {}) =
  owner.attribute(name, target) { cardinality = Cardinality.MANY_TO_ONE; joinColumn("${name}_id"); init() }

fun SampleProject.orm(entity: Entity) = OrmUtil.getOrmEntity(entity)

fun SampleProject.foreignKeys(entity: Entity) = provider.getForeignKeys(context, orm(entity)).map { it.toString() }
