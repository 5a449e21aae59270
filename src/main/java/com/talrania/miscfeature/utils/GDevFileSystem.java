package com.talrania.miscfeature.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the picked and recorded media.
 */
public class GDevFileSystem {

    public static void copyFile(File source, File dest) throws IOException {
        copyStream(new FileInputStream(source), dest);
    }

    /**
     * Writes everything the stream gives to dest, replacing what dest held, and closes the stream.
     */
    public static void copyStream(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
