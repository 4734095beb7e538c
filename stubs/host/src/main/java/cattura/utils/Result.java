// Stand-in for the capture agent: the result of a call that may fail.
package cattura.utils;

import java.util.function.Consumer;

import lombok.Data;

@Data
public final class Result<T> {

    private final T                             _val;
    private final Exception                     _error;

    public static <T> Result<T>                 of(T val) { return new Result<>(val, null); }
    public static <T> Result<T>                 error(Exception error) { return new Result<>(null, error); }

    public boolean                              hasValue() {
        return _val != null;
    }

    public T                                    getOrRethrow() {
        if (_error != null)  throw _error instanceof RuntimeException ? (RuntimeException) _error : new RuntimeException(_error);
        return _val;
    }

    public void                                 ifError(Consumer<? super Exception> consumer) {
        if (_error != null)  consumer.accept(_error);
    }
}
