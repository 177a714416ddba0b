/*
 * Builds each cursor by rereading the files given to register, and always returns every column and
 * row it knows, ignoring projection, selection, selection arguments and sort order, which the
 * platform's call-log and contacts providers apply.
 */
package eu.mirevan.callreport.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Stand-in for the phone's call-log and contacts providers, which belong to the OS and which
 * Robolectric does not have. Registered for the authorities call_log and com.android.contacts, it
 * serves what QueryCalls and QueryContacts read, from the rows of two plain data files:
 * calls (number, date as yyyy-MM-dd HH:mm:ss local time, duration in seconds, CallLog type) and
 * contacts (contact id, name, number, optional photo image file beside the contacts file; one row
 * a number). Blank lines and lines that start with # are skipped.
 */
public class PhoneProvider extends ContentProvider {
    private static File calls;
    private static File contacts;

    public static void register(File callsFile, File contactsFile) {
        calls = callsFile;
        contacts = contactsFile;
        Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor;

        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                    CallLog.Calls.DURATION, CallLog.Calls.TYPE});
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            for (String[] row : rows(calls)) {
                try {
                    cursor.addRow(new Object[]{row[0], format.parse(row[1]).getTime(),
                            Integer.parseInt(row[2]), Integer.parseInt(row[3])});
                } catch (ParseException e) {
                    throw new IllegalArgumentException(calls + ": " + row[1], e);
                }
            }
        } else if (path.get(0).equals("data")) {
            cursor = new MatrixCursor(new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows(contacts)) {
                cursor.addRow(new Object[]{row[0], row[2]});
            }
        } else if (path.size() == 1) {
            // One row a contact, ordered by id; a contact with a photo file has a photo id.
            TreeMap<Long, Object[]> byId = new TreeMap<>();
            for (String[] row : rows(contacts)) {
                byId.put(Long.parseLong(row[0]),
                        new Object[]{row[0], row[1], photo(row) == null ? null : row[0]});
            }
            cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID});
            for (Object[] row : byId.values()) {
                cursor.addRow(row);
            }
        } else {
            cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.Photo.PHOTO});
            for (String[] row : rows(contacts)) {
                if (row[0].equals(path.get(1)) && photo(row) != null) {
                    cursor.addRow(new Object[]{read(photo(row))});
                    break;
                }
            }
        }
        return cursor;
    }

    private static File photo(String[] row) {
        return row.length > 3 && !row[3].isEmpty()
                ? new File(contacts.getAbsoluteFile().getParentFile(), row[3]) : null;
    }

    private static List<String[]> rows(File file) {
        List<String[]> rows = new ArrayList<>();
        for (String line : new String(read(file), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                String[] row = line.split(",", -1);
                for (int i = 0; i < row.length; i++) {
                    row[i] = row[i].trim();
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The platform providers return a MIME type for their URIs; this stub gives null for every
        // URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The platform providers accept inserts, updates and deletes from callers with write
        // permission; this stub refuses all three.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
