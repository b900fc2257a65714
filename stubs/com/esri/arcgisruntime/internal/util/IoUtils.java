// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): reads a local file
// given as a path or a file: URI.
package com.esri.arcgisruntime.internal.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class IoUtils {
    private IoUtils() {
    }

    public static byte[] readBytes(String uri) throws IOException {
        String path = uri.startsWith("file://") ? uri.substring("file://".length())
                : uri.startsWith("file:") ? uri.substring("file:".length()) : uri;
        return Files.readAllBytes(new File(path).toPath());
    }
}
