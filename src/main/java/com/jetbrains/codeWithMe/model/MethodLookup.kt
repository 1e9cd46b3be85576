/*
 * Maps a numeric id to a reflective handle on System's getProperty or setProperty, and throws
 * NoSuchMethodException for any other id; arguments packs values into an array to pass to
 * Method.invoke.
 */
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

// The methods called reflectively, by their ids
object MethodLookup {
  @Suppress("UNUSED_PARAMETER")
  fun resolve(id: Long, key: Long): Method = when (id) {
    -3787502349082000354L -> System::class.java.getMethod("getProperty", String::class.java)
    7882281708748963092L -> System::class.java.getMethod("setProperty", String::class.java, String::class.java)
    else -> throw NoSuchMethodException(id.toString())
  }

  fun arguments(vararg values: Any?): Array<Any?> = arrayOf(*values)
}
