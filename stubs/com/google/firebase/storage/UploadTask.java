/*
 * Stand-in for Firebase Storage's UploadTask (see FirebaseStorage in this folder): completes when
 * the copy into the local bucket is done; listeners run on the main thread.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public class UploadTask {
    private final StorageReference reference;
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();

    UploadTask(StorageReference reference) {
        this.reference = reference;
    }

    void succeed() {
        source.setResult(new TaskSnapshot());
    }

    void fail(Exception e) {
        source.setException(e);
    }

    /**
     * The copy is reported once, when it is complete.
     */
    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener::onProgress);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public class TaskSnapshot {
        public StorageReference getStorage() {
            return reference;
        }
    }
}
