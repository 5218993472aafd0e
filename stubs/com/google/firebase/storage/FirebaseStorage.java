/*
 * Stand-in for Firebase Storage, which no registry here serves: a bucket in a folder on this
 * machine (firebase-storage under the temporary directory). Uploads are copied there and their
 * download URL is the file: URL of the stored copy.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
