/*
 * Stand-in for Firebase Storage (see FirebaseStorage): a path under the local storage folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    /**
     * The reference at path below this one; slashes at either end of path are left out.
     */
    public StorageReference child(String childPath) {
        String trimmed = childPath.replaceAll("^/+|/+$", "");
        return new StorageReference(root, path.isEmpty() ? trimmed : path + "/" + trimmed);
    }

    /**
     * Copies the file at this reference to the local file that uri names.
     */
    public FileDownloadTask getFile(Uri uri) {
        return new FileDownloadTask(new File(root, path), new File(uri.getPath()));
    }

    @Override
    public String toString() {
        // Real references print their bucket name here; this stub always prints local.
        return "gs://local/" + path;
    }
}
