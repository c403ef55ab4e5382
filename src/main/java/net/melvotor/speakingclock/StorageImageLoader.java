/*
 * Lets Glide load images from Firebase Storage. For each request the loader returns a new fetcher,
 * and the fetcher downloads the referenced file into a fresh temporary file. It blocks until the
 * download reports success or failure, then returns a stream over that file. Glide calls loadData
 * first and cleanup afterwards; cleanup closes the stream and deletes the file. The reference's
 * string form serves as the fetcher's id.
 */
package net.melvotor.speakingclock;

import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Glide model loader for a StorageReference: downloads the image to a temporary file and gives
 * Glide its bytes.
 */
public class StorageImageLoader implements StreamModelLoader<StorageReference> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final StorageReference reference, int width, int height) {
        return new DataFetcher<InputStream>() {
            // Set by loadData and released by cleanup; each fetcher instance serves a single load.
            private File file;
            private InputStream stream;

            @Override
            public InputStream loadData(Priority priority) throws Exception {
                file = File.createTempFile("background", null);
                // A one-element array is used because the anonymous listener can capture only
                // effectively final locals, yet it must hand the exception back to this thread.
                final Exception[] failure = new Exception[1];
                // Whichever listener fires, success or failure, releases this single count.
                final CountDownLatch done = new CountDownLatch(1);
                // Glide calls this on a background thread: it waits for the download's listeners.
                reference.getFile(Uri.fromFile(file)).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                        done.countDown();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        failure[0] = exception;
                        done.countDown();
                    }
                });
                // Blocks this thread until a listener has counted down, so the listeners must run
                // on some other thread.
                done.await();
                if (failure[0] != null) {
                    // A failed download is rethrown unchanged, so Glide receives the storage
                    // exception and no stream is opened.
                    throw failure[0];
                }
                stream = new FileInputStream(file);
                return stream;
            }

            @Override
            public void cleanup() {
                try {
                    // The null checks cover a cleanup after a loadData that failed before creating
                    // the file or opening the stream.
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {
                }
                if (file != null) {
                    file.delete();
                }
            }

            @Override
            public String getId() {
                // Glide uses this id as the cache key, so loads of the same reference share cached
                // results.
                return reference.toString();
            }

            @Override
            public void cancel() {
            }
        };
    }
}
