// Stand-in for JSPF's plug-in marker (JSPF is not on Maven Central): the example host finds the plug-in by name.
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginImplementation {
}
