// Stand-in for the JPA model's index or unique constraint: its name and columns.
package com.intellij.jpa.jpb.model.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Index {
  private final String name;
  private List<String> attributes;
  private final boolean unique;

  public Index(String name, Collection<String> attributes, boolean unique, boolean constraint) {
    this.name = name;
    this.attributes = new ArrayList<>(attributes);
    this.unique = unique;
  }

  public String getName() { return name; }

  public List<String> getAttributes() { return attributes; }

  public void setAttributes(List<String> attributes) { this.attributes = attributes; }

  public boolean isUnique() { return unique; }

  @Override
  public String toString() { return name + "(" + String.join(", ", attributes) + ")"; }
}
