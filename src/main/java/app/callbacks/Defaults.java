package app.callbacks;

public interface Defaults {
    /**
     * Interface fields are implicitly static final, so one instance is shared.
     */
    a9.a_2 defaultBuffer = new a9.a_2(12);
}
