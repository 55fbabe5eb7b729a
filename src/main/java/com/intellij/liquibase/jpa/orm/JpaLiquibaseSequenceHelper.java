/*
 * Builds Liquibase Sequence objects for the JPA entities whose numeric id is generated from a
 * database sequence. For each entity, compute first skips non-persistent entities, single-table
 * subclasses and ids that are not numeric. It then asks isSequenceGenerator whether the id uses a
 * sequence and picks a generator: the entity-level one, one looked up by the attribute's generator
 * name, or one built by createAttrSeqGen. createSequence turns that generator into a Sequence, and
 * only the first generator seen for each sequence name is used. Sequences collect in the result
 * field, which the shown code never clears, so a second compute call on the same instance also
 * returns what the first call added.
 */
package com.intellij.liquibase.jpa.orm;

import com.intellij.jpa.jpb.model.backend.ed.EntityDesignHelper;
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy;
import com.intellij.jpa.jpb.model.model.Datatype;
import com.intellij.jpa.jpb.model.model.Datatypes;
import com.intellij.jpa.jpb.model.model.Entity;
import com.intellij.jpa.jpb.model.model.EntityAttribute;
import com.intellij.jpa.jpb.model.model.EntityAttributePsi;
import com.intellij.jpa.jpb.model.model.EntityPsi;
import com.intellij.jpa.jpb.model.model.GenericGenerator;
import com.intellij.jpa.jpb.model.model.SequenceGenerator;
import com.intellij.jpa.jpb.model.service.JpabReferenceManager;
import com.intellij.jpa.jpb.model.util.AttributeUtil;
import com.intellij.jpa.jpb.model.util.EntityUtil;
import com.intellij.jpa.jpb.model.util.JpaUtils;
import com.intellij.liquibase.orm.CustomLiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.LiquibaseModelObjectFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;

public class JpaLiquibaseSequenceHelper {

  private final LiquibaseModelObjectFactory dbObjectFactory;
  private final PhysicalNamingStrategy namingStrategy;
  /**
   * When non-null, this schema is set on every created sequence and per-entity schema and catalog
   * values are ignored; when null, each entity's own schema is used if it declares one.
   */
  private Schema schema;
  /**
   * Accumulates sequences across all compute calls on this instance and is returned directly, not
   * copied.
   */
  private final Collection<Sequence> result = new ArrayList<>();

  public JpaLiquibaseSequenceHelper(PhysicalNamingStrategy namingStrategy, Schema schema) {
    dbObjectFactory = new CustomLiquibaseModelObjectFactory(namingStrategy);
    this.namingStrategy = namingStrategy;
    this.schema = schema;
  }

  public Collection<Sequence> compute(Project project, List<Entity> entityList, Boolean isDbSupportSequences) {
    // Deduplication is per call: when two entities map to the same sequence name, the first one in
    // entityList decides its start value and increment.
    Set<String> processedSequenceNames = new HashSet<>();
    for (Entity entity : entityList) {
      SequenceGenerator entitySequenceGenerator = entity.getSequenceGenerator();
      if (!entity.isPersistentEntity()) {
        continue;
      }
      Entity parent = entity.getParent();
      if (parent != null && parent.isPersistentEntity()) {
        // A persistent subclass using SINGLE_TABLE inheritance shares its parent's table and id,
        // so it contributes no sequence of its own.
        if (EntityDesignHelper.getInheritanceType(entity) == Entity.InheritanceType.SINGLE_TABLE) {
          continue;
        }
      }
      // A null id attribute makes attributeTypeIsNumber return false, so entities without an id
      // are skipped here.
      EntityAttribute idAttribute = entity.getIdAttributeOrNull();
      if (!attributeTypeIsNumber(idAttribute, entity)) {
        continue;
      }

      String attrSequenceGeneratorName = null;
      if (idAttribute instanceof EntityAttributePsi) {
        attrSequenceGeneratorName = EntityUtil.getSequenceGeneratorName(((EntityAttributePsi)idAttribute).getMember());
      }
      if (!isSequenceGenerator(idAttribute, entitySequenceGenerator, attrSequenceGeneratorName, project, isDbSupportSequences)) {
        continue;
      }

      boolean isSuitableGenerator = JpabReferenceManager.getInstance(project).isSuitableGenerator(entity);
      SequenceGenerator targetSequenceGenerator;
      // The entity-level generator is used only when the id member carries no sequence generator
      // name of its own and the reference manager accepts the entity's generator.
      if (entitySequenceGenerator != null && StringUtil.isEmpty(attrSequenceGeneratorName) && isSuitableGenerator) {
        targetSequenceGenerator = entitySequenceGenerator;
      }
      else {
        // The chain falls back to createAttrSeqGen when the attribute has no generator name, when
        // no entity declares that generator, or when that entity has no sequence generator.
        targetSequenceGenerator = Optional.ofNullable(idAttribute.getGeneratorName())
          .map(it -> EntityUtil.getEntityWithGenerator(project, it))
          .map(EntityPsi::getSequenceGenerator)
          .orElseGet(() -> createAttrSeqGen(idAttribute, entity, project));
      }

      String sequenceName = targetSequenceGenerator.getSequenceName();
      // A generator without an explicit sequence name uses its generator name as the sequence
      // name.
      if (StringUtil.isEmpty(sequenceName)) {
        sequenceName = targetSequenceGenerator.getName();
      }

      Schema entitySchema = null;
      // A per-entity schema is built only when no helper-wide schema was given; an entity without
      // a catalog gets a default Catalog.
      if (schema == null && StringUtil.isNotEmpty(entity.getSchema())) {
        String entityCatalog = entity.getCatalog();
        Catalog catalog = StringUtil.isNotEmpty(entityCatalog) ? new Catalog(entityCatalog) : new Catalog();
        entitySchema = new Schema(catalog, entity.getSchema());
      }

      // Set.add returns false for a name already seen, which skips duplicates.
      if (processedSequenceNames.add(sequenceName)) {
        Sequence sequence = createSequence(project, sequenceName,
                                           targetSequenceGenerator.getInitialValue(), targetSequenceGenerator.getAllocationSize(),
                                           targetSequenceGenerator.isSystemIdx(), entitySchema);
        result.add(sequence);
      }
    }
    return result;
  }

  /**
   * Accepts basic numeric types directly; an unknown basic type on a valid PSI attribute is
   * resolved against the entity's PsiClass through AttributeUtil.getResolvedGenericAttrType, and
   * the check passes only if the resolved type is numeric. A non-PSI entity has no class to
   * resolve against and yields false.
   */
  private static boolean attributeTypeIsNumber(EntityAttribute attribute, Entity entity) {
    if (attribute == null || !(attribute.getType() instanceof Datatypes.BasicDatatype)) return false;
    Datatypes.BasicDatatype attributeType = (Datatypes.BasicDatatype)attribute.getType();
    if (attributeType.isNumber()) return true;
    if (!attributeType.isKnownType() && attribute instanceof EntityAttributePsi && ((EntityAttributePsi)attribute).isValid()) {
      PsiMember attrMember = ((EntityAttributePsi)attribute).getMember();
      PsiClass entityPsiClass = entity instanceof EntityPsi ? ((EntityPsi) entity).getPsiClass() : null;
      if (entityPsiClass == null) return false;
      Datatype resolvedGenericAttrType = AttributeUtil.getResolvedGenericAttrType(entityPsiClass, attrMember);

      return resolvedGenericAttrType instanceof Datatypes.BasicDatatype && ((Datatypes.BasicDatatype)resolvedGenericAttrType).isNumber();
    }
    return false;
  }

  /**
   * Picks the sequence name in this order: the attribute's sequence or table generator name, then
   * its generator name, then a project-wide default. The default is the physical table name plus
   * "_seq" under the per-entity strategy (table "orders" gives "orders_seq"), otherwise
   * "hibernate_sequence" in Hibernate projects, otherwise "seq_gen". isSystemIdx marks generated
   * names so createSequence ignores the attribute's initial value and allocation size.
   */
  private SequenceGenerator createAttrSeqGen(EntityAttribute idAttribute, Entity entity, Project project) {
    String sequenceName = null;
    String generatorName = idAttribute.getGeneratorName();
    boolean isSystemIdx = false;

    if (StringUtil.isNotEmpty(generatorName)) {
      sequenceName = idAttribute.getSequenceOrTableGeneratorName();

      if (StringUtil.isEmpty(sequenceName)) {
        sequenceName = generatorName;
        if (idAttribute.getGeneratedStrategy() == EntityAttribute.GeneratedStrategy.AUTO) {
          isSystemIdx = true;
        }
      }
    }

    if (StringUtil.isEmpty(sequenceName)) {
      if (EntityUtil.isSequencePerEntityStrategy(project)) {
        sequenceName = namingStrategy.toTableName(entity.getTable()) + "_seq";
      }
      else if (JpaUtils.isHibernateProject(project, null)) {
        sequenceName = "hibernate_sequence";
      }
      else {
        sequenceName = "seq_gen";
      }
      isSystemIdx = true;
    }
    SequenceGenerator targetSequenceGenerator = new SequenceGenerator(StringUtil.notNullize(generatorName), sequenceName,
                                                                      idAttribute.getInitialValue(), idAttribute.getAllocationSize());
    targetSequenceGenerator.setSystemIdx(isSystemIdx);
    return targetSequenceGenerator;
  }

  /**
   * Returns true when the id is plainly a SEQUENCE strategy; otherwise it checks the generator
   * name against generic and sequence generator declarations.
   */
  private static boolean isSequenceGenerator(EntityAttribute idAttribute, SequenceGenerator entitySequenceGenerator, String attrSequenceGeneratorName, final Project project, Boolean isDbSupportSequences) {
    EntityAttribute.GeneratedStrategy generatedStrategy = idAttribute.getGeneratedStrategy();
    if (generatedStrategy == EntityAttribute.GeneratedStrategy.SEQUENCE) {
      return true;
    }
    String generatorName = idAttribute.getGeneratorName();

    if (StringUtil.isEmpty(generatorName)) {
      // With no generator name, only AUTO in a Hibernate project on a database with sequences
      // counts; isDbSupportSequences is unboxed here, so a null value throws NullPointerException.
      return generatedStrategy == EntityAttribute.GeneratedStrategy.AUTO && JpaUtils.isHibernateProject(project) && isDbSupportSequences;
    }

    if (generatedStrategy == EntityAttribute.GeneratedStrategy.AUTO && idAttribute instanceof EntityAttributePsi) {
      EntityAttributePsi entityAttributePsi = (EntityAttributePsi)idAttribute;
      // Optional.or consults the entity-level generic generator only when the member has none; an
      // attribute-level generator with a different name therefore yields null instead of falling
      // back to the entity.
      String generationStrategy = //attribute level
        Optional.ofNullable(EntityUtil.getGenericGenerator(entityAttributePsi.getMember()))
          .or(() -> Optional.ofNullable(entityAttributePsi.getEntity().getGenericGenerator()))
          .filter(generator -> generatorName.equals(generator.getName()))
          .map(GenericGenerator::getStrategy)
          .orElse(null);

      // A matching generic generator whose strategy is not one of the sequence strategies rules
      // the sequence out.
      if (generationStrategy != null && !EntityAttribute.GENERIC_GENERATOR_SEQUENCE_STRATEGIES.contains(generationStrategy)) {
        return false;
      }
    }

    String sequenceGeneratorName = entitySequenceGenerator == null ? null : entitySequenceGenerator.getName();

    // The member's own sequence generator name takes precedence over the entity's; AUTO with
    // neither declared counts as a sequence, and otherwise the declared name must equal the
    // generator name.
    if (StringUtil.isNotEmpty(attrSequenceGeneratorName)) {
      sequenceGeneratorName = attrSequenceGeneratorName;
    }
    else if (sequenceGeneratorName == null && generatedStrategy == EntityAttribute.GeneratedStrategy.AUTO) {
      return true;
    }
    return StringUtil.equals(sequenceGeneratorName, generatorName);
  }

  /**
   * System-generated sequences start at 1 and step by the Hibernate default increment for the
   * project. Others use the generator's values, so an initialValue of 100 with an allocationSize
   * of 50 gives start 100 and increment 50.
   */
  private Sequence createSequence(Project project, String sequenceName, int initialValue, int incrementBy, boolean isSystemIdx, Schema entitySchema) {
    Sequence sequence = dbObjectFactory.createSequence(sequenceName);
    sequence.setSchema(schema != null ? schema : entitySchema);

    if (isSystemIdx) {
      sequence.setStartValue(BigInteger.ONE);
      sequence.setIncrementBy(BigInteger.valueOf(EntityUtil.getHibernateDefaultIncrementSize(project)));
    }
    else {
      sequence.setStartValue(BigInteger.valueOf(initialValue));
      sequence.setIncrementBy(BigInteger.valueOf(incrementBy));
    }
    return sequence;
  }



}
