/*
 * Resolves a generically typed entity attribute to its concrete type as seen from one owning
 * entity class. It returns a cached copy of the attribute carrying that type, or null when the
 * attribute is not generic or any lookup step finds nothing. The owner comes from the given
 * entity, with an audit entity unwrapped to the entity it audits, or else from the attribute model
 * itself. The PSI member is then found according to the attribute's kind and is passed, together
 * with the owner class, to the generic type resolver.
 */
package com.intellij.liquibase.jpa.orm;

import com.intellij.jpa.jpb.model.model.CachedEntityAttributeModel;
import com.intellij.jpa.jpb.model.model.Datatype;
import com.intellij.jpa.jpb.model.model.Entity;
import com.intellij.jpa.jpb.model.model.EntityAttribute;
import com.intellij.jpa.jpb.model.model.EntityAttributeModel;
import com.intellij.jpa.jpb.model.model.EntityAttributePsi;
import com.intellij.jpa.jpb.model.model.audit.AuditEntity;
import com.intellij.jpa.jpb.model.model.audit.AuditEntityAttribute;
import com.intellij.jpa.jpb.model.util.AttributeUtil;
import com.intellij.jpa.jpb.model.util.EntityUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class JpaLiquibaseAttributesHelper {

  @Nullable
  public static EntityAttribute tryToExtractGenericAttribute(
    Project project,
    @Nullable Entity entity,
    @NotNull EntityAttribute attribute
  ) {
    Entity owner = entity;

    if (!attribute.isGenericType()) {
      return null;
    }
    // Audit entities are swapped for the entity they audit, so the generic parameter is resolved
    // against the real class.
    if (owner instanceof AuditEntity) {
      owner = ((AuditEntity)owner).getAuditedEntity();
    }
    if (owner == null && attribute instanceof EntityAttributeModel) {
      owner = ((EntityAttributeModel)attribute).getOwnerEntity();
    }
    if (owner == null) return null;

    PsiMember attrMember = null;
    // An invalid PSI attribute does not stop here: it still falls through to the audit and model
    // branches, and if neither matches, attrMember stays null and null is returned.
    if (attribute instanceof EntityAttributePsi && ((EntityAttributePsi)attribute).isValid()) {
      attrMember = ((EntityAttributePsi)attribute).getMember();
    } else if (attribute instanceof AuditEntityAttribute) {
      attrMember = ((AuditEntityAttribute)attribute).getAuditedAttribute().getMember();
    } else if (attribute instanceof EntityAttributeModel) {
      attrMember = ((EntityAttributeModel)attribute).findMember(project);
    }
    if (attrMember == null) {
      return null;
    }
    PsiClass entityClass = EntityUtil.getPsiClass(owner, project);
    if (entityClass == null) {
      return null;
    }
    Datatype resolvedGenericAttrType = AttributeUtil.getResolvedGenericAttrType(entityClass, attrMember);
    if (resolvedGenericAttrType == null) {
      return null;
    }

    CachedEntityAttributeModel newAttr = new CachedEntityAttributeModel();
    newAttr.copyFrom(attribute);
    // The copy keeps the source attribute's column name as its physical column.
    newAttr.setColumnPhysical(attribute.getColumn());
    newAttr.setType(resolvedGenericAttrType);
    // Only entity-typed results change the mapping type: embeddables become EMBEDDED and other
    // entities become ASSOCIATION, while non-entity types keep whatever mapping type was copied.
    if (resolvedGenericAttrType instanceof Entity) {
      if (((Entity)resolvedGenericAttrType).isEmbeddable()) {
        newAttr.setMappingType(EntityAttribute.MappingType.EMBEDDED);
      } else {
        newAttr.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
      }
    }
    return newAttr;
  }
}
