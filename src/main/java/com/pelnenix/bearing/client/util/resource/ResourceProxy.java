package com.pelnenix.bearing.client.util.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * The resources of a screen inside an event (or of the app): the app's resources, with lookups by
 * name that fall back to the real resources of the screen.
 */
public class ResourceProxy extends Resources {

    private final Context context;
    private final DBContext.DBContextType dbContextType;
    private Resources realResources;

    public ResourceProxy(AssetManager assets, DisplayMetrics metrics, Configuration config, Context context,
                         DBContext.DBContextType dbContextType) {
        super(assets, metrics, config);
        useClassLoader(context.getClassLoader());
        this.context = context;
        this.dbContextType = dbContextType;
    }

    /** Drawables named in XML load with the app's class loader, not the system's. */
    private void useClassLoader(ClassLoader loader) {
        try {
            java.lang.reflect.Field field = Resources.class.getDeclaredField("mClassLoader");
            field.setAccessible(true);
            field.set(this, loader);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the platform keeps its own loader
        }
    }

    public void setRealResources(Resources realResources) {
        this.realResources = realResources;
    }

    public DBContext.DBContextType getDBContextType() {
        return dbContextType;
    }

    /** The drawable of that name in the app, or 0. */
    public int getDrawableId(String name) {
        Resources res = realResources != null ? realResources : this;
        return name == null ? 0 : res.getIdentifier(name, "drawable", context.getPackageName());
    }
}
