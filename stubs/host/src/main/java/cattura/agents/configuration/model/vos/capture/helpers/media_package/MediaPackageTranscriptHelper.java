// Stand-in for the capture agent: a package's named transcript, saved as <package folder>/<name>.json.
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.utils.Result;
import cattura.utils.parsing.JSON;

import com.cattura.share.processor.data_provider.elements.Transcript;

import java.io.File;

public class MediaPackageTranscriptHelper {

    private final File                          _file;

    public MediaPackageTranscriptHelper(MediaPackage mediaPackage, String name) {
        _file = new File(mediaPackage.getRoot().get(), name + ".json");
    }

    public Result<Transcript>                   getTranscript() {
        if (!_file.exists())  return Result.of(null);
        try {
            return Result.of(JSON.Default.MAPPER.readValue(_file, Transcript.class));
        } catch (Exception ex) {
            return Result.error(ex);
        }
    }

    public Result<File>                         saveTranscript(Transcript transcript) {
        try {
            JSON.Default.MAPPER.writerWithDefaultPrettyPrinter().writeValue(_file, transcript);
            return Result.of(_file);
        } catch (Exception ex) {
            return Result.error(ex);
        }
    }
}
