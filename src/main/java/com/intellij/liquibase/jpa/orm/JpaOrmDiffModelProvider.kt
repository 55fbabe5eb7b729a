/*
 * Adapts the JPA entity model to the provider interface used for Liquibase diff and DDL
 * generation. Most methods convert the incoming OrmEntity or OrmEntityAttribute into a JPA Entity
 * or EntityAttribute through OrmUtil, then either read one property or delegate to a helper built
 * fresh for that call (foreign keys, unique constraints, types, sequences). When that conversion
 * fails, methods fall back to an empty list, null, false or IdGeneratedStrategy.NONE, while
 * getJavaType throws instead. Column naming comes from a PhysicalNamingStrategy resolved for the
 * project and the module of the entity's class PSI element.
 */
package com.intellij.liquibase.jpa.orm

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.core.model.dbtype.MysqlType
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.CollectionTableAttribute
import com.intellij.jpa.jpb.model.model.DbIdentifierHelper
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.IdGeneratedStrategy
import com.intellij.jpa.jpb.model.model.Index
import com.intellij.jpa.jpb.model.model.JoinTableAttribute
import com.intellij.jpa.jpb.model.orm.jpa.model.AbstractJpaOrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.service.JpabGeneratorManager
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.jpa.jpb.model.util.module
import com.intellij.jpa.orm.provider.JpaOrmMappingProvider
import com.intellij.liquibase.orm.JavaType
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.liquibase.orm.ddl.model.JForeignKey
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import liquibase.structure.core.Schema
import liquibase.structure.core.Sequence

class JpaOrmDiffModelProvider : JpaOrmMappingProvider(), OrmDiffModelProvider {

    /**
     * Only JPA entities that are neither mapped superclasses nor embeddables qualify; any other
     * OrmEntity implementation returns false.
     */
    override fun isDdlOnlyForTargetEntityAvailable(ormEntity: OrmEntity): Boolean =
        ormEntity is AbstractJpaOrmEntity && !ormEntity.isMappedSuperclass && !ormEntity.isEmbeddable

    override fun getNamingStrategy(project: Project, module: Module?): PhysicalNamingStrategy =
        PhysicalNamingStrategy.getInstance(project, module)

    override fun getComment(ormEntity: OrmEntity): String? = OrmUtil.getEntityByOrmEntity(ormEntity)?.comment

    override fun getForeignKeys(context: LiquibaseGenerationContext, ormEntity: OrmEntity): List<JForeignKey> {
        val entity = OrmUtil.getEntityByOrmEntity(ormEntity) ?: return emptyList()
        return JpaLiquibaseFkHelper(context).generateForeignKeysConstraints(entity)
    }

    override fun getUniqueConstraints(context: LiquibaseGenerationContext, tableName: String, ormEntity: OrmEntity?,
                                      allEntities: List<OrmEntity>): List<Index> {
        val helper = JpaLiquibaseUniqueConstraintsHelper(context)
        // With no entity, constraints are collected for the table name across allEntities.
        // Otherwise the entity's declared unique constraints are combined with those derived from
        // its column attributes.
        if (ormEntity == null)
            return helper.getUniqueConstraints(tableName, allEntities)

        val entity = OrmUtil.getEntityByOrmEntity(ormEntity) ?: return emptyList()

        val result = mutableListOf<Index>()
        result.addAll(entity.uniqueConstraints)
        // Attributes are resolved for the main database type; ORM attributes without a JPA
        // counterpart are dropped by mapNotNull.
        val attributes = getColumnAttributes(context.project, ormEntity, context.mainDbType)
            .mapNotNull { OrmUtil.getEntityAttributeByOrmEntityAttributes(it) }

        val entityConstraint = helper.getUniqueConstraints(entity.clearValidTable, attributes, entity)
        result.addAll(entityConstraint)

        //Checking that indexes have all attributes in the target db and naming strategy
        val naming = getNamingStrategy(context.project, ormEntity.classPsiPointer?.element?.module())
        // This filters each index's attribute list in place, including indexes taken from
        // entity.uniqueConstraints. An attribute survives only if its name, converted by the
        // naming strategy, passes checkIndexAttribute against the column attributes, so an index
        // can end up with no attributes.
        result.forEach {
            it.setAttributes(it.attributes.filter { helper.checkIndexAttribute(ormEntity, naming.toColumnName(it), attributes) })
        }
        return result
    }

    override fun getColumnNames(project: Project, ormEntity: OrmEntity, ormEntityAttribute: OrmEntityAttribute): List<String> {
        val entity = OrmUtil.getEntityByOrmEntity(ormEntity) ?: return emptyList()
        val attribute = OrmUtil.getEntityAttributeByOrmEntityAttributes(ormEntityAttribute) ?: return emptyList()
        return entity.getColumnNames(project, attribute)
    }

    override fun getIdGenerationStrategy(ormEntityAttribute: OrmEntityAttribute, isDbSupportAutoIncrement: Boolean): IdGeneratedStrategy {
        // The enum is mapped by constant name, so valueOf throws IllegalArgumentException if the
        // JPA strategy name has no IdGeneratedStrategy constant.
        return OrmUtil.getEntityAttributeByOrmEntityAttributes(ormEntityAttribute)?.generatedStrategy
            ?.let { IdGeneratedStrategy.valueOf(it.name) }
            ?: IdGeneratedStrategy.NONE
    }

    override fun isUnique(ormAttribute: OrmEntityAttribute): Boolean =
        OrmUtil.getEntityAttributeByOrmEntityAttributes(ormAttribute)?.isUnique ?: false

    override fun getComment(ormAttribute: OrmEntityAttribute): String? =
        OrmUtil.getEntityAttributeByOrmEntityAttributes(ormAttribute)?.comment

    override fun getDefaultValue(ormAttribute: OrmEntityAttribute): String? =
        OrmUtil.getEntityAttributeByOrmEntityAttributes(ormAttribute)?.defaultValue

    override fun getJavaType(context: LiquibaseGenerationContext, ormEntity: OrmEntity?, ormAttribute: OrmEntityAttribute): JavaType {
        val entity = ormEntity?.let { OrmUtil.getEntityByOrmEntity(it) }
        // Unlike the other lookups, a non-JPA attribute is an error here rather than a default.
        val attribute = OrmUtil.getEntityAttributeByOrmEntityAttributes(ormAttribute)
            ?: throw IllegalArgumentException("Attribute is not jpa")
        return JpaLiquibaseTypesHelper(context).getJavaType(entity, attribute)
    }

    override fun findAttributeByColumnName(project: Project, ormEntity: OrmEntity?, ormAttributes: Collection<OrmEntityAttribute>,
                                           columnName: String): OrmEntityAttribute? {
        val overrides = ormEntity?.let { OrmUtil.getEntityByOrmEntity(it) }
            ?.attributeOverrides

        val module = ormEntity?.classPsiPointer?.element?.module()
        val namingStrategy = getNamingStrategy(project, module)
        // Attributes are checked in iteration order and the first match wins; null means no
        // attribute maps to the column.
        for (entityAttribute in ormAttributes) {
            val override = overrides?.firstOrNull { it.name == entityAttribute.name }
            // An override with a non-empty column replaces the default column entirely. For
            // example, if attribute "name" is overridden to column "full_name", a lookup for
            // "name" skips that attribute even when its default column would have matched.
            if (override != null && override.column.isNotEmpty()) {
                if (DbIdentifierHelper.compareIdentifier(columnName, namingStrategy.toColumnName(override.column)))
                    return entityAttribute
                continue
            }
            // Attributes without a usable override are compared against their default column name
            // for this entity.
            if (DbIdentifierHelper.compareIdentifier(columnName, getColumnName(entityAttribute, ormEntity)))
                return entityAttribute
        }
        return null
    }

    override fun getJoinTables(project: Project, entities: Collection<OrmEntity>): Map<String, JoinTableAttribute> =
        JpabGeneratorManager.getInstance(project)
            .getJoinTables(entities.map { OrmUtil.getOrmEntityFqn(it) }, true)

    override fun getCollectionTables(project: Project, entities: Collection<OrmEntity>): List<CollectionTableAttribute> =
        JpabGeneratorManager.getInstance(project)
            .getCollectionTables(entities.map { OrmUtil.getEntityByOrmEntity(it) })


    override fun getSequences(project: Project, entities: Collection<OrmEntity>, dbType: DbType, schema: Schema?): Collection<Sequence> {
        val jpaEntities = entities.map { OrmUtil.getEntityByOrmEntity(it) }
        // The module is taken only from the first element. If that entity has no JPA mapping, the
        // module is null even when later entities resolve.
        val module = jpaEntities.firstOrNull()?.module
        return JpaLiquibaseSequenceHelper(getNamingStrategy(project, module), schema)
            .compute(project, jpaEntities, dbType !is MysqlType)
    }
}
