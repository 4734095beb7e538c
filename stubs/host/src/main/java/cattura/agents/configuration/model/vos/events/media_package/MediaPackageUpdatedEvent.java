// Stand-in for the capture agent: the event that tells views a package changed.
package cattura.agents.configuration.model.vos.events.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import lombok.Data;

@Data
public class MediaPackageUpdatedEvent {
    private final MediaPackage                  _mediaPackage;
}
