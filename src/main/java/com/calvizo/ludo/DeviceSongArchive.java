/*
 * Copies an audio source into public Music/WaraChat storage under a file name that starts with
 * PREFIX, and lists those copies back as JSON entries with uri, title, dur and a device flag. On
 * API 29 and later both go through MediaStore: archive inserts a pending row, copies the bytes and
 * then clears the pending flag, and load queries rows by display-name prefix. Older versions write
 * the file directly, ask the media scanner to index it, and list the folder. pretty undoes the
 * naming scheme to recover a readable title. archive returns null on any failure, and load returns
 * whatever it has collected so far.
 */
package com.calvizo.ludo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MediaStore access is confined to songs this class exported, recognised by the
 * PREFIX in their file names.
 */
final class DeviceSongArchive {
    private static final String FOLDER = "WaraChat";
    private static final String PREFIX = "wara_song_";

    private DeviceSongArchive() {}

    static String archive(Context ctx, Uri source, String title) {
        if (ctx == null || source == null) return null;
        String mime = null;
        try { mime = ctx.getContentResolver().getType(source); } catch (Throwable ignored) {}
        // An unknown or non-audio type falls back to audio/mpeg.
        if (mime == null || !mime.startsWith("audio/")) mime = "audio/mpeg";
        String ext = "mp3";
        int dot = title == null ? -1 : title.lastIndexOf('.');
        // The extension is the part of the title after its last dot, with anything other than
        // letters and digits removed, so "My Song.m4a" gives "m4a"; titles like ".mp3" or "song."
        // keep "mp3".
        if (dot > 0 && dot < title.length() - 1) ext = title.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
        String safe = safeName(title == null ? "song" : title);
        // For example "wara_song_" plus 32 hex digits plus "_My_Song.m4a"; the UUID without
        // hyphens has no underscore, so pretty can find the title after the first underscore that
        // follows the prefix.
        String name = PREFIX + UUID.randomUUID().toString().replace("-", "") + "_" + safe + "." + ext;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = ctx.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + FOLDER);
                // IS_PENDING 1 hides the row from other apps until the copy finishes.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri out = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
                if (out == null) return null;
                try (InputStream in = cr.openInputStream(source); OutputStream os = cr.openOutputStream(out)) {
                    // Without both streams the empty row is deleted so no placeholder entry is
                    // left behind.
                    if (in == null || os == null) { cr.delete(out, null, null); return null; }
                    byte[] b = new byte[16384]; int n;
                    while ((n = in.read(b)) != -1) os.write(b, 0, n);
                } catch (Throwable t) {
                    // Removes the just-inserted row when the copy fails partway.
                    try { cr.delete(out, null, null); } catch (Throwable ignored) {}
                    return null;
                }
                // Clearing IS_PENDING publishes the finished file; the content URI string is
                // returned.
                cv.clear(); cv.put(MediaStore.MediaColumns.IS_PENDING, 0); cr.update(out, cv, null, null);
                return out.toString();
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER);
                // The folder must already exist or be created here, otherwise nothing is written.
                if (!dir.exists() && !dir.mkdirs()) return null;
                File out = new File(dir, name);
                try (InputStream in = ctx.getContentResolver().openInputStream(source); OutputStream os = new FileOutputStream(out)) {
                    if (in == null) return null;
                    byte[] b = new byte[16384]; int n;
                    while ((n = in.read(b)) != -1) os.write(b, 0, n);
                }
                // Asks the media scanner to index the new file; no callback is passed, so the
                // method returns without waiting for the scan.
                MediaScannerConnection.scanFile(ctx, new String[]{out.getAbsolutePath()}, new String[]{mime}, null);
                return Uri.fromFile(out).toString();
            }
        } catch (Throwable ignored) { return null; }
    }

    static JSONArray load(Context ctx) {
        JSONArray out = new JSONArray();
        if (ctx == null) return out;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = ctx.getContentResolver();
                String[] proj = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
                String sel = MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?";
                // Only rows whose display name starts with PREFIX are returned.
                try (Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, sel, new String[]{PREFIX + "%"}, null)) {
                    if (c == null) return out;
                    // getColumnIndex gives -1 for a column that is absent; the checks below then
                    // fall back to an empty string, 0 or skipping the row.
                    int id = c.getColumnIndex(MediaStore.Audio.Media._ID);
                    int dn = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                    int tt = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int du = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    while (c.moveToNext()) {
                        long rowId = id >= 0 ? c.getLong(id) : -1L;
                        // A row without a usable id cannot be turned into a content URI, so it is
                        // skipped.
                        if (rowId < 0) continue;
                        String display = dn >= 0 ? c.getString(dn) : "";
                        String title = tt >= 0 ? c.getString(tt) : "";
                        // A blank MediaStore title, or the one MediaStore derived from the stored
                        // file name, gives way to the song's own name within that file name.
                        if (title == null || title.trim().isEmpty() || title.startsWith(PREFIX)) title = pretty(display);
                        long duration = du >= 0 ? c.getLong(du) : 0L;
                        JSONObject j = new JSONObject();
                        // The playable URI is built from the audio collection URI plus the row id.
                        j.put("uri", ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rowId).toString());
                        j.put("title", title);
                        j.put("dur", duration);
                        j.put("device", true);
                        out.put(j);
                    }
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER);
                // listFiles returns null when the folder is missing or cannot be read, which gives
                // an empty list.
                File[] files = dir.listFiles();
                if (files == null) return out;
                for (File f : files) {
                    if (f == null || !f.isFile() || !f.getName().startsWith(PREFIX)) continue;
                    String title = pretty(f.getName());
                    long duration = 0L;
                    // The duration is read from the file's metadata; release in the finally block
                    // frees the retriever even when reading fails.
                    MediaMetadataRetriever r = new MediaMetadataRetriever();
                    try (FileInputStream fis = new FileInputStream(f)) {
                        r.setDataSource(fis.getFD());
                        String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (d != null) duration = Long.parseLong(d);
                    } catch (Throwable ignored) {}
                    finally { try { r.release(); } catch (Throwable ignored) {} }
                    // Only files with a readable, positive duration are listed.
                    if (duration > 0L) {
                        JSONObject j = new JSONObject();
                        j.put("uri", Uri.fromFile(f).toString());
                        j.put("title", title);
                        j.put("dur", duration);
                        j.put("device", true);
                        out.put(j);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Example: "wara_song_ab12_My_Song.m4a" drops everything up to the underscore after the id,
     * giving "My_Song.m4a", then the extension, giving "My_Song".
     */
    private static String pretty(String display) {
        String t = display == null ? "song" : display;
        if (t.startsWith(PREFIX)) {
            int i = t.indexOf('_', PREFIX.length());
            if (i > 0) t = t.substring(i + 1);
        }
        int dot = t.lastIndexOf('.');
        if (dot > 0) t = t.substring(0, dot);
        // A null or blank result becomes "song".
        return t.trim().isEmpty() ? "song" : t;
    }

    /**
     * Drops the extension, turns each run of characters other than letters, digits, _ and - into
     * one underscore, and cuts the result to 48 characters: "My Song!.mp3" becomes "My_Song_", and
     * an empty result becomes "song".
     */
    private static String safeName(String raw) {
        String n = raw == null ? "song" : raw;
        int dot = n.lastIndexOf('.');
        if (dot > 0) n = n.substring(0, dot);
        n = n.replaceAll("[^A-Za-z0-9_-]+", "_");
        if (n.length() > 48) n = n.substring(0, 48);
        return n.isEmpty() ? "song" : n;
    }
}
