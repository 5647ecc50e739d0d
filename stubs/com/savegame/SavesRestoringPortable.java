/*
 * Stand-in for the portable save restorer that the game ships outside its own code: copies a save
 * folder kept on external storage, when there is one, into the app's own data folder.
 */
package com.savegame;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SavesRestoringPortable {
    /** A portable save of the package is kept in savegame/PACKAGE on external storage. */
    public static void DoSmth(Activity act) {
        File from = new File(Environment.getExternalStorageDirectory(), "savegame/" + act.getPackageName());
        if (from.isDirectory()) {
            try {
                copy(from, new File(act.getApplicationInfo().dataDir));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
