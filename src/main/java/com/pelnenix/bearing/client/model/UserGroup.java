package com.pelnenix.bearing.client.model;

import java.util.List;

/**
 * A group the user belongs to in the selected event.
 */
@DatabaseTable(tableName = "user_groups")
public class UserGroup extends SyncObject {

    public static long getGroupOidsCountFromDb() {
        return getCount(UserGroup.class, null);
    }

    /** Replaces the stored groups with these. */
    public static void updateUserGroupOids(List<String> groupOids) {
        deleteByCriteria(UserGroup.class, null);
        for (String oid : groupOids) {
            UserGroup group = new UserGroup();
            group.setOid(oid);
            group.save();
        }
    }
}
