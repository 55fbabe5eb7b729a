// Stand-in for the JPA model's utilities: ORM wrappers, annotation readers, generics and the project's libraries.
package com.intellij.jpa.jpb.model.util

import com.intellij.codeInsight.AnnotationUtil
import com.intellij.jpa.jpb.model.backend.ds.DataSourceLoader
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.core.model.AbstractRdbmsStore
import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.EntityPsi
import com.intellij.jpa.jpb.model.model.GenericGenerator
import com.intellij.jpa.jpb.model.model.SequenceGenerator
import com.intellij.jpa.jpb.model.orm.OrmFramework
import com.intellij.jpa.jpb.model.orm.jpa.model.AbstractJpaOrmEntity
import com.intellij.jpa.jpb.model.orm.jpa.model.CustomJpaOrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMember

fun PsiElement.module(): Module? = ModuleUtilCore.findModuleForPsiElement(this)

object OrmUtil {
  /** The ORM view of a JPA entity, as the Liquibase plug-in hands it to a diff model provider. */
  fun getOrmEntity(entity: Entity): OrmEntity = CustomJpaOrmEntity(entity)

  fun getEntityByOrmEntity(ormEntity: OrmEntity): Entity? = (ormEntity as? AbstractJpaOrmEntity)?.entity

  fun getEntityAttributeByOrmEntityAttributes(ormAttribute: OrmEntityAttribute): EntityAttribute? = ormAttribute as? EntityAttribute

  fun getOrmEntityFqn(ormEntity: OrmEntity): String? = getEntityByOrmEntity(ormEntity)?.fqn ?: ormEntity.classPsiPointer?.element?.qualifiedName

  /** The data store of that framework associated with the class's module. */
  fun getAssociatedDataStore(psiClass: PsiClass, framework: OrmFramework): AbstractRdbmsStore? {
    val module = psiClass.module() ?: return null
    return DataSourceLoader.getInstance(module.project).getReverseEngineeringDataStores(framework).firstOrNull { module in it.modules }
  }
}

object EntityUtil {
  private val sequenceGeneratorAnnotations = arrayOf("jakarta.persistence.SequenceGenerator", "javax.persistence.SequenceGenerator")

  @JvmStatic
  fun getPsiClass(entity: Entity, project: Project): PsiClass? = (entity as? EntityPsi)?.psiClass
    ?: (EntitySearch.getInstance(project).findEntityByQualifiedName(entity.fqn) as? EntityPsi)?.psiClass

  /** The member of that name declared in the class or a superclass. */
  fun findMember(psiClass: PsiClass, name: String): PsiMember? =
    generateSequence(psiClass) { it.superClass }.firstNotNullOfOrNull { c -> c.members.firstOrNull { it.name == name } }

  @JvmStatic
  fun getSequenceGenerator(member: PsiMember): SequenceGenerator? =
    AnnotationUtil.findAnnotation(member, *sequenceGeneratorAnnotations)?.let {
      SequenceGenerator(it.string("name")!!, it.string("sequenceName"), it.attributes["initialValue"] as Int? ?: 1,
                        it.attributes["allocationSize"] as Int? ?: 50)
    }

  @JvmStatic
  fun getSequenceGeneratorName(member: PsiMember): String? = getSequenceGenerator(member)?.name

  @JvmStatic
  fun getGenericGenerator(member: PsiMember): GenericGenerator? =
    AnnotationUtil.findAnnotation(member, "org.hibernate.annotations.GenericGenerator")?.let { GenericGenerator(it.string("name")!!, it.string("strategy")!!) }

  /** The entity whose class or id declares the sequence generator of that name. */
  @JvmStatic
  fun getEntityWithGenerator(project: Project, generatorName: String): EntityPsi? =
    EntitySearch.getInstance(project).entities.filterIsInstance<EntityPsi>().firstOrNull { it.sequenceGenerator?.name == generatorName }

  /** Hibernate 6 gives each entity a sequence of its own. */
  @JvmStatic
  fun isSequencePerEntityStrategy(project: Project): Boolean = JpaUtils.isHibernate6Project(project, null)

  @JvmStatic
  fun getHibernateDefaultIncrementSize(project: Project): Int = if (JpaUtils.isHibernate6Project(project, null)) 50 else 1

  private fun PsiAnnotation.string(name: String) = attributes[name] as String?
}

object AttributeUtil {
  /** The type that the entity class gives a member declared with a type parameter of a generic superclass. */
  @JvmStatic
  fun getResolvedGenericAttrType(entityClass: PsiClass, member: PsiMember): Datatype? {
    var bindings = emptyMap<String, String>()
    var current: PsiClass? = entityClass
    while (current != null && current != member.containingClass) {
      val superClass = current.superClass ?: return null
      val outer = bindings
      bindings = superClass.typeParameters.zip(current.superTypeArguments.map { outer[it] ?: it }).toMap()
      current = superClass
    }
    val fqn = bindings[member.typeName] ?: return null
    return Datatypes.BasicDatatype.getInstanceStrict(fqn) ?: EntitySearch.getInstance(entityClass.project).findEntityByQualifiedName(fqn)
  }
}

object JpaUtils {
  private fun hibernateVersion(project: Project, module: Module?): Int? = (module?.let { listOf(it) } ?: project.modules)
    .flatMap { it.libraries }.firstOrNull { it.startsWith("org.hibernate.orm:hibernate-core:") || it.startsWith("org.hibernate:hibernate-core:") }
    ?.substringAfterLast(':')?.substringBefore('.')?.toIntOrNull()

  @JvmStatic
  @JvmOverloads
  fun isHibernateProject(project: Project, module: Module? = null): Boolean = hibernateVersion(project, module) != null

  @JvmStatic
  fun isHibernate6Project(project: Project, module: Module?): Boolean = (hibernateVersion(project, module) ?: 0) >= 6

  @JvmStatic
  fun isEclipseLinkProject(project: Project): Boolean = project.modules.any { m -> m.libraries.any { it.startsWith("org.eclipse.persistence:") } }
}

object HPsiUtil {
  @JvmStatic
  fun getFirstClass(file: PsiFile): PsiClass? = file.classes.firstOrNull()
}

object StudioAnnotationUtil {
  /** The qualified class name that a class-valued annotation attribute names. */
  @JvmStatic
  fun getDeclaredReferenceFqnStringValue(annotation: PsiAnnotation, attribute: String): String? = annotation.attributes[attribute] as String?
}
