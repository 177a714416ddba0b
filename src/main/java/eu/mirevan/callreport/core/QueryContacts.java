/*
 * Loads the device contacts so that call numbers can be shown as names and photos. searchContacts
 * fills an id-to-name map and a name-to-photo map. searchPhone then turns each phone entry into a
 * Contact through the id-to-name map, so it needs searchContacts first or every name is null.
 * getName and getPhoto answer lookups from this data.
 */
package eu.mirevan.callreport.core;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;

import eu.mirevan.callreport.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class QueryContacts {
    private final Context context;
    private final ArrayList<Contact> alContacts;
    /**
     * Keyed by the contact _ID string and read by searchPhone.
     */
    private final HashMap<String, String> hmContacts;
    /**
     * Keyed by display name, so two contacts with the same name keep only the photo of the later
     * one.
     */
    private final HashMap<String, Bitmap> hmBitmap;
    private final SharedPreferences sharedPreferences;


    public QueryContacts(Context appContext) {
        context = appContext;

        alContacts = new ArrayList<>();
        hmContacts = new HashMap<>();
        hmBitmap = new HashMap<>();

        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
    }

    public void searchContacts() {
        // Without READ_CONTACTS permission both maps stay empty. Any exception is only printed,
        // keeping the rows read before it.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursorName = null;
            try {
                cursorName = context.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI, null, null, null,
                        ContactsContract.Contacts._ID);

                //noinspection ConstantConditions
                if ((cursorName != null) && (cursorName.getCount() > 0)) {
                    while (cursorName.moveToNext()) {
                        String idName = cursorName.getString(cursorName.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cursorName.getString(cursorName.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String photoId = cursorName.getString(cursorName.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                        String contactId = cursorName.getString(cursorName.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        Bitmap bitmap = null;
                        // A photo is queried only for contacts that have a PHOTO_ID.
                        if (photoId != null)
                            bitmap = queryContactPhoto(Long.parseLong(contactId));

                        hmContacts.put(idName, name);
                        hmBitmap.put(name, bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursorName != null) {
                    cursorName.close();
                }
            }
        }

    }

    /**
     * Has no permission check of its own. A query that throws is caught and printed, and rows
     * added before the failure stay.
     */
    public void searchPhone() {
        Cursor curPhone = null;
        try {
            curPhone = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    , null, null, null, null);

            //noinspection ConstantConditions
            if ((curPhone != null) && (curPhone.getCount() > 0)) {
                while (curPhone.moveToNext()) {
                    String idPhone = curPhone.getString(curPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String phoneNumber = curPhone.getString(curPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (phoneNumber != null) {
                        phoneNumber = phoneNumber.replace(" ", "");
                    }

                    // The name is null when the phone's contact id is not in hmContacts.
                    Contact contact = new Contact(hmContacts.get(idPhone), phoneNumber);
                    alContacts.add(contact);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curPhone != null) {
                curPhone.close();
            }
        }
    }

    /**
     * Reads the photo blob from the contact's photo sub-directory. It returns null when there is
     * no row, no blob, or BitmapFactory cannot decode the bytes.
     */
    private Bitmap queryContactPhoto(long contactId) {
        Bitmap bitmap = null;

        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);

        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Cursor cursor = context.getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return bitmap;
    }

    /**
     * Unknown names get the nobody drawable, and any name without a stored photo gets noimage. For
     * example, a raw number shown as a name finds nothing in hmBitmap, so it gets noimage.
     */
    public Bitmap getPhoto(String name) {
        Bitmap bitmap;
        if (name.equals(context.getString(R.string.unknown))) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nobody);
        } else {
            bitmap = hmBitmap.get(name);
        }

        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.noimage);

        return bitmap;
    }

    /**
     * The fallback is the unknown text, or the raw phone when hide_number is false. Every contact
     * is checked and the last match wins, so when several entries match a number, the later one in
     * alContacts decides. The result can be null if the matching Contact has no name.
     */
    public String getName(String phone) {
        String name = context.getResources().getString(R.string.unknown);

        if (!sharedPreferences.getBoolean("hide_number", true)) name = phone;

        for (Contact contact : alContacts) {
            if (PhoneNumberUtils.compare(contact.getPhone(), phone)) {
                name = contact.getName();
            }
        }
        return name;
    }

}
