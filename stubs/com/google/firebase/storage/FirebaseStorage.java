/*
 * Stand-in for Firebase Storage, which no registry here serves and whose server can't be had: a
 * small working replacement that serves the files under a local folder, named by the system
 * property "storage.root" (default: the folder "storage" in the working directory). Only the
 * members the app calls.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /**
     * Needs no FirebaseApp here, whereas the real getInstance fails when none was initialized.
     */
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /**
     * The root of the storage folder, read from the setting at each call.
     */
    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("storage.root", "storage")), "");
    }
}
