/*
 * Flattens a Searchable into a JSON string for search sync. The fixed keys come from the interface
 * getters, @EsField fields add uid, announcerId or values without keys, and serialize appends the
 * deleted flag last. convertToMap builds the map, and serialize only adds the flag and writes JSON
 * through JsonHelper.
 */
package cn.draleto.tower.core.search;

import cn.draleto.tower.core.annotation.EsField;
import cn.draleto.tower.utils.clazz.BeanHelper;
import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.StringHelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class SearchSyncSerializer {

    public String serialize(Searchable searchable, boolean deleted) {
        Map<String, Object> serializeMap = convertToMap(searchable);
        serializeMap.put("deleted", deleted);
        return JsonHelper.writeValueAsString(serializeMap);
    }

    protected Map<String, Object> convertToMap(Searchable searchable) {
        Map<String, Object> serializeMap = Maps.newHashMap();
        serializeMap.put("type", searchable.getEsType());
        serializeMap.put("name", searchable.getEsName());
        serializeMap.put("resourceRights", searchable.getResourceRights());
        serializeMap.put("rightsCodes", searchable.getRightsCodes());
        serializeMap.put("created", searchable.getCreated());
        serializeMap.put("updated", searchable.getUpdated());
        // getDeclaredFields reads only the runtime class's own fields, not inherited ones, in an
        // order the JDK does not guarantee, so the order of infos follows that.
        Field[] fields = searchable.getClass().getDeclaredFields();
        List<Object> infos = Lists.newArrayList();
        serializeMap.put("infos", infos);
        for (Field field : fields) {
            EsField esField = field.getAnnotation(EsField.class);
            if (esField == null) {
                continue;
            }
            String key = StringHelper.isBlank(esField.value()) ? field.getName() : esField.value().trim();
            // Only uid, announcerId and the fixed keys ever enter the map, so this skip stops a
            // field keyed name, for example, from overwriting them; repeated other keys all land
            // in infos.
            if (serializeMap.containsKey(key)) {
                continue;
            }
            Object value = BeanHelper.getFieldValue(searchable, field, true);
            if (key.equals("uid")) {
                serializeMap.put("uid", value);
            } else if (key.equals("announcerId")) {
                serializeMap.put("announcerId", value);
            } else {
                infos.add(value);
            }
        }

        return serializeMap;
    }
}
