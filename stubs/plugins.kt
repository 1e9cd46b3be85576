// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable("Plugins")
