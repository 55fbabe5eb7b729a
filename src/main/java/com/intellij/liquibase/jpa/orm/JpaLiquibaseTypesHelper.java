/*
 * Works out the Liquibase column type for a JPA entity attribute. It turns column definitions,
 * converters, temporal, enum and LOB settings, time-zone storage and foreign-key targets into a
 * ColumnDefinitionType, a DatatypeJavaType or an UnknownType. getJavaType is the entry point: it
 * tries the attribute itself, then an attribute extracted from generics, then falls back to a byte
 * array for serializable basic types. Sizes and decimal digits come from getColumnSize and
 * getDecimalDigits. Both ask the context for the SQL type parameter of the main DB type and the
 * attribute's JDBC type code, which is read from the attribute or from a Hibernate @JdbcType
 * annotation.
 */
package com.intellij.liquibase.jpa.orm;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.jpa.jpb.model.backend.ed.indexing.CustomTypeModel;
import com.intellij.jpa.jpb.model.backend.ed.indexing.JpaConverterModel;
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType;
import com.intellij.jpa.jpb.model.core.model.dbtype.MysqlType;
import com.intellij.jpa.jpb.model.db.HibernateSqlType;
import com.intellij.jpa.jpb.model.db.VladmihalceaHibernateTypes;
import com.intellij.jpa.jpb.model.model.AttributeOverride;
import com.intellij.jpa.jpb.model.model.Datatype;
import com.intellij.jpa.jpb.model.model.Datatypes;
import com.intellij.jpa.jpb.model.model.Entity;
import com.intellij.jpa.jpb.model.model.EntityAttribute;
import com.intellij.jpa.jpb.model.model.EntityAttributePsi;
import com.intellij.jpa.jpb.model.model.EnumType;
import com.intellij.jpa.jpb.model.model.audit.AuditEntityAttribute;
import com.intellij.jpa.jpb.model.model.constraint.Constraint;
import com.intellij.jpa.jpb.model.model.constraint.SizeConstraint;
import com.intellij.jpa.jpb.model.orm.ep.OrmSearcher;
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework;
import com.intellij.jpa.jpb.model.orm.jpa.model.CustomJpaOrmEntity;
import com.intellij.jpa.jpb.model.service.JpabGeneratorManager;
import com.intellij.jpa.jpb.model.util.JpaUtils;
import com.intellij.jpa.jpb.model.util.OrmUtil;
import com.intellij.jpa.jpb.model.util.StudioAnnotationUtil;
import com.intellij.liquibase.orm.ColumnDefinitionType;
import com.intellij.liquibase.orm.DatatypeJavaType;
import com.intellij.liquibase.orm.JavaType;
import com.intellij.liquibase.orm.LiquibaseGenerationContext;
import com.intellij.liquibase.orm.UnknownType;
import com.intellij.liquibase.orm.config.MappingType;
import com.intellij.liquibase.orm.ddl.DbMappingSettings;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.util.containers.ContainerUtil;

import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the generation context, its main DB type and the project's generator manager, all fixed at
 * construction, so every lookup here uses that one DB type.
 */
class JpaLiquibaseTypesHelper {
  private final LiquibaseGenerationContext context;
  private final DbType dbType;
  private final JpabGeneratorManager ddlGeneratorManager;

  JpaLiquibaseTypesHelper(LiquibaseGenerationContext context) {
    this.context = context;
    dbType = context.getMainDbType();
    ddlGeneratorManager = JpabGeneratorManager.getInstance(context.getProject());
  }

  /**
   * Each candidate type is returned only if isValid accepts it for the context. An attribute whose
   * declared type only resolves through generics fails the first try and is retried on the
   * extracted attribute. Serializable basic types that still fail are stored as a ByteArray with
   * no size, keeping any JDBC code.
   */
  public JavaType getJavaType(@Nullable Entity entity, @NotNull EntityAttribute attribute) {
    JavaType javaType = _getJavaType(entity, attribute);
    if (javaType.isValid(context)) {
      return javaType;
    }
    EntityAttribute extractedAttr = JpaLiquibaseAttributesHelper.tryToExtractGenericAttribute(context.getProject(), entity, attribute);
    if (extractedAttr != null) {
      javaType = _getJavaType(entity, extractedAttr);
      if (javaType.isValid(context)) {
        return javaType;
      }
    }
    Datatype type = attribute.getType();
    if (type instanceof Datatypes.BasicDatatype && ((Datatypes.BasicDatatype)type).isSerializable()) {
      return new DatatypeJavaType(Datatypes.BasicDatatype.ByteArray, null, null, false, getJdbcTypeCode(attribute));
    }
    return new UnknownType(attribute);
  }

  @NotNull
  private EntityAttribute getPrimaryKeyAttribute(@NotNull EntityAttribute attribute) {
    // Attributes that are not references are returned unchanged, ids included, so callers can
    // treat every attribute as its own key column.
    if (!attribute.isClass()) {
      return attribute;
    }

    Entity attrType = (Entity)attribute.getType();
    final EntityAttribute idAttribute;
    final Datatype idAttrType;
    if (attrType.isEmbeddable()) {
      // An embeddable has no id of its own; use the id of the entities embedding it, keyed by id type
      OrmSearcher ormSearcher = OrmSearcher.Companion.getForFramework(JpaOrmFramework.INSTANCE);
      Map<Datatype, EntityAttribute> embeddedOwners = ormSearcher.findEmbeddedEntityOwner(new CustomJpaOrmEntity(attrType)).keySet().stream()
        .map(it -> OrmUtil.INSTANCE.getEntityByOrmEntity(it))
        .filter(it -> it != null)
        .map(it -> it.getIdAttribute())
        .collect(Collectors.toMap(it -> it.getType(), it -> it, (first, second) -> first));
      // The merge function keeps one owner per id type, so more than one entry means owners
      // disagree on the key type and no single column type can be chosen.
      if (embeddedOwners.size() > 1) {
        throw new IllegalStateException("Embeddable " + attrType.getFqn() + " has several owners with different id types");
      }
      // With no owner found, orElseThrow raises NoSuchElementException instead of returning a key.
      Map.Entry<Datatype, EntityAttribute> firstEntry = embeddedOwners.entrySet().stream().findFirst().orElseThrow();
      idAttribute = firstEntry.getValue();
      idAttrType = firstEntry.getKey();
    }
    else {
      idAttribute = attrType.getIdAttribute();
      idAttrType = idAttribute.getType();
    }

    // An id declared as a BasicDatatype with no strict registered instance is resolved through
    // generic extraction against the target entity; if that yields nothing, the declared id is
    // kept.
    if (idAttrType instanceof Datatypes.BasicDatatype && Datatypes.BasicDatatype.getInstanceStrict(idAttrType.getFqn()) == null) {
      EntityAttribute extractedGenericAttr = JpaLiquibaseAttributesHelper.tryToExtractGenericAttribute(context.getProject(), attrType, idAttribute);
      if (extractedGenericAttr != null) {
        return extractedGenericAttr;
      }
    }

    return idAttribute;
  }

  @NotNull
  private JavaType _getJavaType(@Nullable Entity entity, @NotNull EntityAttribute attribute) {
    // Order matters: an explicit column definition beats converters, which beat the per-kind
    // rules, and references and ids are handled last through the key they point to.
    String columnDefinition = attribute.getColumnDefinition(entity);
    if (StringUtil.isNotEmpty(columnDefinition)) {
      return new ColumnDefinitionType(columnDefinition);
    }
    Datatype attrType = attribute.getType();

    CustomTypeModel converter = attribute.getConverter();
    if (converter != null) {
      PsiClass converterClass = converter.getTypeClass();
      if (converterClass != null) {
        String qualifiedName = converterClass.getQualifiedName();
        if (qualifiedName != null) {
          // The converter class's qualified name is tried as a basic datatype first. If that type
          // is not valid, a JpaConverterModel uses its declared DB type, and any other converter
          // falls through to the usual rules.
          Datatypes.BasicDatatype datatype = Datatypes.BasicDatatype.getInstance(qualifiedName);
          DatatypeJavaType javaType = createDatatypeJavaType(entity, attribute, datatype, true, true);
          if (javaType.isValid(context)) {
            return javaType;
          }
        }
      }
      if (converter instanceof JpaConverterModel) {
        return getJpaConverterDatatype(entity, attribute, (JpaConverterModel)converter);
      }
    }

    // Only plain, non-id, non-reference attributes take this branch; ids and references drop to
    // the primary-key handling below.
    if (!attribute.isClass() && !attribute.isId()) {
      EntityAttribute.TemporalType temporalType = attribute.getTemporalType();
      // DATE gets neither size nor decimal digits, while TIME and TIMESTAMP keep a computed column
      // size but no decimal digits.
      if (temporalType == EntityAttribute.TemporalType.DATE) {
        return createDatatypeJavaType(entity, attribute, Datatypes.BasicDatatype.SqlDate, false, false);
      }
      else if (temporalType == EntityAttribute.TemporalType.TIME) {
        return createDatatypeJavaType(entity, attribute, Datatypes.BasicDatatype.SqlTime, true, false);
      }
      else if (temporalType == EntityAttribute.TemporalType.TIMESTAMP) {
        return createDatatypeJavaType(entity, attribute, Datatypes.BasicDatatype.SqlTimestamp, true, false);
      }
      else if (attrType == Datatypes.BasicDatatype.OffsetTime ||
               attrType == Datatypes.BasicDatatype.OffsetDateTime ||
               attrType == Datatypes.BasicDatatype.ZonedDateTime) {
        return createZonedDateTimeDatatype(entity, attribute, attrType);
      }
      else if (attrType instanceof EnumType) {
        return createEnumDatatype(entity, attribute, (EnumType)attrType);
      }
      else if (attribute.isDatatype()) {
        // A String attribute with an empty length becomes LobString with no size; a byte array,
        // primitive or not, marked as LOB becomes Blob.
        if (isLobStringDatatype(attribute, attrType)) {
          return createDatatypeJavaType(entity, attribute, Datatypes.BasicDatatype.LobString, false, false);
        }
        else if (Datatypes.BasicDatatype.ByteArray.equalsWithPrimitive(attrType) && attribute.isLob()) {
          return createDatatypeJavaType(entity, attribute, Datatypes.BasicDatatype.Blob, false, false);
        }
      }

      return createDatatypeJavaType(entity, attribute, attrType, true, true);
    }

    // For an id this returns the id itself, so its own type is used; for a reference it returns
    // the target's key.
    EntityAttribute pkAttr = getPrimaryKeyAttribute(attribute);

    if (attribute.isClass()) {
      // A reference naming a referencedColumnName uses the target attribute mapped to that column
      // instead of the id, when one is found.
      String referencedColumnName = attribute.getReferencedColumnName();
      if (referencedColumnName != null) {
        EntityAttribute referencedAttribute = getAttributeByColumnName((Entity)attribute.getType(), referencedColumnName);
        if (referencedAttribute != null) {
          pkAttr = referencedAttribute;
        }
      }
    }

    // A column definition on the key or referenced attribute also wins here, looked up with the
    // current entity so its overrides apply.
    columnDefinition = pkAttr.getColumnDefinition(entity);
    if (StringUtil.isNotEmpty(columnDefinition)) {
      return new ColumnDefinitionType(columnDefinition);
    }
    Datatype pkAttrType = pkAttr.getType();
    if (pkAttrType instanceof EnumType) {
      return createEnumDatatype(entity, pkAttr, (EnumType)pkAttrType);
    }
    return createDatatypeJavaType(entity, pkAttr, pkAttrType, true, true);
  }

  private DatatypeJavaType createZonedDateTimeDatatype(@Nullable Entity entity,
                                                       @NotNull EntityAttribute attribute,
                                                       Datatype attrType) {
    EntityAttribute.TimeZoneStorageType timeZoneStorageType = attribute.getTimeZoneStorageType();
    DatatypeJavaType type = createDatatypeJavaType(entity, attribute, attrType, true, true);
    // With null, NORMALIZE or NORMALIZE_UTC the normal type is kept. Any other storage type keeps
    // the datatype and length, drops decimal digits and the nationalized flag, and sets
    // TIME_WITH_TIMEZONE for OffsetTime or TIMESTAMP_WITH_TIMEZONE for OffsetDateTime and
    // ZonedDateTime.
    if (timeZoneStorageType != null && timeZoneStorageType != EntityAttribute.TimeZoneStorageType.NORMALIZE &&
        timeZoneStorageType != EntityAttribute.TimeZoneStorageType.NORMALIZE_UTC) {
      if (attrType == Datatypes.BasicDatatype.OffsetTime) {
        return new DatatypeJavaType(type.getDatatype(), type.getLength(), null, false, Types.TIME_WITH_TIMEZONE);
      }
      return new DatatypeJavaType(type.getDatatype(), type.getLength(), null, false, Types.TIMESTAMP_WITH_TIMEZONE);
    }
    return type;
  }

  /**
   * STRING enums map to String with a length, ORDINAL enums to Short on Hibernate 6 projects and
   * Integer otherwise, and an unset enum type keeps the enum datatype itself.
   */
  private DatatypeJavaType createEnumDatatype(@Nullable Entity entity, @NotNull EntityAttribute attribute, EnumType attrType) {
    EntityAttribute.EnumType enumType = attribute.getEnumType();
    if (enumType == EntityAttribute.EnumType.STRING) {
      return createDatatypeJavaType(entity, attribute, Datatypes.BasicDatatype.String, true, false);
    }
    if (enumType == EntityAttribute.EnumType.ORDINAL) {
      if (JpaUtils.isHibernate6Project(context.getProject(), null)) {
        return createDatatypeJavaType(entity, attribute, Datatypes.BasicDatatype.Short, true, false);
      }
      return createDatatypeJavaType(entity, attribute, Datatypes.BasicDatatype.Integer, true, false);
    }
    return createDatatypeJavaType(entity, attribute, attrType, true, true);
  }

  /**
   * When a flag is false the matching size or digits stay null; nationalized and the JDBC code
   * always come from the original attribute, not from the completed type.
   */
  protected DatatypeJavaType createDatatypeJavaType(@Nullable Entity entity, @NotNull EntityAttribute attribute,
                                                    @NotNull Datatype completedAttrType,
                                                    boolean isCalculateColumnSize,
                                                    boolean isCalculateDecimalDigits) {
    return new DatatypeJavaType(
      completedAttrType,
      isCalculateColumnSize ? getColumnSize(entity, attribute, completedAttrType) : null,
      isCalculateDecimalDigits ? getDecimalDigits(entity, attribute, completedAttrType) : null,
      attribute.isNationalized(),
      getJdbcTypeCode(attribute)
    );
  }

  @NotNull
  protected DatatypeJavaType getJpaConverterDatatype(@Nullable Entity entity,
                                                     @NotNull EntityAttribute attribute,
                                                     JpaConverterModel converter) {
    // The converter's declared DB type goes through the same LOB rule as plain attributes, so a
    // converted String without a length also becomes LobString.
    Datatypes.BasicDatatype datatype = Datatypes.BasicDatatype.getInstance(converter.getDbTypeFqn());
    if (isLobStringDatatype(attribute, datatype)) {
      return createDatatypeJavaType(entity, attribute, Datatypes.BasicDatatype.LobString, false, false);
    }

    return createDatatypeJavaType(entity, attribute, datatype, true, true);
  }

  private static boolean isLobStringDatatype(@NotNull EntityAttribute attribute, Datatype attrType) {
    return attrType == Datatypes.BasicDatatype.String && Strings.isEmpty(attribute.getLength());
  }

  /**
   * An attribute override found by attribute name replaces the attribute's own column definition
   * and precision. Any column definition yields null, because the definition already fixes the
   * size.
   */
  private Integer getColumnSize(@Nullable Entity entity, EntityAttribute attribute, @NotNull Datatype completedAttrType) {
    AttributeOverride attributeOverride = entity == null ? null : entity.getAttributeOverrideEx(attribute.getName());

    String columnDefinition = attributeOverride == null ? attribute.getColumnDefinition() : attributeOverride.getColumnDefinition();
    if (StringUtil.isNotEmpty(columnDefinition)) {
      return null;
    }

    CustomTypeModel converter = attribute.getConverter();
    // Plain attributes, and any attribute with a converter, are sized from the type mapping. Ids
    // and references without a converter take the length of the key they point to.
    if (!(attribute.isId() || attribute.isClass()) || converter != null) {
      MappingType.SqlTypeParameter sqlTypeParameter = context.getSqlTypeParameter(completedAttrType, dbType, getJdbcTypeCode(attribute));
      int precision = attributeOverride == null ? attribute.getPrecision() : attributeOverride.getPrecision();
      // With no mapped parameter kind, the size is inferred: an explicit length on a
      // string-compatible type, the enum length, or the precision for BigDecimal, BigInteger or a
      // decimal JDBC code. For example, BigDecimal with precision 10 gives 10, and precision 0
      // gives null.
      if (sqlTypeParameter == null) {
        Datatype attributeType = attribute.getType();
        if (StringUtil.isNotEmpty(attribute.getLength()) && isCompatibleStringType(attribute)) {
          return getColumnLength(attribute, attributeOverride);
        }
        else if (attribute.isEnum()) {
          return getEnumAttributeLength(attribute);
        }
        else if (Datatypes.BasicDatatype.BigDecimal.equals(attributeType) || Datatypes.BasicDatatype.BigInteger.equals(attributeType) || hasDecimalJdbcCode(attribute)) {
          return processPrecisionOrScaleValue(precision);
        }
      }
      else if (sqlTypeParameter == MappingType.SqlTypeParameter.LENGTH) {
        return getColumnLength(attribute, attributeOverride);
      }
      else if (sqlTypeParameter == MappingType.SqlTypeParameter.PRECISION_AND_SCALE) {
        return processPrecisionOrScaleValue(precision);
      }

      return null;
    }

    return getPrimaryKeyDefinitionColumnSize(attribute);
  }

  @Nullable
  public Integer getColumnLength(EntityAttribute attribute, @Nullable AttributeOverride attributeOverride) {
    Integer jdbcTypeCode = getJdbcTypeCode(attribute);
    if (jdbcTypeCode != null) {
      Integer specificLength = context.getMappingSettings(dbType).getSpecificLengthByJdbcTypeCode(jdbcTypeCode);
      if (specificLength != null) {
        return specificLength;
      }
    }
    if (attributeOverride != null) {
      return attributeOverride.getLength();
    }
    Constraint sizeConstraint = ContainerUtil.find(attribute.getConstraints(), constraint -> constraint.isEnabled() && constraint instanceof SizeConstraint);
    if (sizeConstraint instanceof SizeConstraint) {
      Integer max = ((SizeConstraint)sizeConstraint).getMax();
      if (max != null && max != Integer.MAX_VALUE) {
        return max;
      }
    }

    Integer processedLength = attribute.getProcessedLength();
    // Only when the processed length is 255 are ZoneOffset cut to 6 and InetAddress to 19; every
    // other type keeps 255.
    if (Objects.equals(processedLength, 255)) {
      Datatype type = attribute.getType();
      if (Datatypes.BasicDatatype.ZoneOffset.equals(type)) {
        return 6;
      }
      else if (Datatypes.BasicDatatype.InetAddress.equals(type)) {
        return 19;
      }
    }

    return processedLength;
  }

  private boolean isCompatibleStringType(@NotNull EntityAttribute attribute) {
    // When a JDBC code is present it alone decides. Otherwise the attribute type is checked, then
    // a JPA converter's DB type, then the converter class.
    Integer jdbcTypeCode = getJdbcTypeCode(attribute);
    DbMappingSettings mappingSettings = context.getMappingSettings(dbType);
    if (jdbcTypeCode != null) {
      return mappingSettings.isJdbcTypeCodeLengthAvailable(jdbcTypeCode);
    }

    Datatype attrType = attribute.getType();
    if (isCompatibleStringType(mappingSettings, attrType)) {
      return true;
    }

    CustomTypeModel converter = attribute.getConverter();
    if (converter instanceof JpaConverterModel) {
      String dbTypeFqn = ((JpaConverterModel)converter).getDbTypeFqn();
      return isCompatibleStringType(mappingSettings, Datatypes.BasicDatatype.getInstance(dbTypeFqn));
    }

    return converter != null && isCompatibleStringByConverter(converter);
  }

  /**
   * Scale is reported only for a PRECISION_AND_SCALE mapping, or when nothing is mapped and the
   * type is BigDecimal or the JDBC code is decimal. Unlike getColumnSize, an unmapped BigInteger
   * gets no digits.
   */
  private Integer getDecimalDigits(@Nullable Entity entity, EntityAttribute attribute, @NotNull Datatype completedAttrType) {
    AttributeOverride attributeOverride = entity == null ? null : entity.getAttributeOverrideEx(attribute.getName());

    String columnDefinition = attributeOverride == null ? attribute.getColumnDefinition() : attributeOverride.getColumnDefinition();
    if (StringUtil.isNotEmpty(columnDefinition)) {
      return null;
    }

    MappingType.SqlTypeParameter sqlTypeParameter = context.getSqlTypeParameter(completedAttrType, dbType, getJdbcTypeCode(attribute));
    if ((sqlTypeParameter == null && (Datatypes.BasicDatatype.BigDecimal.equals(attribute.getType()) || hasDecimalJdbcCode(attribute)))
        || sqlTypeParameter == MappingType.SqlTypeParameter.PRECISION_AND_SCALE) {
      int scale = attributeOverride == null ? attribute.getScale() : attributeOverride.getScale();
      return processPrecisionOrScaleValue(scale);
    }

    return null;
  }

  /**
   * Zero or negative values count as unset: scale 0 gives null, scale 2 gives 2.
   */
  private static Integer processPrecisionOrScaleValue(int value) {
    return value <= 0 ? null : value;
  }

  @Nullable
  private Integer getPrimaryKeyDefinitionColumnSize(EntityAttribute attribute) {
    // Only a String key, or an enum key stored as STRING, passes its processed length on to the
    // referencing column; other key types leave the size unset.
    EntityAttribute pkAttr = getPrimaryKeyAttribute(attribute);
    Datatype pkAttrType = pkAttr.getType();
    if (Datatypes.BasicDatatype.String.equals(pkAttrType) || pkAttrType instanceof EnumType && pkAttr.getEnumType() == EntityAttribute.EnumType.STRING) {
      return pkAttr.getProcessedLength();
    }
    return null;
  }

  private static Integer getJdbcTypeCode(EntityAttribute entityAttribute) {
    // A code set on the attribute wins; the annotation fallback applies only to EntityAttributePsi
    // and AuditEntityAttribute, and any step that finds nothing yields null.
    Integer jdbcTypeCode = entityAttribute.getJdbcTypeCode();
    if (jdbcTypeCode == null && (entityAttribute instanceof EntityAttributePsi || entityAttribute instanceof AuditEntityAttribute)) {
      // Fall back to the Hibernate @JdbcType annotation on the attribute's PSI member
      return Optional.ofNullable((PsiMember)entityAttribute.getPsiElement())
        .map(it -> AnnotationUtil.findAnnotation(it, "org.hibernate.annotations.JdbcType"))
        .map(it -> StudioAnnotationUtil.getDeclaredReferenceFqnStringValue(it, "value"))
        .map(HibernateSqlType::findByJdbcTypeFqn)
        .map(HibernateSqlType::getSqlCode)
        .orElse(null);
    }
    return jdbcTypeCode;
  }

  private static boolean hasDecimalJdbcCode(EntityAttribute attribute) {
    Integer jdbcTypeCode = getJdbcTypeCode(attribute);
    return HibernateSqlType.DECIMAL.equalsByCode(jdbcTypeCode) || HibernateSqlType.NUMERIC.equalsByCode(jdbcTypeCode);
  }

  @Nullable
  private EntityAttribute getAttributeByColumnName(Entity entity, String columnName) {
    // Uses the table attributes computed for the main DB type, so the column name is matched as
    // that database would name it.
    List<EntityAttribute> attributes = ddlGeneratorManager.getTableAttributes(entity, dbType);
    return ddlGeneratorManager.findAttributeByColumnName(entity, attributes, columnName);
  }

  protected boolean isCompatibleStringByConverter(@NotNull CustomTypeModel converter) {
    // MySQL and MariaDB never treat converter types as taking a string length. On other databases
    // only a converter whose class is the JsonStringType from VladmihalceaHibernateTypes
    // qualifies.
    if (dbType instanceof MysqlType || dbType == DbType.MARIA) {
      return false;
    }
    PsiClass typeClass = converter.getTypeClass();
    return typeClass != null && Objects.equals(typeClass.getQualifiedName(),
                                               VladmihalceaHibernateTypes.getInstance(context.getProject()).JsonStringType.getFqn());
  }

  private boolean isCompatibleStringType(DbMappingSettings mappingSettings, Datatype attrType) {
    // The ZoneId test is ORed outside the BasicDatatype check, so that ZoneId type qualifies
    // whether or not it is a BasicDatatype.
    return attrType instanceof Datatypes.BasicDatatype
           && (((Datatypes.BasicDatatype)attrType).isString() || mappingSettings.isCompatibleStringType(attrType))
           || attrType
             .equals(VladmihalceaHibernateTypes.getInstance(context.getProject()).ZoneId);
  }

  private static Integer getEnumAttributeLength(EntityAttribute attribute) {
    // STRING enums default to 255 when the processed length is null, while any other enum gets no
    // length.
    return attribute.getEnumType() == EntityAttribute.EnumType.STRING
           ? Optional.ofNullable(attribute.getProcessedLength()).orElse(255)
           : null;
  }
}
