// Stand-in for the capture agent: the plug-in type and the annotations the host finds by reflection.
package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Plugin {

    /** Fields the host sets before the plug-in is loaded. */
    interface Inject {
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface SystemSettings {}
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface UserSettings {}
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Facade {}
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Info {}
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface DataStore {}
    }

    /** Methods the host calls on events. */
    interface On {
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface Load {}
    }
}
