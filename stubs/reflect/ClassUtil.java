// Stand-in for the Spotify SDK's class lookup (outside code): the class, or null when absent.
package reflect;

public final class ClassUtil {
    public static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
