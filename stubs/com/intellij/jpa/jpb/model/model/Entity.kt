// Stand-in for the JPA model's entity: what the IDE reads from an @Entity, @MappedSuperclass or @Embeddable class.
package com.intellij.jpa.jpb.model.model

import com.intellij.jpa.jpb.model.util.EntityUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass

open class Entity : Datatype {
  override var fqn: String = ""
  var table: String? = null
  var schema: String? = null
  var catalog: String? = null
  open val module: Module? get() = null
  var parent: Entity? = null
  /** The strategy declared by this class's @Inheritance, if any. */
  var inheritanceType: InheritanceType? = null
  var isMappedSuperclass = false
  var isEmbeddable = false
  val attributes = mutableListOf<EntityAttribute>()
  val uniqueConstraints = mutableListOf<Index>()
  val attributeOverrides = mutableListOf<AttributeOverride>()
  val primaryKeyJoinColumnNames = mutableListOf<String>()
  var primaryKeyReferencedColumnName: String? = null
  var discriminatorColumnName: String? = null
  var comment: String? = null
  open var sequenceGenerator: SequenceGenerator? = null
  var genericGenerator: GenericGenerator? = null

  val isPersistentEntity: Boolean get() = !isMappedSuperclass && !isEmbeddable
  val clearValidTable: String get() = DbIdentifierHelper.convertToClearValidIdentifier(table)
  val idAttributeOrNull: EntityAttribute? get() = attributes.firstOrNull { it.isId } ?: parent?.idAttributeOrNull
  val idAttribute: EntityAttribute get() = idAttributeOrNull ?: throw IllegalStateException("Id attribute is null for entity: $fqn")

  /** The override of that attribute declared here or on an ancestor. */
  fun getAttributeOverrideEx(name: String): AttributeOverride? =
    attributeOverrides.firstOrNull { it.name == name } ?: parent?.getAttributeOverrideEx(name)

  /** A basic attribute's column; an association's join columns, else `<attribute>_<referenced id column>`. */
  fun getColumnNames(project: Project, attribute: EntityAttribute): List<String> {
    val target = attribute.type as? Entity
    if (target == null || target.isEmbeddable) {
      return listOfNotNull(getAttributeOverrideEx(attribute.name)?.column?.ifEmpty { null } ?: attribute.column)
    }
    return attribute.joinColumns.keys.toList().ifEmpty {
      listOf(attribute.column ?: "${attribute.name}_${target.getColumnNames(project, target.idAttribute).first()}")
    }
  }

  override fun toString() = fqn

  enum class InheritanceType { SINGLE_TABLE, JOINED, TABLE_PER_CLASS }
}

/** An entity read from its source class: its generator comes from the class's or its id's @SequenceGenerator. */
class EntityPsi(val psiClass: PsiClass) : Entity() {
  override val module: Module? get() = psiClass.containingFile?.module
  override var sequenceGenerator: SequenceGenerator?
    get() = super.sequenceGenerator ?: EntityUtil.getSequenceGenerator(psiClass)
      ?: (idAttributeOrNull as? EntityAttributePsi)?.let { EntityUtil.getSequenceGenerator(it.member) }
    set(value) { super.sequenceGenerator = value }

  init {
    fqn = psiClass.qualifiedName
  }
}
