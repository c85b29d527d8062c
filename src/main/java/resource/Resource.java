package resource;

/**
 * The outcome of a repository call: data on success, the error otherwise. Java, so that Kotlin
 * callers read data as a platform type (e.g. `it.isSuccess && it.data`).
 */
public final class Resource<T> {
    private final T data;
    private final Throwable error;

    private Resource(T data, Throwable error) {
        this.data = data;
        this.error = error;
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(data, null);
    }

    public static <T> Resource<T> failure(Throwable error) {
        return new Resource<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }
}
