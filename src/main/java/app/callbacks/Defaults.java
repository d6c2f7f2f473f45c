/*
 * A single StringBuffer constant, initial capacity twelve, shared by all users.
 */
package app.callbacks;

public interface Defaults {
    StringBuffer defaultBuffer = new StringBuffer(12);
}
