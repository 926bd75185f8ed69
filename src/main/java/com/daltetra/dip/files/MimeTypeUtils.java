/*
 * Names file types with their extension; CSV, with extension csv, is the only one.
 */
package com.daltetra.dip.files;

public class MimeTypeUtils {
    public enum MimeType {
        CSV("csv");

        public final String extension;

        MimeType(String extension) {
            this.extension = extension;
        }
    }
}
