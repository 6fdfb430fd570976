/*
 * Writes any serializable object to a named private app file with Java object streams, and reads
 * it back. Both methods print failures instead of throwing, so a failed save goes unnoticed by the
 * caller, and a failed load shows up only as a null result.
 */
package ch.garvavan.util;

import android.content.Context;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StorageUtil {

    public static void saveList(Object list, String listName, Context context)
    {
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            oos = new ObjectOutputStream(context.openFileOutput(listName, Context.MODE_PRIVATE));
            oos.writeObject(list);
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


    /**
     * Returns null if the file is missing, empty or unreadable, or if its class cannot be found;
     * otherwise the caller must cast the result to the type that was saved.
     */
    public static Object loadList(String listName, Context context)
    {
        Object list = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(context.openFileInput(listName));
            list = ois.readObject();
        } catch (EOFException ex) {
            // An empty file ends up here, because the stream header cannot be read.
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
        return list;
    }
}
