/*
 * Builds the Liquibase foreign key constraint models for one entity's table.
 * generateForeignKeysConstraints gathers every attribute stored in that table: table-per-class
 * ones, those of single-table child entities, mapped superclass attributes and unidirectional
 * one-to-many attributes. It resolves generic attributes through JpaLiquibaseAttributesHelper and
 * drops those that cannot own a key. Each remaining attribute goes to
 * generateForeignKeyConstraint, which recurses into embedded attributes, and joined inheritance
 * adds one more key from the child table to its parent's. Entity search, DDL generator and naming
 * services are created once in the constructor from the generation context and shared by all
 * methods.
 */
package com.intellij.liquibase.jpa.orm;

import com.intellij.jpa.jpb.model.backend.ed.EntityDesignHelper;
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch;
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy;
import com.intellij.jpa.jpb.model.model.Datatype;
import com.intellij.jpa.jpb.model.model.Entity;
import com.intellij.jpa.jpb.model.model.EntityAttribute;
import com.intellij.jpa.jpb.model.model.ForeignKeyModel;
import com.intellij.jpa.jpb.model.model.audit.AuditEntity;
import com.intellij.jpa.jpb.model.model.audit.RevAttribute;
import com.intellij.jpa.jpb.model.service.EnversService;
import com.intellij.jpa.jpb.model.service.JpabGeneratorManager;
import com.intellij.jpa.jpb.model.util.JpaUtils;
import com.intellij.jpa.jpb.model.util.annotation.JoinTable;
import com.intellij.liquibase.orm.LiquibaseElementsNamesHelper;
import com.intellij.liquibase.orm.LiquibaseGenerationContext;
import com.intellij.liquibase.orm.LiquibaseGeneratorImpl;
import com.intellij.liquibase.orm.ddl.model.JForeignKey;
import com.intellij.liquibase.orm.ddl.model.JTable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.Strings;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JpaLiquibaseFkHelper {

  /**
   * The context supplies the project and the main database type used when listing an entity's
   * table attributes for primary key columns.
   */
  private final LiquibaseGenerationContext context;
  private final Project project;
  private final JpabGeneratorManager ddlGeneratorManager;
  private final EntitySearch entitySearch;
  private final LiquibaseElementsNamesHelper liquibaseElementsNamesHelper;

  JpaLiquibaseFkHelper(LiquibaseGenerationContext context) {
    this.context = context;
    project = context.getProject();
    ddlGeneratorManager = JpabGeneratorManager.getInstance(project);
    entitySearch = EntitySearch.getInstance(project);
    liquibaseElementsNamesHelper = new LiquibaseElementsNamesHelper(context);
  }

  /**
   * Returns attribute-based constraints first, then at most one joined-inheritance key; the result
   * may be empty but is never null.
   */
  List<JForeignKey> generateForeignKeysConstraints(@NotNull final Entity entity) {
    List<JForeignKey> cons = new ArrayList<>();
    Entity root = EntityDesignHelper.getHierarchyRoot(entity);
    Entity closestParentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
    Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);

    // The addAll calls below append to this list in place.
    List<EntityAttribute> attributes = EntityDesignHelper.getAttributesUseFromTablePerClass(entity);

    List<Entity> hierarchyEntities = ddlGeneratorManager.getChildEntitiesHierarchyWithSingleTableStrategy(entity);
    for (Entity hierarchyEntity : hierarchyEntities) {
      attributes.addAll(hierarchyEntity.getAttributes());
    }
    attributes.addAll(EntityDesignHelper.getMappedSuperClassAttributes(entity));
    attributes.addAll(ddlGeneratorManager.getUnidirectionalO2MAttributes(entity));

    for (EntityAttribute attr : attributes) {
      // For an audit entity only revision attributes can produce a constraint; all its other
      // attributes are skipped.
      if (entity instanceof AuditEntity && !(attr instanceof RevAttribute)) continue;

      // A null result means the attribute is not generic or could not be resolved, so the original
      // attribute is used as is.
      EntityAttribute processedFkAttr = JpaLiquibaseAttributesHelper.tryToExtractGenericAttribute(project, entity, attr);
      if (processedFkAttr == null) {
        processedFkAttr = attr;
      }

      // Skips attributes whose foreign key is declared in no-constraint mode (a missing key or
      // flag counts as false) and attributes mapped through a converter.
      if (Optional.ofNullable(processedFkAttr.getForeignKey())
          .map(ForeignKeyModel::getNoConstraintMode)
          .orElse(Boolean.FALSE)
          || processedFkAttr.getConverter() != null) {
        continue;
      }
      // Keeps only attributes that own a single reference column, name an explicit target entity,
      // or are embedded.
      if (!isPersistenceClass(processedFkAttr) && !isTargetEntityPersistenceClass(processedFkAttr) && !processedFkAttr.isEmbedded()) {
        continue;
      }
      Datatype attrType = processedFkAttr.getType();
      // A reference to a table-per-class entity that has persistent children has no single target
      // table, so no constraint is generated for it.
      if (attrType instanceof Entity &&
          EntityDesignHelper.getInheritanceType((Entity) attrType) == Entity.InheritanceType.TABLE_PER_CLASS &&
          EntityDesignHelper.existPersistentChild((Entity) attrType, project)) continue;

      List<JForeignKey> foreignKeyConstraint = generateForeignKeyConstraint(entity, processedFkAttr, null);
      if (foreignKeyConstraint != null) {
        cons.addAll(foreignKeyConstraint);
      }
    }
    // A parent key is needed in three cases: the entity declares no strategy and inherits JOINED
    // directly from the root; the entity itself declares JOINED and has a persistent parent; or a
    // parent nearer than the root declares JOINED.
    if (
      ((persistentParent != null) &&
       (root != null) &&
       (root.getInheritanceType() == Entity.InheritanceType.JOINED) &&
       (root == closestParentWithStrategy) &&
       (entity.getInheritanceType() == null)) ||
      ((persistentParent != null) &&
       (entity.getInheritanceType() == Entity.InheritanceType.JOINED)) ||
      ((closestParentWithStrategy != null) &&
       (root != closestParentWithStrategy) &&
       (closestParentWithStrategy.getInheritanceType() == Entity.InheritanceType.JOINED))
    ) {
      // Only an entity with its own table gets the key to its parent's table.
      if (Strings.isNotEmpty(entity.getTable())) {
        cons.add(joinedInheritanceForeignKey(entity));
      }
    }
    return cons;
  }

  /**
   * columnName is the overridden column taken from an embedded attribute's map key and is null at
   * top level. Returns null when the type is not an entity or the target table cannot be
   * determined.
   */
  private List<JForeignKey> generateForeignKeyConstraint(
    Entity entity,
    EntityAttribute persistOrEmbeddedAttr,
    @Nullable String columnName
  ) {
    Object type = persistOrEmbeddedAttr.getType();
    // An explicit target entity overrides the declared type; if the lookup yields no entity, the
    // instanceof check below fails and null is returned.
    if (persistOrEmbeddedAttr.getTargetEntityFqn() != null) {
      type = entitySearch.findEntityByQualifiedName(persistOrEmbeddedAttr.getTargetEntityFqn());
    }
    // For an embedded attribute, each field of the embeddable is handled recursively with its
    // override key as the column name, and nested embeddables recurse again. This branch returns a
    // possibly empty list, never null.
    if (persistOrEmbeddedAttr.isEmbedded()) {
      List<JForeignKey> embeddedConstraints = new ArrayList<>();
      final Map<String, EntityDesignHelper.AttributeOverrideStore> embeddedAttrs = EntityDesignHelper
        .getInstance(project).fetchEmbeddedAttributes(persistOrEmbeddedAttr);
      for (Map.Entry<String, EntityDesignHelper.AttributeOverrideStore> entry : embeddedAttrs.entrySet()) {
        EntityAttribute embeddedAttr = entry.getValue().getAttribute();
        if (!isPersistenceClass(embeddedAttr) && !embeddedAttr.isEmbedded())
          continue;
        List<JForeignKey> foreignKeyConstraint = generateForeignKeyConstraint(entity, embeddedAttr, entry.getKey());
        if (foreignKeyConstraint != null) {
          embeddedConstraints.addAll(foreignKeyConstraint);
        }
      }
      return embeddedConstraints;
    }
    if (type instanceof Entity) {
      Entity persistEntity = (Entity)type;
      if (entity.getTable() == null) {
        throw new IllegalArgumentException("Table not found for " + entity.getFqn());
      }
      List<String> columnNames = LiquibaseGeneratorImpl.getColumnNames(persistOrEmbeddedAttr, columnName);
      // The name is derived from the owning table and the key columns and is upper-cased with
      // Locale.ROOT, so the result does not depend on the JVM default locale.
      String constraintName = liquibaseElementsNamesHelper
        .foreignKeyConstraintName(entity.getClearValidTable(), columnNames, persistOrEmbeddedAttr).toUpperCase(Locale.ROOT);
      String attrTable = getAttributeTable(persistOrEmbeddedAttr);
      // Null here means the target is a mapped superclass or an embeddable, which have no table of
      // their own.
      if (attrTable == null) {
        return null;
      }
      EntityAttribute.OnDeleteAction onDeleteAction = createOnDeleteAction(persistOrEmbeddedAttr, persistEntity);

      List<String> referencedColumnNames = getReferencedColumnNames(persistOrEmbeddedAttr, persistEntity);

      JForeignKey foreignKey = createForeignKey(
        constraintName,
        attrTable,
        persistEntity,
        entity,
        columnNames,
        referencedColumnNames,
        onDeleteAction
      );
      return Collections.singletonList(foreignKey);
    } else {
      return null;
    }
  }

  /**
   * An on-delete action set on the attribute wins. Otherwise CASCADE is used when the target
   * entity has an inverse attribute (mappedBy equal to this attribute's name) declaring CASCADE.
   * Everything else gets NO_ACTION.
   */
  private static EntityAttribute.OnDeleteAction createOnDeleteAction(@NotNull EntityAttribute persistOrEmbeddedAttr,
                                                                     @NotNull Entity persistEntity) {
    if (persistOrEmbeddedAttr.getOnDeleteAction() != null) {
      return persistOrEmbeddedAttr.getOnDeleteAction();
    }

    if (ContainerUtil.exists(persistEntity.getAttributes(),
                             attr -> Objects.equals(attr.getMappedBy(), persistOrEmbeddedAttr.getName()) &&
                                     attr.getOnDeleteAction() == EntityAttribute.OnDeleteAction.CASCADE)) {
      return EntityAttribute.OnDeleteAction.CASCADE;
    } else {
      return EntityAttribute.OnDeleteAction.NO_ACTION;
    }
  }

  /**
   * The primary key side is the referenced table; its schema passes through the naming strategy of
   * the referenced entity's module. The foreign key side is built from the owning entity.
   */
  @NotNull
  private JForeignKey createForeignKey(String constraintName,
                                       String primaryKeyTableName,
                                       Entity primaryKeyEntity,
                                       Entity foreignKeyEntity,
                                       List<String> foreignKeyColumnNames,
                                       List<String> referencedColumnNames,
                                       EntityAttribute.OnDeleteAction onDeleteAction) {
    PhysicalNamingStrategy namingStrategy = PhysicalNamingStrategy.getInstance(project, primaryKeyEntity.getModule());

    JForeignKey foreignKey = new JForeignKey(
      constraintName,
      new JTable(primaryKeyTableName, primaryKeyEntity.getCatalog(), namingStrategy.toSchemaName(primaryKeyEntity.getSchema())),
      JTable.create(project, foreignKeyEntity),
      LiquibaseGeneratorImpl.convertOnDeleteAction(onDeleteAction));
    foreignKey.getPrimaryKeyColumns().addAll(referencedColumnNames);
    foreignKey.getForeignKeyColumns().addAll(foreignKeyColumnNames);
    return foreignKey;
  }

  /**
   * Returns null only for a mapped superclass or embeddable type; an unresolvable name throws an
   * IllegalStateException through getTableName instead.
   */
  private String getAttributeTable(@NotNull EntityAttribute attr) {
    if (Strings.isNotEmpty(attr.getTargetEntityFqn())) {
      return getTableName(attr.getTargetEntityFqn());
    } else {
      Datatype attributeType = attr.getType();
      if (attributeType instanceof Entity) {
        Entity entityType = (Entity) attributeType;
        if (!entityType.isMappedSuperclass() && !entityType.isEmbeddable()) {
          return getTableName(entityType);
        } else {
          return null;
        }
      } else {
        return getTableName(attr.getType().getFqn());
      }
    }
  }

  /**
   * Fails loudly rather than returning null when no entity matches the fully qualified name.
   */
  private String getTableName(String fqn) {
    Entity entity = entitySearch.findEntityByQualifiedName(fqn);
    if (entity == null)
      throw new IllegalStateException("Cannot find entity " + fqn);
    return getTableName(entity);
  }

  /**
   * Non-empty values of the join column map take precedence; for example, values {"OWNER_ID", ""}
   * give ["OWNER_ID"]. When none remain, the referenced entity's primary key columns are used.
   */
  private List<String> getReferencedColumnNames(EntityAttribute attribute, @Nullable Entity referencedEntity) {
    List<String> explicitNames = attribute.getJoinColumns().values().stream()
      .filter(it -> it != null && !it.isEmpty())
      .toList();
    if (!explicitNames.isEmpty()) {
      return explicitNames;
    }
    return getPrimaryKeyColumns(referencedEntity);
  }

  /**
   * Tried in order: the entity's own primary key join columns under JOINED inheritance, then the
   * parent's for SINGLE_TABLE, then id attributes among the table attributes, then the entity's
   * single id attribute. Throws when none is found. Each id attribute may expand to several
   * columns, so a composite id yields several names.
   */
  private List<String> getPrimaryKeyColumns(Entity entity) {
    Entity closestParentPersistent = EntityDesignHelper.getPersistentParent(entity);
    if (closestParentPersistent != null &&
      (EntityDesignHelper.getInheritanceType(closestParentPersistent) == Entity.InheritanceType.JOINED ||
        EntityDesignHelper.getInheritanceType(entity) == Entity.InheritanceType.JOINED) &&
      !entity.getPrimaryKeyJoinColumnNames().isEmpty()) {
      return entity.getPrimaryKeyJoinColumnNames();
    }
    if (closestParentPersistent != null &&
      !closestParentPersistent.getPrimaryKeyJoinColumnNames().isEmpty() &&
      EntityDesignHelper.getInheritanceType(entity) == Entity.InheritanceType.SINGLE_TABLE)
      return closestParentPersistent.getPrimaryKeyJoinColumnNames();

    List<EntityAttribute> tableAttributes = ddlGeneratorManager.getTableAttributes(entity, context.getMainDbType());
    List<EntityAttribute> idAttrs = ContainerUtil.filter(tableAttributes, attr -> attr.isId());

    if (idAttrs.isEmpty()) {
      idAttrs = new ArrayList<>();
      EntityAttribute idAttributeOrNull = entity.getIdAttributeOrNull();
      if (idAttributeOrNull != null) {
        idAttrs.add(idAttributeOrNull);
      }
    }
    if (idAttrs.isEmpty()) {
      throw new IllegalStateException("Id attribute is null for entity: " + entity.getFqn());
    }
    return idAttrs.stream()
      .flatMap(a -> entity.getColumnNames(project, a).stream())
      .toList();
  }

  /**
   * Walks up the parent chain until a table name is found; for example, a child with no table
   * under a parent with table ANIMAL returns ANIMAL. Throws if no ancestor has a table.
   */
  private static String getTableName(Entity entity) {
    String tableName = entity.getTable();
    Entity parent = entity.getParent();
    while (Strings.isEmpty(tableName) && parent != null) {
      tableName = parent.getTable();
      parent = parent.getParent();
    }
    if (Strings.isEmpty(tableName)) {
      throw new IllegalStateException("Cannot find table for entity: " + entity.getFqn());
    }
    return tableName;
  }

  /**
   * Builds the key from a joined subclass table to its persistent parent table. For audit entities
   * the revision column comes first in both column lists, so the key pairs the revision with the
   * id columns.
   */
  private JForeignKey joinedInheritanceForeignKey(Entity entity) {
    if (entity.getParent() == null) {
      throw new IllegalArgumentException("Parent entity is null");
    }
    EntityAttribute id = entity.getIdAttribute();
    List<String> joinColumns = new ArrayList<>();
    List<String> referencedColumns = new ArrayList<>();
    if (entity instanceof AuditEntity) {
      final String revisionFieldName = EnversService.Companion.getInstance(project).getActualEnversProperties().getRevisionFieldName();
      joinColumns.add(revisionFieldName);
      referencedColumns.add(revisionFieldName);
    }

    // Explicit primary key join columns win; otherwise the id's columns are used, expanding an
    // entity-typed id into all of its columns.
    if (!entity.getPrimaryKeyJoinColumnNames().isEmpty()) {
      joinColumns.addAll(entity.getPrimaryKeyJoinColumnNames());
    } else {
      Datatype idType = id.getType();
      if (idType instanceof Entity) {
        joinColumns.addAll(((Entity)idType).getColumnNames(project, id));
      } else {
        joinColumns.add(id.getDdlManipulationColumn());
      }
    }

    Entity persistentParent = getJoinedPersistenceParentEntity(entity);
    // Referenced columns prefer the explicit referenced column name, then the parent's primary key
    // join columns, and finally the same id columns as the child.
    if (Strings.isNotEmpty(entity.getPrimaryKeyReferencedColumnName())) {
      referencedColumns.add(entity.getPrimaryKeyReferencedColumnName());
    } else {
      List<String> parentPkJoinColumnNames = persistentParent.getPrimaryKeyJoinColumnNames();
      if (!parentPkJoinColumnNames.isEmpty()) {
        referencedColumns.addAll(parentPkJoinColumnNames);
      } else {
        Datatype idType = id.getType();
        if (idType instanceof Entity) {
          referencedColumns.addAll(((Entity)idType).getColumnNames(project, id));
        } else {
          referencedColumns.add(id.getDdlManipulationColumn());
        }
      }
    }

    // No attribute is passed for naming because this key comes from inheritance, not from a field.
    final String constraintName = liquibaseElementsNamesHelper.foreignKeyConstraintName(entity.getClearValidTable(), joinColumns, null)
      .toUpperCase(Locale.ROOT);
    final JForeignKey jForeignKey = new JForeignKey(constraintName, JTable.create(project, persistentParent), JTable.create(project, entity));
    jForeignKey.getPrimaryKeyColumns().addAll(referencedColumns);
    jForeignKey.getForeignKeyColumns().addAll(joinColumns);
    return jForeignKey;
  }

  @NotNull
  private Entity getJoinedPersistenceParentEntity(@NotNull Entity entity) {
    final Entity persistentParent;

    if (JpaUtils.isEclipseLinkProject(project)) {
      persistentParent = EntityDesignHelper.getHierarchyRoot(entity);
    } else {
      Entity tmpParent = EntityDesignHelper.getPersistentParent(entity);
      while ((tmpParent != null) && Strings.isEmpty(tmpParent.getTable())) {
        tmpParent = EntityDesignHelper.getPersistentParent(tmpParent);
      }
      persistentParent = tmpParent;
    }
    if (persistentParent == null) {
      throw new IllegalStateException("Not found persistent parent for entity: " + entity.getFqn());
    }
    return persistentParent;
  }


  /**
   * True when the attribute owns a single-valued reference column. It needs a column, or a
   * composite key type with join columns, and a class type. It must not be to-many or an inverse
   * one-to-one, and a one-to-one or many-to-one must not use a join table.
   */
  private boolean isPersistenceClass(EntityAttribute attribute) {
    final EntityAttribute.Cardinality attrCardinality = attribute.getCardinality();

    return ((Strings.isNotEmpty(attribute.getColumn()) ||
             (attribute.isCompKeyType() && Strings.isNotEmpty(attribute.getConcatJoinColumns()))
            ) &&
            attribute.isClass() &&
            !attribute.isCardinalityMany() &&
            ((attrCardinality != EntityAttribute.Cardinality.ONE_TO_ONE) || attribute.getMappedBy() == null) &&
            (attrCardinality != EntityAttribute.Cardinality.ONE_TO_ONE &&
             attrCardinality != EntityAttribute.Cardinality.MANY_TO_ONE ||
             attribute.getJoinTable() == JoinTable.NULL_ANNOTATION));
  }

  /**
   * True for an owning-side, single-valued attribute that names an explicit target entity,
   * whatever column it declares.
   */
  private static boolean isTargetEntityPersistenceClass(EntityAttribute attribute) {
    return attribute.getTargetEntityFqn() != null && !attribute.isCardinalityMany() && attribute.getMappedBy() == null;
  }
}
