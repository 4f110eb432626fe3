/*
 * Linear search: true at the first array element equal to value, false for empty arrays.
 */
package collections;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean contains(String[] array, String value) {
        for (String item : array) {
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
