package app.callbacks;

/**
 * Converts one f9.b_2 input into a result of any type.
 */
public interface ResultMapper {
    Object map(Object input);
}
