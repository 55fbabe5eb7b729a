/*
 * Works out the unique constraints, as unique Index objects, for a table during Liquibase
 * generation. getUniqueConstraints(tableName, entities) first treats the table as a join table and
 * then as a collection table, and returns explicitly declared constraints when there are any,
 * otherwise constraints derived from unique columns. The three-argument overload makes one
 * single-column constraint per unique attribute, plus one combined natural-id constraint when an
 * entity is given. Constraint names come from LiquibaseElementsNamesHelper using cleaned
 * identifiers, while column lists keep the names with escape quotes trimmed. checkIndexAttribute
 * separately decides whether an index column maps to an attribute or discriminator of an entity.
 */
package com.intellij.liquibase.jpa.orm;

import com.intellij.jpa.jpb.model.backend.ed.EntityDesignHelper;
import com.intellij.jpa.jpb.model.model.AttributeOverride;
import com.intellij.jpa.jpb.model.model.CollectionTable;
import com.intellij.jpa.jpb.model.model.CollectionTableAttribute;
import com.intellij.jpa.jpb.model.model.DbIdentifierHelper;
import com.intellij.jpa.jpb.model.model.Entity;
import com.intellij.jpa.jpb.model.model.EntityAttribute;
import com.intellij.jpa.jpb.model.model.Index;
import com.intellij.jpa.jpb.model.model.JoinTableAttribute;
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework;
import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.jpa.jpb.model.service.JpabGeneratorManager;
import com.intellij.jpa.jpb.model.util.OrmUtil;
import com.intellij.liquibase.orm.LiquibaseElementsNamesHelper;
import com.intellij.liquibase.orm.LiquibaseGenerationContext;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JpaLiquibaseUniqueConstraintsHelper {
  private final LiquibaseGenerationContext context;
  private final LiquibaseElementsNamesHelper liquibaseElementsNamesHelper;
  private final JpabGeneratorManager ddlGeneratorManager;

  JpaLiquibaseUniqueConstraintsHelper(LiquibaseGenerationContext context) {
    this.context = context;
    liquibaseElementsNamesHelper = new LiquibaseElementsNamesHelper(context);
    ddlGeneratorManager = JpabGeneratorManager.getInstance(context.getProject());
  }

  List<Index> getUniqueConstraints(String tableName, List<OrmEntity> allEntities) {
    List<String> entitiesFqn = ContainerUtil.map(allEntities, OrmUtil.INSTANCE::getOrmEntityFqn);
    JoinTableAttribute joinTableAttribute = ddlGeneratorManager.findJoinTableAttribute(tableName, entitiesFqn, true);
    if (joinTableAttribute != null) {
      List<Index> explicitConstraints = joinTableAttribute.getAttribute().getJoinTable().getUniqueConstraints();
      // Explicit join-table constraints are returned as declared, and unique columns are then not
      // examined.
      if (!explicitConstraints.isEmpty()) return explicitConstraints;

      Collection<EntityAttribute> tableAttributes = ddlGeneratorManager.getJoinTableAttributes(joinTableAttribute);
      Index uniqueConstraint = getUniqueConstraint(DbIdentifierHelper.convertToClearValidIdentifier(tableName), tableAttributes);
      // If the join table has no unique columns, control falls through to the collection-table
      // lookup instead of returning empty.
      if (uniqueConstraint != null) return Collections.singletonList(uniqueConstraint);
    }

    // ORM entities that do not map to a model Entity are dropped before the collection-table
    // lookup.
    List<Entity> jpabEntities = allEntities.stream().map(OrmUtil.INSTANCE::getEntityByOrmEntity).filter(Objects::nonNull).toList();
    CollectionTableAttribute collectionTableAttribute = ddlGeneratorManager.findCollectionTableAttribute(tableName, jpabEntities);
    if (collectionTableAttribute != null) {
      CollectionTable collectionTable = collectionTableAttribute.getAttribute().getCollectionTable(collectionTableAttribute.getEntity());
      if (collectionTable != null) {
        List<Index> explicitConstraints = new ArrayList<>(collectionTable.getUniqueConstraints());
        // Unique indexes declared on the collection table count as explicit constraints alongside
        // its unique constraints.
        collectionTable.getIndexes().stream().filter(Index::isUnique).forEach(explicitConstraints::add);
        if (!explicitConstraints.isEmpty()) return explicitConstraints;
      }

      List<EntityAttribute> tableAttributes = JpabGeneratorManager.getCollectionTableAttributes(collectionTableAttribute, context.getProject());
      // With a null entity, id attributes are not skipped, no attribute overrides apply and no
      // natural-id constraint is added.
      return getUniqueConstraints(DbIdentifierHelper.convertToClearValidIdentifier(tableName), tableAttributes, null);
    }

    return Collections.emptyList();
  }

  List<Index> getUniqueConstraints(String clearValidTableName, Collection<EntityAttribute> tableAttributes, @Nullable Entity entity) {
    List<Index> result = new ArrayList<>();
    for (EntityAttribute attr : tableAttributes) {
      // Id attributes are excluded only for entity tables.
      if (attr.isId() && entity != null) continue;
      AttributeOverride attributeOverride = entity == null ? null : entity.getAttributeOverrideEx(attr.getName());
      String columnName = attr.getColumn();
      boolean isUnique = attr.isUnique();
      if (attributeOverride != null) {
        String overrideColumnName = attributeOverride.getColumn();
        if (StringUtil.isNotEmpty(overrideColumnName)) {
          columnName = overrideColumnName;
        }
        // An override's uniqueness replaces the attribute's, so an override can also turn a unique
        // attribute into a non-unique one.
        isUnique = attributeOverride.isUnique();
      }

      if (Strings.isNotEmpty(columnName) && isUnique) {
        // One set holds the quote-trimmed column name used in the constraint; the other holds the
        // cleaned identifier used only to generate the constraint name.
        LinkedHashSet<String> columnNames = new LinkedHashSet<>(Collections.singletonList(DbIdentifierHelper.trimEscapeQuotes(columnName, false)));
        LinkedHashSet<String> columnNamesForIndexName = new LinkedHashSet<>(Collections.singletonList(DbIdentifierHelper.convertToClearValidIdentifier(columnName)));

        String constraintName = liquibaseElementsNamesHelper.generateUniqueConstraintName(clearValidTableName, columnNamesForIndexName);
        result.add(new Index(constraintName, columnNames, true, true));
      }
    }

    if (entity != null) {
      Index naturalIdsUnqConstraint = createNaturalIdsUnqConstraint(clearValidTableName, tableAttributes, entity);
      if (naturalIdsUnqConstraint != null) result.add(naturalIdsUnqConstraint);
    }

    return result;
  }

  /**
   * Entities of other ORM frameworks always pass. A JPA entity passes when the column maps to one
   * of attributesForSearch or, if the entity needs a discriminator, when it equals the
   * discriminator column ignoring case. An unresolved entity or an empty search list fails before
   * the discriminator is checked.
   */
  boolean checkIndexAttribute(OrmEntity ormEntity, String indexColumn, List<EntityAttribute> attributesForSearch) {
    if (ormEntity.getOrmFramework() != JpaOrmFramework.INSTANCE) return true;
    Entity entity = OrmUtil.INSTANCE.getEntityByOrmEntity(ormEntity);
    if (entity == null) return false;
    if (attributesForSearch.isEmpty()) return false;

    if (EntityDesignHelper.getAttributeByColumn(entity, indexColumn, attributesForSearch) != null) return true;
    if (EntityDesignHelper.mustHaveDiscriminator(entity, context.getProject())) {
      String discriminatorColumnName = entity.getDiscriminatorColumnName();
      // An entity without an explicit discriminator column name is checked against "DTYPE".
      if (Strings.isEmpty(discriminatorColumnName)) discriminatorColumnName = "DTYPE";
      return discriminatorColumnName.equalsIgnoreCase(indexColumn);
    }

    return false;
  }

  @Nullable
  private Index createNaturalIdsUnqConstraint(String clearValidTableName, Collection<EntityAttribute> tableAttributes, @NotNull Entity entity) {
    // All natural-id attributes form one composite constraint whose columns follow attribute
    // order; attributes without a column are left out, and null is returned when none remain.
    List<EntityAttribute> naturalIds = tableAttributes.stream().filter(EntityAttribute::isNaturalId).toList();
    if (naturalIds.isEmpty()) return null;

    LinkedHashSet<String> columnNames = new LinkedHashSet<>();
    LinkedHashSet<String> columnNamesForIndexName = new LinkedHashSet<>();
    for (EntityAttribute naturalIdAttr : naturalIds) {
      AttributeOverride attributeOverride = entity.getAttributeOverrideEx(naturalIdAttr.getName());

      String columnName = naturalIdAttr.getColumn();
      if (attributeOverride != null) {
        String overrideColumnName = attributeOverride.getColumn();
        if (StringUtil.isNotEmpty(overrideColumnName)) {
          columnName = overrideColumnName;
        }
      }

      if (Strings.isNotEmpty(columnName)) {
        columnNames.add(DbIdentifierHelper.trimEscapeQuotes(columnName, false));
        columnNamesForIndexName.add(DbIdentifierHelper.convertToClearValidIdentifier(columnName));
      }
    }

    if (columnNames.isEmpty()) return null;

    String constraintName = liquibaseElementsNamesHelper.generateUniqueConstraintName(clearValidTableName, columnNamesForIndexName);
    return new Index(constraintName, columnNames, true, true);
  }

  /**
   * Unlike the per-column overload, this combines every unique column of a join table into one
   * composite constraint, so unique columns a and b give a single constraint over (a, b).
   * Attribute overrides are not consulted, and null means no unique column was found.
   */
  @Nullable
  private Index getUniqueConstraint(String clearValidTableName, Collection<EntityAttribute> tableAttributes) {
    LinkedHashSet<String> columnNames = new LinkedHashSet<>();
    LinkedHashSet<String> columnNamesForIndexName = new LinkedHashSet<>();
    for (EntityAttribute attr : tableAttributes) {
      if (Strings.isNotEmpty(attr.getColumn()) && attr.isUnique()) {
        columnNames.add(attr.getDdlManipulationColumn());
        columnNamesForIndexName.add(attr.getClearValidColumnName());
      }
    }

    if (columnNames.isEmpty() || columnNamesForIndexName.isEmpty()) return null;

    String constraintName = liquibaseElementsNamesHelper.generateUniqueConstraintName(clearValidTableName, columnNamesForIndexName);
    return new Index(constraintName, columnNames, true, true);
  }
}
