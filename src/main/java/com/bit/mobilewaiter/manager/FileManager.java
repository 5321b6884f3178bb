package com.bit.mobilewaiter.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes files the app keeps, such as item pictures.
 */
public class FileManager {

    public static void saveFile(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
