/*
 * Contract for a component that says, per entity class, whether it handles it, and syncs one or
 * many Searchable records with a deleted flag.
 */
package cn.draleto.tower.core.search;

import java.util.Collection;

public interface SearchSyncStrategy<T extends Searchable> {

    String RESOURCE_SEARCH_QUEUE = "updateSearchResource";

    boolean accept(Class<?> entityCls);

    void syncToElastic(Searchable searchable, boolean deleted);

    void syncToElastic(Collection<? extends Searchable> data, boolean deleted);

}
