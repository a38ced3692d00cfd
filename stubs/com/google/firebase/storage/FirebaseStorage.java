// Stand-in for Firebase Storage: files kept on local disk, in a folder made for this process
// (removed when the process ends), one per process.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final File folder;

    private FirebaseStorage(File folder) {
        this.folder = folder;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            try {
                File folder = Files.createTempDirectory("firebase-storage").toFile();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(folder)));
                instance = new FirebaseStorage(folder);
            } catch (IOException e) {
                throw new IllegalStateException("Can't make a folder for the storage stand-in", e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(folder, "");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
