// Stand-in for the JPA model's naming settings: the physical naming strategies, named as their classes' simple names.
package com.intellij.jpa.jpb.model.config

class CustomStrategyState {
  enum class PhysicalNamingStrategyEnum { PhysicalNamingStrategyStandardImpl, CamelCaseToUnderscoresNamingStrategy }
}
