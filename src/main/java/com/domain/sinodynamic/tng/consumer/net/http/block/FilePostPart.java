/*
 * Post part that names a file by its path string; setFilePath returns this for chaining.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

public class FilePostPart extends PostPart {
    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public FilePostPart setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }
}
