/*
 * Fetches a message pattern by key from the CodeWithMeUnattendedHostBundle resource bundle and
 * fills its placeholders with MessageFormat.
 */
package com.jetbrains.rdserver.unattendedHost

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeUnattendedHostBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeUnattendedHostBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
