/*
 * Adapts a plain file to M800Source. Each getter reads the file when called, so the values follow
 * the file's current state, and a missing file reports a length of 0.
 */
package com.elvavo.chat.outgoing.file;

import com.google.common.base.Preconditions;
import com.elvavo.chat.outgoing.M800Source;

import java.io.File;

public class M800FileSource implements M800Source{

    private File file;

    public M800FileSource(File file) {
        Preconditions.checkNotNull(file);
        this.file = file;
    }

    public M800FileSource(String localFilePath) {
        this(new File(localFilePath));
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public long getLength() {
        return file.length();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public File getFile() {
        return file;
    }
}
