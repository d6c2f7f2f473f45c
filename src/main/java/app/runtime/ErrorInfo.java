package app.runtime;

/** A failure's message, set by the task that failed; null when it succeeded. */
public final class ErrorInfo {
    public String message;
}
