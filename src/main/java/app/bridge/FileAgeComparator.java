/*
 * Sorts File objects by lastModified, comparing right to left so larger times come first.
 */
package app.bridge;

import java.io.File;
import java.util.Comparator;

// Orders files newest first by modification time
public final class FileAgeComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        Long rightModified = Long.valueOf(((File) right).lastModified());
        Long leftModified = Long.valueOf(((File) left).lastModified());
        if (rightModified == leftModified) {
            return 0;
        }
        // Left 200 and right 100 compare 100 to 200, a negative result, so left sorts first.
        return rightModified.compareTo(leftModified);
    }
}
