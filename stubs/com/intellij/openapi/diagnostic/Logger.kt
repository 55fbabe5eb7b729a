// Stand-in for the IDE's logging: errors go to the standard error stream.
package com.intellij.openapi.diagnostic

/** Exceptions that steer the IDE's control flow: they are rethrown, never logged. */
interface ControlFlowException

class Logger(private val category: String) {
  fun error(t: Throwable) = System.err.println("ERROR [$category] $t")
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.name)

fun rethrowControlFlowException(t: Throwable) {
  if (t is ControlFlowException) throw t
}
