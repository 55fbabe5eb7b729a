// Stand-in for the JPA model's smaller parts: overrides, generators, join and collection tables, identifiers.
package com.intellij.jpa.jpb.model.model

class ForeignKeyModel(val noConstraintMode: Boolean)

/** An @AttributeOverride (or @AssociationOverride) of an attribute's column. */
class AttributeOverride(
  val name: String,
  val column: String,
  val isUnique: Boolean = false,
  val length: Int? = null,
  val precision: Int = 0,
  val scale: Int = 0,
  val columnDefinition: String? = null,
)

class SequenceGenerator(val name: String, val sequenceName: String?, val initialValue: Int = 1, val allocationSize: Int = 50) {
  var isSystemIdx = false
}

class GenericGenerator(val name: String, val strategy: String)

enum class IdGeneratedStrategy { AUTO, IDENTITY, SEQUENCE, TABLE, UUID, NONE }

/** An @CollectionTable: its name (null for the default), join columns, unique constraints and indexes. */
data class CollectionTable(
  val name: String? = null,
  val joinColumns: List<String> = emptyList(),
  val uniqueConstraints: List<Index> = emptyList(),
  val indexes: List<Index> = emptyList(),
)

/** An association mapped through a join table, with the entity that declares it. */
class JoinTableAttribute(val entity: Entity, val attribute: EntityAttribute)

/** An element collection, with the entity that declares it. */
class CollectionTableAttribute(val entity: Entity, val attribute: EntityAttribute)

object DbIdentifierHelper {
  private val quotes = charArrayOf('"', '`', '[', ']')

  /** The identifier without its escape quotes, lower-cased when asked. */
  @JvmStatic
  fun trimEscapeQuotes(identifier: String, toLowerCase: Boolean): String =
    identifier.trim(*quotes).let { if (toLowerCase) it.lowercase() else it }

  /** The identifier unquoted, with any character that is not valid in a plain identifier replaced by '_'. */
  @JvmStatic
  fun convertToClearValidIdentifier(identifier: String?): String =
    trimEscapeQuotes(identifier ?: "", false).replace(Regex("\\W"), "_")

  /** Whether two identifiers name the same object, without case or quotes. */
  @JvmStatic
  fun compareIdentifier(first: String?, second: String?): Boolean =
    first != null && second != null && trimEscapeQuotes(first, true) == trimEscapeQuotes(second, true)
}
