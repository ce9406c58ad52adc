/*
 * Contract an entity meets to be serialized for search: type, name and the created and updated
 * dates are required, while both rights lists default to empty.
 */
package cn.draleto.tower.core.search;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public interface Searchable {

    /**
     * 返回ES type
     */
    String getEsType();

    /**
     * 返回ES name
     */
    String getEsName();

    /**
     * 资源权限对象
     */
    default List<Integer> getResourceRights() {
        return Collections.emptyList();
    }

    /**
     * 关联角色code
     */
    default List<String> getRightsCodes() {
        return Collections.emptyList();
    }

    Date getCreated();

    Date getUpdated();

}
