/*
 * Resolves every relative path against a pollingsdk folder inside the app's files directory. The
 * constructor sets that folder and setContext resets it. Reads and writes are UTF-8 text, and
 * listing, timestamps and folder creation work on the same folder.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.exception.FailedToSave;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The SDK's files under the app's files folder, by relative path.
 */
public class Storage {
    private File root;

    public Storage(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        root = new File(context.getFilesDir(), "pollingsdk");
    }

    public File file(String path) {
        return new File(root, path);
    }

    /** The file's text, or null when it is missing or unreadable. */
    public String read(String path) {
        File file = file(path);
        try {
            // Folders and missing paths both give null, so callers cannot tell a missing file from
            // a read error.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes through a temporary file, so a reader never sees half a file. */
    public void write(String path, String text) throws FailedToSave {
        File file = file(path);
        File temp = new File(file.getPath() + ".tmp");
        // The temporary file sits beside the target, so the rename stays within one folder.
        mkdirs(file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FailedToSave("cannot write " + path, e);
        }
        // On failure the earlier file, if any, is left as it was, and the .tmp copy remains.
        if (!temp.renameTo(file)) {
            throw new FailedToSave("cannot replace " + path, null);
        }
    }

    public long lastModified(String path) {
        // File.lastModified gives 0 when the file does not exist.
        return file(path).lastModified();
    }

    public String[] list(String dir) {
        String[] names = file(dir).list();
        // A missing folder lists as empty, not null.
        return names == null ? new String[0] : names;
    }

    void mkdirs(File dir) throws FailedToSave {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FailedToSave("cannot create " + dir, null);
        }
    }
}
