// Stand-in for the JPA model's attribute: what the IDE reads from a persistent field and its annotations.
package com.intellij.jpa.jpb.model.model

import com.intellij.jpa.jpb.model.backend.ed.indexing.CustomTypeModel
import com.intellij.jpa.jpb.model.model.constraint.Constraint
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.util.EntityUtil
import com.intellij.jpa.jpb.model.util.annotation.JoinTable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMember

open class EntityAttribute : OrmEntityAttribute {
  override var name: String = ""
  var type: Datatype = Datatypes.BasicDatatype.String
  var column: String? = null
  var isId = false
  var isUnique = false
  var isNaturalId = false
  var isLob = false
  var isNationalized = false
  var isGenericType = false
  var mappingType: MappingType? = null
  var cardinality: Cardinality? = null
  var mappedBy: String? = null
  var targetEntityFqn: String? = null
  /** Join column -> its referencedColumnName (null when it names none). */
  val joinColumns = LinkedHashMap<String, String?>()
  var joinTable: JoinTable = JoinTable.NULL_ANNOTATION
  var collectionTable: CollectionTable? = null
  val attributeOverrides = mutableListOf<AttributeOverride>()
  var foreignKey: ForeignKeyModel? = null
  var converter: CustomTypeModel? = null
  var onDeleteAction: OnDeleteAction? = null
  var generatedStrategy: GeneratedStrategy? = null
  var generatorName: String? = null
  var sequenceOrTableGeneratorName: String? = null
  var initialValue = 1
  var allocationSize = 50
  var temporalType: TemporalType? = null
  var timeZoneStorageType: TimeZoneStorageType? = null
  var enumType: EnumType? = null
  var length: String? = null
  var precision = 0
  var scale = 0
  var columnDefinition: String? = null
  var comment: String? = null
  var defaultValue: String? = null
  var jdbcTypeCode: Int? = null
  val constraints = mutableListOf<Constraint>()
  open val psiElement: PsiElement? get() = null

  val referencedColumnName: String? get() = joinColumns.values.firstOrNull { !it.isNullOrEmpty() }
  val isClass: Boolean get() = type is Entity
  val isEmbedded: Boolean get() = mappingType == MappingType.EMBEDDED
  val isDatatype: Boolean get() = type is Datatypes.BasicDatatype
  val isEnum: Boolean get() = type is com.intellij.jpa.jpb.model.model.EnumType
  val isCardinalityMany: Boolean get() = cardinality == Cardinality.ONE_TO_MANY || cardinality == Cardinality.MANY_TO_MANY
  /** An association to an entity whose id is an embeddable (a composite key). */
  val isCompKeyType: Boolean get() = ((type as? Entity)?.idAttributeOrNull?.type as? Entity)?.isEmbeddable == true
  val concatJoinColumns: String get() = joinColumns.keys.joinToString(",")
  val processedLength: Int? get() = length?.toIntOrNull() ?: 255
  val ddlManipulationColumn: String? get() = column?.let { DbIdentifierHelper.trimEscapeQuotes(it, false) }
  val clearValidColumnName: String get() = DbIdentifierHelper.convertToClearValidIdentifier(column)

  /** The column definition of the entity's override, else the attribute's own. */
  fun getColumnDefinition(entity: Entity?): String? =
    entity?.getAttributeOverrideEx(name)?.columnDefinition?.ifEmpty { null } ?: columnDefinition

  /** The element collection's table, named `<Entity>_<attribute>` when its annotation names none. */
  fun getCollectionTable(entity: Entity?): CollectionTable? =
    collectionTable?.let { it.copy(name = it.name ?: "${entity?.fqn?.substringAfterLast('.')}_$name") }

  override fun toString() = name

  enum class MappingType { ASSOCIATION, EMBEDDED }
  enum class OnDeleteAction { NO_ACTION, CASCADE, RESTRICT, SET_NULL, SET_DEFAULT }
  enum class Cardinality { ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY }
  enum class TemporalType { DATE, TIME, TIMESTAMP }
  enum class TimeZoneStorageType { NATIVE, NORMALIZE, NORMALIZE_UTC, COLUMN, AUTO, DEFAULT }
  enum class EnumType { ORDINAL, STRING }
  enum class GeneratedStrategy { AUTO, IDENTITY, SEQUENCE, TABLE, UUID }

  companion object {
    @JvmField
    val GENERIC_GENERATOR_SEQUENCE_STRATEGIES = setOf(
      "sequence", "seqhilo", "enhanced-sequence", "org.hibernate.id.SequenceGenerator", "org.hibernate.id.enhanced.SequenceStyleGenerator",
    )
  }
}

/** An attribute read from its source member. */
class EntityAttributePsi(val member: PsiMember, val entity: Entity) : EntityAttribute() {
  override val psiElement: PsiElement get() = member
  val isValid: Boolean get() = member.containingFile != null

  init {
    name = member.name
  }
}

/** An attribute known by its owner entity, whose member is looked up when needed. */
open class EntityAttributeModel : EntityAttribute() {
  var ownerEntity: Entity? = null

  fun findMember(project: Project): PsiMember? = ownerEntity?.let { EntityUtil.getPsiClass(it, project) }?.let { EntityUtil.findMember(it, name) }
}

/** A detached copy of an attribute, whose column, type and mapping a caller may change. */
class CachedEntityAttributeModel : EntityAttributeModel() {
  fun copyFrom(attribute: EntityAttribute) {
    for (field in EntityAttribute::class.java.declaredFields.filterNot { java.lang.reflect.Modifier.isStatic(it.modifiers) }) {
      field.isAccessible = true
      field.set(this, field.get(attribute))
    }
    ownerEntity = (attribute as? EntityAttributeModel)?.ownerEntity ?: (attribute as? EntityAttributePsi)?.entity
  }

  fun setColumnPhysical(column: String?) {
    this.column = column
  }
}
