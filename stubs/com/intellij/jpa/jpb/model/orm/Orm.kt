// Stand-in for the JPA model's ORM framework abstraction.
package com.intellij.jpa.jpb.model.orm

interface OrmFramework
