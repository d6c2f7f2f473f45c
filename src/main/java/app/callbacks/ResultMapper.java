package app.callbacks;

/**
 * Converts one input into a result of any type.
 */
public interface ResultMapper {
    Object map(Object input);
}
