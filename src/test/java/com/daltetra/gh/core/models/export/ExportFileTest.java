/*
 * Checks that ExportFile.build names the file from the base name, an underscore, a digit stamp
 * shaped dddd-dd-dd_dd-dd-dd and the CSV extension, and that the stamp parses back to the build
 * time.
 */
package com.daltetra.gh.core.models.export;

import com.daltetra.dip.files.MimeTypeUtils;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExportFileTest {
    @Test
    void fileNameIsStampedWithItsBuildTime() {
        ExportFile exportFile = ExportFile.build(new ByteArrayInputStream(new byte[0]), "report", MimeTypeUtils.MimeType.CSV);

        assertTrue(exportFile.fileName.matches("report_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.csv"), exportFile.fileName);
        String stamp = exportFile.fileName.substring("report_".length(), exportFile.fileName.length() - ".csv".length());
        // The nanoseconds are zeroed because the stamp keeps only whole seconds. Parsing the stamp
        // must therefore equal the build time truncated to the second.
        assertEquals(exportFile.localDateTime.withNano(0), LocalDateTime.parse(stamp, ExportFile.CUSTOM_DATE_TIME_FORMATTER));
    }
}
