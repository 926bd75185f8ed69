/*
 * Pairs an export's data stream with a generated file name, the creation time and a MIME type, and
 * also holds header label strings shared by export code.
 */
package com.daltetra.gh.core.models.export;

import com.daltetra.dip.files.MimeTypeUtils;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;

public class ExportFile {

    public InputStream data;
    public String fileName;
    public LocalDateTime localDateTime;
    public MimeTypeUtils.MimeType mimeType;

    public static final String HEADER_TYPE = "Type";
    public static final String HEADER_ID = "ID";
    public static final String HEADER_LABEL = "Label";
    public static final String HEADER_VALUE = "Value";

    public static final String HEADER_BLUEPRINT = "Blueprint";
    public static final String HEADER_BLUEPRINT_VERSION = "Blueprint Version";

    /**
     * Renders an ISO local date, an underscore, then hours, minutes and seconds separated by
     * hyphens rather than colons. The STRICT resolver style applies only when parsing with this
     * formatter.
     */
    public static final DateTimeFormatter CUSTOM_DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .appendLiteral("_")
        .appendPattern("HH-mm-ss")
        .toFormatter().withResolverStyle(ResolverStyle.STRICT);

    /**
     * The name is built as baseName, an underscore, the formatted timestamp, a dot and the MIME
     * type's extension. The timestamp is taken once, so fileName and localDateTime always agree.
     * mimeType must be non-null because its extension is read. The stream is stored as given and
     * is not read here.
     */
    public static ExportFile build(InputStream data, String baseName, MimeTypeUtils.MimeType mimeType) {
        ExportFile exportFile = new ExportFile();
        exportFile.data = data;
        exportFile.localDateTime = LocalDateTime.now();
        exportFile.mimeType = mimeType;
        exportFile.fileName = baseName + "_" + exportFile.localDateTime.format(CUSTOM_DATE_TIME_FORMATTER) + "." + exportFile.mimeType.extension;
        return exportFile;
    }

}
