/*
 * Describes a file-backed source by its File handle, name, path and length.
 */
package com.elvavo.chat.outgoing;

import java.io.File;

public interface M800Source {

    public File getFile();

    public String getName();

    public String getPath();

    public long getLength();

}
