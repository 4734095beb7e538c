// Stand-in for the capture agent: what the host tells a plug-in about itself.
package cattura.agents.configuration.model.vos.plugin;

import lombok.Data;

public final class PluginInfo {

    @Data
    public static class Configuration {
        private final String                    _name;
    }
}
