// Stand-in for the capture agent: a queued task on a media package; the host prints its progress.
package cattura.agents.configuration.model.vos.tasks;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.task_queue.vos.Progress;

import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.Setter;

public abstract class MediaPackageTask<T> implements Callable<T> {

    @Getter
    private final MediaPackage                  _mediaPackage;
    @Getter @Setter
    private String                              _title;

    public MediaPackageTask(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    public void                                 updateProgress(Progress progress) {
        System.out.printf("[%s] %3.0f%% %s%n", _title, 100 * progress.getFraction(), progress.getMessage());
    }
}
