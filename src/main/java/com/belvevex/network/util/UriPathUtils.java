/*
 * Resolves a content or file Uri to a filesystem path. Media-provider document Uris are looked up
 * by numeric id in external images, and download documents through the public downloads content
 * Uri. Other content Uris are queried directly, and file Uris give their own path. Each query
 * reads the MediaStore DATA column and yields null when no row matches or the query throws.
 */
package com.belvevex.network.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriPathUtils {

    @SuppressLint("NewApi")
    public static String getPathFromUri(Context context, Uri uri) {
        String path = null;

        if(DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if(isMediaDocument(uri)) {
                // Media document ids have the form "type:id", so "image:42" gives "42", which is
                // matched against _id in external images whatever the type prefix.
                String[] split = docId.split(":");
                String id = split[1];
                String[] selectionArgs = {id};
                path = queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", selectionArgs);
            } else if(isDownloadsDocument(uri)) {
                // The document id is parsed as a number, so a non-numeric id throws
                // NumberFormatException out of this method.
                path = queryDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId)), null, null);
            }
        } else if("content".equalsIgnoreCase(uri.getScheme())) {
            path = queryDataColumn(context, uri, null, null);
        } else if("file".equals(uri.getScheme())) {
            path = uri.getPath();
        }

        // Null for other document authorities and other schemes.
        return path;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String result = null;

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first row is read.
            if(cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                result = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed in finally even when the query or the read throws.
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
