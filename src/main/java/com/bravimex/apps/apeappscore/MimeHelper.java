/*
 * Maps file names or URLs to MIME types, and MIME types back to timestamped file names. getMime
 * first tries a fixed chain of suffix tests. If none matches, it takes the text after the last dot
 * and asks getMimeType, which consults Android's MimeTypeMap and falls back to app-specific or
 * generic types. getFilenameFromMime works in the other direction for a smaller set of types.
 * Every method is static and keeps no state, so call order does not matter.
 */
package com.bravimex.apps.apeappscore;

import android.webkit.MimeTypeMap;

import java.util.Date;

public class MimeHelper {

    public static String getMime(String url) {
        String mime = "*/*";

        // The first matching branch wins, so branch order settles overlaps; for example
        // "a.mp4.png" ends with ".png" and becomes image/png before the mp4 test is reached.
        if (url.toLowerCase().endsWith(".pds")) {
            mime = "application/pdf-document-scanner";
        } else if (url.toLowerCase().endsWith(".ezg")) {
            mime = "application/ez-genealogy";
        } else if (url.toLowerCase().endsWith(".ged")) {
            mime = "application/octet-stream";
        } else if (url.toLowerCase().endsWith(".fpp")) {
            mime = "application/finger-paint";
        } else if (url.toLowerCase().endsWith(".ppp")) {
            mime = "application/pixel-paint";
        } else if (url.toLowerCase().endsWith(".m2s")) {
            mime = "application/my-business-empire-2-save";
        } else if (url.toLowerCase().endsWith(".m2m")) {
            mime = "application/my-business-empire-2-map";
        } else if (url.toLowerCase().endsWith(".vpp")) {
            mime = "application/voxel-paint";
        } else if (url.toLowerCase().endsWith(".ics")) {
            mime = "text/calendar";
        } else if (url.toLowerCase().endsWith(".npp")) {
            mime = "application/noteastic";
        } else if (url.toLowerCase().endsWith(".csv")) {
            mime = "text/csv";
        } else if (url.toLowerCase().endsWith(".png")) {
            mime = "image/png";
        } else if (url.toLowerCase().endsWith(".pdf")) {
            mime = "application/pdf";
        } else if (url.toLowerCase().endsWith(".mid")) {
            mime = "audio/midi";
        } else if (url.toLowerCase().endsWith(".oga")) {
            mime = "audio/ogg";
        } else if (url.toLowerCase().endsWith(".webm")) {
            mime = "audio/webm";
        } else if (url.toLowerCase().endsWith(".weba")) {
            mime = "audio/weba";
        } else if (url.toLowerCase().endsWith(".htm")) {
            mime = "text/html";
        } else if (url.toLowerCase().endsWith(".html")) {
            mime = "text/html";
        } else if (url.toLowerCase().endsWith(".txt")) {
            mime = "text/plain";
        } else if (url.toLowerCase().endsWith(".js")) {
            mime = "text/javascript";
        } else if (url.toLowerCase().endsWith(".css")) {
            mime = "text/css";
        } else if (url.toLowerCase().endsWith(".qif")) {
            mime = "application/qif";
        } else if (url.toLowerCase().endsWith(".ttf")) {
            mime = "font/ttf";
        } else if (url.toLowerCase().endsWith(".otf")) {
            mime = "font/otf";
        } else if (url.toLowerCase().contains(".mp4") || url.toLowerCase().contains(".m4v")) {
            mime = "video/mp4";
        } else if (url.toLowerCase().endsWith(".m4a")) {
            mime = "audio/m4a";
        } else if (url.toLowerCase().endsWith(".mp3")) {
            mime = "audio/mp3";
        } else if (url.toLowerCase().endsWith(".mkv")) {
            mime = "video/x-matroska";
        } else if (url.toLowerCase().endsWith(".flv")) {
            mime = "video/x-flv";
        } else if (url.toLowerCase().endsWith(".mov")) {
            mime = "video/quicktime";
        } else if (url.toLowerCase().endsWith(".avi")) {
            mime = "video/avi";
        } else if (url.toLowerCase().endsWith(".mpg")) {
            mime = "video/mpeg";
        } else if (url.toLowerCase().endsWith(".ts")) {
            mime = "video/mpeg";
        } else if (url.toLowerCase().endsWith(".jpg")) {
            mime = "image/jpeg";
        } else if (url.toLowerCase().endsWith(".gif")) {
            mime = "image/gif";
        } else if (url.toLowerCase().endsWith(".ico")) {
            mime = "image/x-icon";
        } else {
            // Fallback: the text after the last dot goes to getMimeType in its original case. For
            // example, "notes.nnp" gives ext "nnp", which becomes application/noteastic-note when
            // the platform table has no entry for it.
            if (url.contains(".")) {
                String[] bits = url.split("\\.");

                // This guard is needed because split drops trailing empty pieces: an input made
                // only of dots, such as "..", splits into an empty array, and indexing that array
                // would throw.
                if (bits.length > 0) {
                    String ext = bits[bits.length - 1];

                    String mimeType = getMimeType(ext);

                    if (mimeType != null) {
                        mime = mimeType;
                    }
                }
            }
        }

        return mime;
    }

    public static final String getMimeType(String f) {
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(f);
        if (type == null) {
            type = "application/*";

            if (f.contentEquals("nnp")) {
                type = "application/noteastic-note";
            }

            if (f.contentEquals("vpp")) {
                type = "application/voxel-paint";
            }
        }
        return type;
    }

    public static String getFilenameFromMime(String mime) {
        // The base name is the current time in milliseconds, so a PNG becomes something like
        // "1234567890123.png". Two calls for the same type within one millisecond return the same
        // name.
        String primaryFilename = Long.toString((new Date()) .getTime());

        // Matching is exact and case-sensitive, parameters included. "audio/webm;codecs=opus" is
        // listed on its own, while "image/PNG" or "audio/webm; codecs=opus" written with a space
        // falls to the .txt default.
        if (mime.contentEquals("text/calendar")) {
            primaryFilename += ".ics";
        } else if (mime.contentEquals("audio/webm")) {
            primaryFilename += ".webm";
        } else if (mime.contentEquals("audio/ogg")) {
            primaryFilename += ".ogg";
        } else if (mime.contentEquals("audio/mp3")) {
            primaryFilename += ".mp3";
        } else if (mime.contentEquals("audio/mp4")) {
            primaryFilename += ".m4a";
        } else if (mime.contentEquals("audio/webm;codecs=opus")) {
            primaryFilename += ".webm";
        } else if (mime.contentEquals("audio/webm;codecs=pcm")) {
            primaryFilename += ".webm";
        } else if (mime.contentEquals("application/pixel-paint")) {
            primaryFilename += ".ppp";
        } else if (mime.contentEquals("application/ape-city")) {
            primaryFilename += ".act";
        } else if (mime.contentEquals("image/png")) {
            primaryFilename += ".png";
        } else if (mime.contentEquals("image/x-icon")) {
            primaryFilename += ".ico";
        } else if (mime.contentEquals("image/gif")) {
            primaryFilename += ".gif";
        } else if (mime.contentEquals("application/basic-modeler")) {
            primaryFilename += ".bm";
        } else if (mime.contentEquals("application/voxel-paint")) {
            primaryFilename += ".vpp";
        } else {
            primaryFilename += ".txt";
        }
        return primaryFilename;
    }

}
