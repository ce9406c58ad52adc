/*
 * Collection helpers that treat null the same as empty.
 */
package cn.draleto.tower.utils.common;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class CollectionHelper {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 第一个满足条件的元素
     */
    public static <T> Optional<T> get(List<T> list, Predicate<T> predicate) {
        // Null and empty lists short-circuit to an empty Optional. Otherwise the stream follows
        // list order, so the match with the lowest index wins.
        if (isEmpty(list)) {
            return Optional.empty();
        }
        return list.stream().filter(predicate).findFirst();
    }
}
