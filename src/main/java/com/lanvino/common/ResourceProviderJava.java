package com.lanvino.common;

import android.content.Context;
import android.content.res.Resources;

import com.lanvino.common.modules.BriaGraph;

/**
 * Gives the XML resources of the app by name; {@link #withData()} binds it to the application's resources once.
 */
public final class ResourceProviderJava {
    private static ResourceProviderJava sInstance;

    private final Resources mResources;
    private final String mPackageName;

    private ResourceProviderJava(Context context) {
        mResources = context.getResources();
        mPackageName = context.getPackageName();
    }

    public static synchronized ResourceProviderJava withData() {
        if (sInstance == null) {
            sInstance = new ResourceProviderJava(BriaGraph.context);
        }
        return sInstance;
    }

    /**
     * The plural string named {@code name} for {@code quantity}, or the name itself when there is no such resource.
     */
    public Object getXmlResources(String name, int quantity) {
        int id = mResources.getIdentifier(name, "plurals", mPackageName);
        return id == 0 ? name : mResources.getQuantityString(id, quantity, quantity);
    }
}
