/*
 * Stand-in for Firebase Storage's StorageReference (see FirebaseStorage in this folder): a path in
 * the local bucket.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    private File getFile() {
        return new File(storage.root, path);
    }

    /**
     * Copies the local file at uri into the bucket on a background thread.
     */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(this);
        new Thread(() -> {
            try {
                File target = getFile();
                target.getParentFile().mkdirs();
                // Only the URI's path is read, so a content: URI, which Firebase's putFile
                // accepts, fails here; the error goes to the task.
                Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                task.succeed();
            } catch (Exception e) {
                task.fail(e);
            }
        }, "FirebaseUpload").start();
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        File file = getFile();
        if (!file.exists()) return Tasks.forException(new java.io.FileNotFoundException(file.getPath()));
        return Tasks.forResult(Uri.fromFile(file));
    }
}
