/*
 * Entry point whose main method is empty, so running it does nothing.
 */
package com.ellanix.tng.base.script;

public class TNGDoclet {

    public static void main(String[] args) {
    }

}
