// Stand-in for the capture agent: a media package is a folder holding one media file and its saved transcripts.
package cattura.agents.configuration.model.vos.capture;

import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.media_package.MediaPackage.Output;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class MediaPackage {

    public interface Option {
        MediaPackage                            INVALID = new MediaPackage(null);
    }

    private final File                          _root;
    private final Map<String,Output>            _outputs = new LinkedHashMap<>();

    /** The package's media file is its first file, by name, that is not JSON. */
    public MediaPackage(File root) {
        _root = root;
        File[] files = root == null ? new File[0] : root.listFiles(file -> file.isFile() && !file.getName().endsWith(".json"));
        Arrays.stream(files).sorted().findFirst().ifPresent(file ->
                _outputs.put("primary", new Output(new MediaAsset("primary:" + file.getName(), file), file)));
    }

    public String                               getID() {
        return _root == null ? null : _root.getName();
    }

    public String                               getTitle() {
        return getID();
    }

    public Optional<File>                       getRoot() {
        return Optional.ofNullable(_root);
    }

    public Map<String,Output>                   getOutputs() {
        return _outputs;
    }

    @Override
    public String                               toString() {
        return "MediaPackage[" + getID() + "]";
    }
}
