/*
 * Stand-in for Firebase Storage (see FirebaseStorage): the download of one file, done when the
 * task is made. A listener added later is called at once with the outcome: the success listeners
 * when the bytes were copied, the failure listeners with the error (a missing file among them).
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadTask {
    private Exception failure;

    /**
     * What a successful download hands its listeners.
     */
    public class TaskSnapshot {
    }

    FileDownloadTask(File source, File destination) {
        try {
            if (!source.isFile()) {
                throw new IOException("Object does not exist at location: " + source);
            }
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Any IOException is kept as it is; the real library hands failure listeners a
            // StorageException instead.
            failure = e;
        }
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        if (failure == null) {
            listener.onSuccess(new TaskSnapshot());
        }
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }
}
