/*
 * Stand-in of the apps a phone has installed for the invite screens: the share apps (WhatsApp,
 * Gmail, Messenger, Facebook, Twitter, LinkedIn) and the contacts
 * provider with the phone's address book, which answers ContactsContract.Data queries from the
 * rows it holds.
 */
package app.referral.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public final class PhoneApps {
    private static final String[] SHARE_APPS = {"com.whatsapp", "com.google.android.gm", "com.facebook.orca",
            "com.facebook.katana", "com.twitter.android", "com.linkedin.android", "com.android.providers.contacts"};

    public static void install(Application application) {
        for (String shareApp : SHARE_APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = shareApp;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = shareApp;
            shadowOf(application.getPackageManager()).installPackage(info);
        }
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The address book: each row is a contact's name with one phone number or email. */
    public static class Contacts extends ContentProvider {
        public static final List<String[]> rows = new ArrayList<>(Arrays.asList(
                new String[]{"Erin", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "9123400001"},
                new String[]{"Erin", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "erin@example.com"},
                new String[]{"Frank", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "9123400002"},
                new String[]{"Grace", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "grace@example.com"}));

        @Override
        public boolean onCreate() {
            return true;
        }

        /** Data rows with the projected columns, kept when their mimetype is one of the selection's arguments. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> columns = Arrays.asList(ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1);
            // A null projection throws here, while Android's contacts provider then answers every
            // column; a column other than the three gives index -1 and throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                // The uri, selection and sortOrder are ignored; only selectionArgs filter, by
                // mimetype.
                if (selectionArgs == null || Arrays.asList(selectionArgs).contains(row[1])) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row[columns.indexOf(projection[i])];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are dropped: insert answers null and delete and update 0, where the real
            // provider stores and removes rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
