// Stand-in for the JPA model's datatypes: the Java types an attribute can have.
package com.intellij.jpa.jpb.model.model

interface Datatype {
  val fqn: String
}

class EnumType(override val fqn: String) : Datatype

object Datatypes {
  /** A Java type; the known ones are the constants, found by their class name or its primitive or array alias. */
  class BasicDatatype private constructor(override val fqn: String, private val kind: Kind, val isKnownType: Boolean, private val alias: String?) : Datatype {
    private enum class Kind { NUMBER, STRING, OTHER }

    val isNumber: Boolean get() = kind == Kind.NUMBER
    val isString: Boolean get() = kind == Kind.STRING

    /** An unknown class that the JVM knows as Serializable. */
    val isSerializable: Boolean
      get() = runCatching { java.io.Serializable::class.java.isAssignableFrom(Class.forName(fqn)) }.getOrDefault(false)

    fun equalsWithPrimitive(other: Datatype?): Boolean = other === this || other != null && other.fqn == alias

    override fun toString() = fqn

    companion object {
      private val known = HashMap<String, BasicDatatype>()

      private fun of(fqn: String, kind: Kind = Kind.OTHER, alias: String? = null) =
        BasicDatatype(fqn, kind, true, alias).also { type -> known[fqn] = type; alias?.let { known[it] = type } }

      @JvmField val String = of("java.lang.String", Kind.STRING)
      @JvmField val Character = of("java.lang.Character", Kind.STRING, "char")
      @JvmField val Short = of("java.lang.Short", Kind.NUMBER, "short")
      @JvmField val Integer = of("java.lang.Integer", Kind.NUMBER, "int")
      @JvmField val Long = of("java.lang.Long", Kind.NUMBER, "long")
      @JvmField val Double = of("java.lang.Double", Kind.NUMBER, "double")
      @JvmField val BigDecimal = of("java.math.BigDecimal", Kind.NUMBER)
      @JvmField val BigInteger = of("java.math.BigInteger", Kind.NUMBER)
      @JvmField val Boolean = of("java.lang.Boolean", alias = "boolean")
      @JvmField val ByteArray = of("byte[]", alias = "java.lang.Byte[]")
      @JvmField val LobString = of("java.sql.Clob")
      @JvmField val Blob = of("java.sql.Blob")
      @JvmField val SqlDate = of("java.sql.Date")
      @JvmField val SqlTime = of("java.sql.Time")
      @JvmField val SqlTimestamp = of("java.sql.Timestamp")
      @JvmField val LocalDate = of("java.time.LocalDate")
      @JvmField val LocalDateTime = of("java.time.LocalDateTime")
      @JvmField val OffsetTime = of("java.time.OffsetTime")
      @JvmField val OffsetDateTime = of("java.time.OffsetDateTime")
      @JvmField val ZonedDateTime = of("java.time.ZonedDateTime")
      @JvmField val ZoneOffset = of("java.time.ZoneOffset")
      @JvmField val UUID = of("java.util.UUID")
      @JvmField val InetAddress = of("java.net.InetAddress")

      /** The known type of that name, else an unknown one. */
      @JvmStatic
      fun getInstance(fqn: String): BasicDatatype = known[fqn] ?: BasicDatatype(fqn, Kind.OTHER, false, null)

      /** The known type of that name, or null. */
      @JvmStatic
      fun getInstanceStrict(fqn: String?): BasicDatatype? = known[fqn]
    }
  }
}
