// Stand-in for a Firebase Storage reference: a path to a file under the storage stand-in's local
// folder. Uploads write the file at once; every call answers with a completed Task.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File folder;
    private final String path; // parts joined by '/', "" for the root

    StorageReference(File folder, String path) {
        this.folder = folder;
        this.path = path;
    }

    /** A location below this one; the path may hold '/'. */
    public StorageReference child(String path) {
        StringBuilder joined = new StringBuilder(this.path);
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (part.equals(".") || part.equals("..")) throw new IllegalArgumentException("Invalid storage path: " + path);
            joined.append(joined.length() == 0 ? "" : "/").append(part);
        }
        return new StorageReference(folder, joined.toString());
    }

    /** Stores the bytes as this location's file, replacing any earlier one. */
    public UploadTask putBytes(byte[] bytes) {
        File file = file();
        try {
            if (path.isEmpty()) throw new IOException("Can't upload to the storage root");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    /** A file: Uri of the stored file; fails when nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) return Tasks.forException(missing());
        return Tasks.forResult(Uri.fromFile(file));
    }

    /** Removes the stored file; fails when nothing is stored here. */
    public Task<Void> delete() {
        File file = file();
        if (!file.isFile() || !file.delete()) return Tasks.forException(missing());
        return Tasks.forResult(null);
    }

    private File file() {
        return new File(folder, path);
    }

    private FileNotFoundException missing() {
        return new FileNotFoundException("Object does not exist at location: " + path);
    }
}
