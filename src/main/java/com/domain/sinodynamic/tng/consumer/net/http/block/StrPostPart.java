/*
 * Extends PostPart with a string copyContent, set through a chainable setter that returns this as
 * a PostPart.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

public class StrPostPart extends PostPart {
    private String copyContent;

    public String getCopyContent() {
        return copyContent;
    }

    public PostPart setCopyContent(String copyContent) {
        this.copyContent = copyContent;
        return this;
    }
}
