// Stand-in for the JPA model's Bean Validation constraints on an attribute.
package com.intellij.jpa.jpb.model.model.constraint

open class Constraint(val isEnabled: Boolean = true)

/** A @Size constraint. */
class SizeConstraint(val min: Int? = null, val max: Int? = null) : Constraint()
