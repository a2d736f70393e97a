package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;

/**
 * A named setting of the app (app database), such as a choice the user made once; keyed by name.
 */
@DatabaseTable(tableName = "app_settings")
@DBContext(DBContext.DBContextType.APP)
public class AppSetting extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("value", String.class);
        return map;
    }

    /** True when the setting's value is "true". */
    public static boolean settingEnabledForKey(String key) {
        AppSetting setting = findFirstByOid(AppSetting.class, key);
        return setting != null && Boolean.parseBoolean(setting.getAsString("value"));
    }

    public static void saveSettingValueForName(String value, String name) {
        AppSetting setting = new AppSetting();
        setting.setOid(name);
        setting.put("name", name);
        setting.put("value", value);
        setting.save();
    }
}
