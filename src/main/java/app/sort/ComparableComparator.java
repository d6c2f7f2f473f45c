/*
 * Compares Comparable values in natural order when order is 0, and in reverse for any other value.
 * The two shared instances point to each other through reversed().
 */
package app.sort;

import java.util.Comparator;

public final class ComparableComparator implements Comparator {
    public static final ComparableComparator NATURAL_ORDER = new ComparableComparator(0);
    public static final ComparableComparator REVERSE_ORDER = new ComparableComparator(1);
    public final int order;

    public ComparableComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int mode = this.order;
        if (mode == 0) {
            Comparable comparable = (Comparable) obj;
            Comparable comparable2 = (Comparable) obj2;
            // getClass() throws NullPointerException, so a null argument fails here.
            comparable.getClass();
            comparable2.getClass();
            return comparable.compareTo(comparable2);
        }

        Comparable comparable3 = (Comparable) obj;
        Comparable comparable2 = (Comparable) obj2;
        comparable3.getClass();
        comparable2.getClass();
        // Swapping the operands reverses the order. For example, compare(1, 2) is negative in
        // natural mode and positive here.
        return comparable2.compareTo(comparable3);
    }

    @Override
    public final Comparator reversed() {
        int mode = this.order;
        if (mode == 0) {
            return REVERSE_ORDER;
        }
        return NATURAL_ORDER;
    }
}
