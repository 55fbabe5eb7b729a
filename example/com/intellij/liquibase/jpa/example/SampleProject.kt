// The host's part of a run: a sample project built the way a user's code declares it (modules, entity classes, a data store).
package com.intellij.liquibase.jpa.example

import com.intellij.jpa.jpb.model.backend.ds.DataSourceLoader
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.core.model.AbstractRdbmsStore
import com.intellij.jpa.jpb.model.core.model.DbProperties
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute.Cardinality
import com.intellij.jpa.jpb.model.model.EntityAttribute.EnumType
import com.intellij.jpa.jpb.model.model.EntityAttribute.GeneratedStrategy
import com.intellij.jpa.jpb.model.model.EntityAttribute.MappingType
import com.intellij.jpa.jpb.model.model.EntityAttribute.OnDeleteAction
import com.intellij.jpa.jpb.model.model.EntityAttributePsi
import com.intellij.jpa.jpb.model.model.EntityPsi
import com.intellij.jpa.jpb.model.model.CollectionTable
import com.intellij.jpa.jpb.model.model.EnumType as EnumDatatype
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.util.annotation.JoinTable
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.persistence.facet.PersistenceFacet
import com.intellij.persistence.facet.PersistenceUnit
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMember

/** A project with one module (Liquibase and Hibernate 6), a JPA facet naming [namingStrategy], and a data store of [dbType]. */
class SampleProject(namingStrategy: String? = null, val dbType: DbType = DbType.POSTGRES) {
  val project = Project("petclinic")
  val module = Module("app", project).apply {
    libraries += listOf("org.liquibase:liquibase-core:4.33.0", "org.hibernate.orm:hibernate-core:6.4.4.Final")
    // A null strategy gives the persistence unit an empty property map rather than a null value.
    facets += PersistenceFacet(listOf(PersistenceUnit("petclinic", namingStrategy?.let { mapOf("hibernate.physical_naming_strategy" to it) }.orEmpty())))
  }
  val file = PsiFile("PetClinic.java", module)
  val dataStore = AbstractRdbmsStore("petclinic-db", DbProperties(dbType), setOf(JpaOrmFramework), setOf(module))
  /**
   * Both are getters: each read builds a new context or repeats the lookup. The `!!` throws if no
   * provider is registered for JPA.
   */
  val context get() = LiquibaseGenerationContext(project, dbType)
  val provider get() = OrmDiffModelProvider.findForFramework(JpaOrmFramework)!!

  init {
    // The store is registered at construction, so each SampleProject adds exactly one data store
    // to its project's loader.
    DataSourceLoader.getInstance(project).dataStores += dataStore
  }

  /** An entity class (table: its simple name); [superTypeArguments] are what it gives its generic [parent]. */
  fun entity(fqn: String, table: String? = fqn.substringAfterLast('.'), parent: EntityPsi? = null, typeParameters: List<String> = emptyList(),
             superTypeArguments: List<String> = emptyList(), init: EntityPsi.() -> Unit = {}): EntityPsi {
    // The parent's class becomes the superclass, and the type arguments say what this class passes
    // to the parent's type parameters.
    val psiClass = PsiClass(fqn, file, parent?.psiClass, typeParameters, superTypeArguments)
    return EntityPsi(psiClass).also {
      // Table and parent are set and the entity is registered before `init` runs. Attributes added
      // in `init` therefore land on an entity that lookups can already find.
      it.table = table
      it.parent = parent
      EntitySearch.getInstance(project).entities += it
      it.init()
    }
  }

  /** A persistent field: a basic one has its name as column (a String of length 255), an association none until it is joined. */
  fun EntityPsi.attribute(name: String, type: Datatype, typeName: String = type.fqn, init: EntityAttributePsi.() -> Unit = {}) =
    EntityAttributePsi(PsiMember(name, psiClass, typeName), this).also {
      it.type = type
      // An entity-typed attribute gets no column here; it gets one only through joinColumn.
      if (type !is Entity) it.column = name
      // The default is set before `init`, so `init` can override it. For example, Owner.name
      // changes it to "100" and Pet.notes clears it to null.
      if (type == BasicDatatype.String) it.length = "255"
      attributes += it
      it.init()
    }

  fun EntityAttributePsi.joinColumn(column: String, referencedColumn: String? = null) {
    this.column = column
    // A referenced column of null means none was given. Calling again with the same column
    // replaces the entry, and `column` keeps the last value.
    joinColumns[column] = referencedColumn
  }

  /**
   * The pairs become the annotation's attribute map; if a key repeats, the last value wins.
   */
  fun PsiMember.annotate(fqn: String, vararg attributes: Pair<String, Any?>) = PsiAnnotation(fqn, this, mapOf(*attributes))
}

/** The pet clinic: owners with pets, pets seen by vets, dogs as a JOINED subclass of pets. */
class PetClinic(namingStrategy: String? = "org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy", dbType: DbType = DbType.POSTGRES) {
  val sample = SampleProject(namingStrategy, dbType)
  val address: EntityPsi
  val owner: EntityPsi
  val vet: EntityPsi
  val pet: EntityPsi
  val dog: EntityPsi

  init {
    with(sample) {
      // With a null table, Address is only embedded into Owner through its `address` attribute.
      address = entity("petclinic.Address", table = null) {
        isEmbeddable = true
        attribute("street", BasicDatatype.String)
        attribute("city", BasicDatatype.String)
      }
      owner = entity("petclinic.Owner", "owner") {
        attribute("id", BasicDatatype.Long) { isId = true; generatedStrategy = GeneratedStrategy.IDENTITY }
        attribute("name", BasicDatatype.String) { isUnique = true; length = "100" }
        attribute("email", BasicDatatype.String) { isNaturalId = true }
        attribute("address", address) { mappingType = MappingType.EMBEDDED }
      }
      // A mapped superclass with type parameter ID. Its id is typed by the name "ID", and Vet
      // passes java.lang.Long as the argument for it.
      val base = entity("petclinic.BaseEntity", table = null, typeParameters = listOf("ID")) {
        isMappedSuperclass = true
        attribute("id", BasicDatatype.getInstance("ID"), "ID") { isId = true; isGenericType = true; generatedStrategy = GeneratedStrategy.AUTO }
      }
      vet = entity("petclinic.Vet", parent = base, superTypeArguments = listOf("java.lang.Long")) {
        attribute("name", BasicDatatype.String)
      }
      pet = entity("petclinic.Pet", "pet") {
        inheritanceType = Entity.InheritanceType.JOINED
        attribute("id", BasicDatatype.Long) {
          // The generator name "pet_seq" matches the annotation's `name`, while the sequence
          // itself is called "pet_sequence" with an allocation size of 10.
          isId = true; generatedStrategy = GeneratedStrategy.SEQUENCE; generatorName = "pet_seq"
          member.annotate("jakarta.persistence.SequenceGenerator", "name" to "pet_seq", "sequenceName" to "pet_sequence", "allocationSize" to 10)
        }
        // joinColumn is called without a referenced column, so "owner_id" maps to null.
        attribute("owner", owner) { cardinality = Cardinality.MANY_TO_ONE; joinColumn("owner_id") }
        attribute("kind", EnumDatatype("petclinic.PetKind")) { enumType = EnumType.STRING; length = "20" }
        attribute("weight", BasicDatatype.BigDecimal) { precision = 6; scale = 2 }
        attribute("notes", BasicDatatype.String) { isLob = true; length = null }
        attribute("vets", vet) { cardinality = Cardinality.MANY_TO_MANY; joinTable = JoinTable("pet_vet") }
        // The explicit column "nickname" replaces the default "nicknames", and the unique flag
        // applies to that collection column.
        attribute("nicknames", BasicDatatype.String) { collectionTable = CollectionTable(); column = "nickname"; isUnique = true }
      }
      // This is added only after `pet` exists, because Owner and Pet refer to each other.
      // `mappedBy` names Pet's "owner" attribute.
      owner.attribute("pets", pet) { cardinality = Cardinality.ONE_TO_MANY; mappedBy = "owner"; onDeleteAction = OnDeleteAction.CASCADE }
      // Pet uses JOINED inheritance, so Dog has its own "dog" table and lists only its own
      // attribute, breed.
      dog = entity("petclinic.Dog", "dog", parent = pet) {
        attribute("breed", BasicDatatype.String)
      }
    }
  }
}
