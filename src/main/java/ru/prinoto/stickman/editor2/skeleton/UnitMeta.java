/*
 * Holds an item's metadata, read from and written to JSON by the shared Gson instance in Stuff.
 * set() copies every field from another instance, so an existing object can take new values in
 * place.
 */
package ru.prinoto.stickman.editor2.skeleton;

import com.lansatro.commons.utils.Stuff;

/**
 * The meta.txt (json) of an item archive
 */
public class UnitMeta {
    public float scale = 1f;
    public int face_len;
    public String author;
    public boolean multiframed;
    public String name;
    public int appVersion;
    public String pack;

    public static UnitMeta fromJson(String src) {
        return Stuff.sGson.fromJson(src, UnitMeta.class);
    }

    public String toJson() {
        return Stuff.sGson.toJson(this);
    }

    public void set(UnitMeta src) {
        scale = src.scale;
        face_len = src.face_len;
        author = src.author;
        multiframed = src.multiframed;
        name = src.name;
        appVersion = src.appVersion;
        pack = src.pack;
    }
}
