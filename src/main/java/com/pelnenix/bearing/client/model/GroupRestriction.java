package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Limits an entity of the event to the user groups named in its rows: an entity without rows is
 * open to everyone.
 */
@DatabaseTable(tableName = "group_restrictions")
public class GroupRestriction extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("user_group_oid", String.class);
        return map;
    }

    public static boolean isUserAllowedToViewEntity(String tableName, String oid) {
        List<GroupRestriction> restrictions = findByCriteria(GroupRestriction.class,
                "entity_table_name = ? AND entity_record_oid = ?", new String[]{tableName, oid});
        for (GroupRestriction restriction : restrictions) {
            if (SyncObject.findFirstByOid(UserGroup.class, restriction.getAsString("user_group_oid")) != null) {
                return true;
            }
        }
        return restrictions.isEmpty();
    }
}
