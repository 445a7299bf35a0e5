/*
 * Unzip streams a zip file's entries into a folder, creating the folders each entry needs. Any
 * exception is only logged and stops the extraction, leaving the files written up to that point.
 */
package com.gartato.presentapp.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {

    // Extracts every file entry of zip into dir, replacing files of the same name
    public static void Unzip(File zip,File dir){
        try {
            dir.mkdirs();
            ZipInputStream input = new ZipInputStream(new FileInputStream(zip));
            ZipEntry entry;
            byte[] buffer = new byte[4096];
            while ((entry = input.getNextEntry()) != null) {
                // The entry name is resolved relative to dir, so "a/b.txt" is written to
                // dir/a/b.txt.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Needed because an entry's file can arrive without a directory entry for its
                // folder.
                file.getParentFile().mkdirs();
                OutputStream output = new FileOutputStream(file);
                int size;
                // Returns -1 at the end of the current entry, not the end of the whole zip.
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
                output.close();
            }
            input.close();
        } catch (Exception e) {
            Log.e("ZipHelper 1", e.toString());
        }
    }
}
