/*
 * Static file helpers for reading and writing bytes, UTF-8 text and serialized objects, and for
 * deleting files or whole directory trees. The public trySave methods wrap the private writers and
 * turn an IOException into false, and what writeMap writes is what readObject reads back.
 * deleteFile and deleteDirectory call each other to walk a tree depth first.
 */
package com.lanviza.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

public class FileUtils {

    public static String readFile(String path) throws IOException {
        return readText(new File(path));
    }

    public static Object readObject(String path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(path))) {
            return stream.readObject();
        }
    }

    public static String readText(File file) throws IOException {
        return new String(readBytes(file), "UTF-8");
    }

    public static byte[] readBytes(File file) throws IOException {
        long length = file.length();
        // The buffer is sized from the file length taken before the file is opened, so bytes
        // appended afterwards are not read.
        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int read;

        try (FileInputStream inputStream = new FileInputStream(file)) {
            // A single read may return fewer bytes than asked for, so this loops until the buffer
            // is full or the stream ends. If the file shrank, the trailing bytes stay zero.
            while (offset < bytes.length && (read = inputStream.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += read;
            }
        }

        return bytes;
    }

    public static void writeBytes(String path, byte[] data) throws IOException {
        // Unlike trySaveBytes, this throws on failure.
        writeBytesToFile(new File(Constants.truncateAtNewline(path)), data);
    }

    private static void writeBytesToFile(File file, byte[] data) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data);
            outputStream.flush();
        }
    }

    public static boolean trySaveBytes(File file, byte[] bytes) {
        try {
            writeBytesToFile(file, bytes);
            return true;
        } catch (IOException e) {
            // Only IOException maps to false; runtime exceptions still reach the caller.
            return false;
        }
    }

    public static boolean trySaveText(File file, String text) {
        try {
            writeText(file, text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean trySaveMap(File file, Map<String, String> map) {
        try {
            writeMap(file, map);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteDirectory(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            // Children go first, since File.delete removes only an empty directory; the delete
            // results are not checked.
            for (File f : files) {
                deleteFile(f);
            }
            directory.delete();
        }
    }

    private static void writeText(File file, String text) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(file);
        OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
        BufferedWriter writer = new BufferedWriter(outputWriter);
        writer.write(text);
        // Closing the buffered writer first flushes the text, so the later closes of the inner
        // streams have nothing left to write.
        writer.close();
        outputWriter.close();
        outputStream.close();
    }

    /**
     * Uses Java serialization, so it can be read back with readObject.
     */
    private static void writeMap(File file, Map<String, String> map) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(map);
        oos.flush();
        oos.close();
        fos.close();
    }

    /**
     * A missing file is skipped, and a directory is emptied recursively through deleteDirectory
     * before its own removal.
     */
    public static void deleteFile(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                file.delete();
            }
        }
    }
}
