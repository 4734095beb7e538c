// Stand-in for the capture agent: media packages are the sub-folders of the host's media folder.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import java.io.File;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class MediaPackageProxy extends Proxy {

    public static final String                  NAME = MediaPackageProxy.class.getSimpleName();

    private final File                          _mediaFolder;

    public MediaPackageProxy(File mediaFolder) {
        super(NAME);
        _mediaFolder = mediaFolder;
    }

    public MediaPackage                         getMediaPackage(String id) {
        File root = new File(_mediaFolder, id);
        return root.isDirectory() ? new MediaPackage(root) : MediaPackage.Option.INVALID;
    }
}
