/*
 * Serves the bundled game files to a WebView under a fixed https origin by mapping request paths
 * under /assets/game/ onto the app's asset folder. local() tests a URI against that origin.
 * response() uses local(), rejects dot, backslash and NUL segments, picks a MIME type by suffix
 * and opens the asset. error() builds the plain-text 403 and 404 replies for requests it refuses
 * or cannot serve.
 */
package com.velvonix.h5shell;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class LocalAssets {
    static final String HOST = "appassets.androidplatform.net";
    static final String GAME = "https://" + HOST + "/assets/game/index.html";

    static boolean local(Uri uri) {
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    static WebResourceResponse response(Context context, Uri uri) {
        if (!local(uri) || uri.getPath() == null || !uri.getPath().startsWith("/assets/game/")) {
            return error(403, "Forbidden");
        }
        // Removing "/assets/" leaves a path relative to the asset root: "/assets/game/index.html"
        // becomes "game/index.html", the form AssetManager.open takes.
        String path = uri.getPath().substring("/assets/".length());
        // Empty segments from doubled slashes pass this check; only ".", "..", backslashes and NUL
        // characters are refused.
        for (String segment : path.split("/")) {
            if (segment.equals("..") || segment.equals(".") || segment.contains("\\") || segment.indexOf(0) >= 0) {
                return error(403, "Forbidden");
            }
        }
        String mime;
        if (path.endsWith(".html")) {
            mime = "text/html";
        } else if (path.endsWith(".js") || path.endsWith(".js.unityweb")) {
            mime = "application/javascript";
        } else if (path.endsWith(".css")) {
            mime = "text/css";
        } else if (path.endsWith(".wasm") || path.endsWith(".wasm.unityweb")) {
            mime = "application/wasm";
        } else if (path.endsWith(".png")) {
            mime = "image/png";
        } else if (path.endsWith(".jpg")) {
            mime = "image/jpeg";
        } else if (path.endsWith(".json")) {
            mime = "application/json";
        } else {
            mime = "application/octet-stream";
        }
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-cache");
            headers.put("X-Content-Type-Options", "nosniff");
            // Only text, JavaScript and JSON types get a UTF-8 charset; binary types pass null.
            return new WebResourceResponse(mime,
                    mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json") ? "UTF-8" : null,
                    200, "OK", headers, context.getAssets().open(path));
        } catch (IOException error) {
            // Any IOException from open, such as a missing file, becomes a 404.
            return error(404, "Not Found");
        }
    }

    private static WebResourceResponse error(int status, String text) {
        return new WebResourceResponse("text/plain", "UTF-8", status, text, new HashMap<>(),
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
