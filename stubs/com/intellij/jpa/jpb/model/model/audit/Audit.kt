// Stand-in for the JPA model's Envers audit tables: an audited entity's audit table and its attributes.
package com.intellij.jpa.jpb.model.model.audit

import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.EntityAttributePsi

class AuditEntity(val auditedEntity: Entity) : Entity()

class AuditEntityAttribute(val auditedAttribute: EntityAttributePsi) : EntityAttribute()

/** The revision attribute of an audit table. */
class RevAttribute : EntityAttribute()
