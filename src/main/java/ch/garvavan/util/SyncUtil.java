/*
 * Holds a static list of ids that init loads and save writes through StorageUtil under the key
 * "sync"; contains checks whether an id is in that list.
 */
package ch.garvavan.util;

import android.content.Context;

import java.util.ArrayList;

public class SyncUtil {
    private static ArrayList<String> syncList = new ArrayList<>();

    public SyncUtil() {

    }

    public static void init(Context context) {
        syncList = (ArrayList<String>) StorageUtil.loadList("sync", context);
        // When nothing is stored, an empty list is used, so contains never runs against null.
        syncList = syncList == null ? new ArrayList<String>() : syncList;

    }

    public static void save(Context context) {
        StorageUtil.saveList(syncList, "sync", context);
    }

    public static void setList(ArrayList<String> list) {
        if (list != null)
        syncList = list;
    }

    public static boolean contains(String id) {
        return syncList.contains(id);
    }
}
