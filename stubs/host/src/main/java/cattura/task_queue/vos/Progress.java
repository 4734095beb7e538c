// Stand-in for the capture agent: a task's progress.
package cattura.task_queue.vos;

import lombok.Data;

@Data
public class Progress {
    private final double                        _fraction;
    private final String                        _message;
}
