package ru.prinoto.stickman;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * AssetManager.list as Android has it: the names directly inside a folder. Robolectric reads the assets from
 * resources.ap_, a zip with no folder entries, and lists every file below the folder with its sub-path
 * ("field/bg.svg" where Android says "field"). Registered in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 35)
public class HostAssetList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String each : ShadowArscAssetManager14.nativeList(ptr, path)) {
            names.add(each.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
