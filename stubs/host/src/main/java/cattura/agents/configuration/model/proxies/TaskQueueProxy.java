// Stand-in for the capture agent: the task queue, which runs each task on a pool of daemon threads.
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.tasks.MediaPackageTask;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class TaskQueueProxy extends Proxy {

    public static final String                  NAME = TaskQueueProxy.class.getSimpleName();

    private final ListeningExecutorService      _executor = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("task-%d").build()));

    public TaskQueueProxy() {
        super(NAME);
    }

    public <T> ListenableFuture<T>              submitProcessingTask(MediaPackageTask<T> task) {
        return _executor.submit(task);
    }
}
