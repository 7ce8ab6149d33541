package kd.bos.orm.util;

import java.util.Collection;

/** Stand-in of the platform's collection helpers. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
