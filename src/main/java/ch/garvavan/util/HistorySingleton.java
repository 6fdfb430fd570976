/*
 * Keeps a most-recent-first list of HistoryItem entries built from VDARContext objects, and stores
 * it with Java serialization in a private app file named "history". init must run first: it
 * creates the single instance and loads the saved list, and every other method reads the static
 * instance, so calling one before init throws a NullPointerException. Changes stay in memory until
 * saveHistory writes the whole list back, and the caller decides when that happens.
 */
package ch.garvavan.util;

import android.content.Context;

import ch.garvavan.model.HistoryItem;

import com.ixtanix.android.vdarsdk.VDARContext;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class HistorySingleton {

    private static final String HISTORY_STRING = "history";
    private static HistorySingleton instance;
    private static Context appContext;
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();

    private HistorySingleton() {
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new HistorySingleton();
            // Runs only on the first init, so later calls neither reload the file nor drop changes
            // made in memory.
            loadHistory(context);
        }
    }

    public static void addItem(VDARContext vdarContext) {
        HistoryItem historyItem = new HistoryItem(vdarContext);
        // Removes the first entry equal to the new one under HistoryItem.equals, so adding an
        // entry again moves it to the front instead of listing it twice.
        instance.historyItems.remove(historyItem);
        instance.historyItems.add(0, historyItem);
    }

    public static void clearHistory() {
        instance.historyItems.clear();
    }

    public static ArrayList<HistoryItem> getHistory() {
        // Returns the live list itself, so a caller's changes to it also change what saveHistory
        // writes.
        return instance.historyItems;
    }

    /**
     * Index 0 is the newest entry, and an index outside the list throws IndexOutOfBoundsException.
     */
    public static HistoryItem getItem(int i) {
        return instance.historyItems.get(i);
    }

    public static void saveHistory(Context context) {
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces the previous file each time, so the file holds only the latest
            // list.
            oos = new ObjectOutputStream(context.openFileOutput(HISTORY_STRING, Context.MODE_PRIVATE));
            oos.writeObject(instance.historyItems);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void loadHistory(Context context) {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(context.openFileInput(HISTORY_STRING));

            // On success the stored list replaces the empty one the field started with. A missing
            // file, an empty file or any read error is printed and leaves that empty list in
            // place.
            instance.historyItems = (ArrayList<HistoryItem>) ois.readObject();

        } catch (EOFException ex) {
            System.out.println("End of file reached.");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
