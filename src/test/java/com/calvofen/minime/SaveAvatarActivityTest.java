/*
 * Checks SaveAvatarActivity's save-to-gallery and assign-to-contact actions, and that each action
 * button can be scrolled fully into view. open() seeds a 120x160 full-body and a 120x80 half-body
 * magenta bitmap, so the height of a saved picture shows which body was written. The gallery test
 * reads each saved PNG from the Pictures folder and deletes it, so every check finds exactly one
 * file. FakeContacts stands in for the contacts provider: it answers the raw-contact lookup and
 * records each insert, so the test can check the photo row the activity writes.
 */
package com.calvofen.minime;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving to the gallery, and a contact's photo. */
public class SaveAvatarActivityTest extends AppTestCase {

    /** The contacts provider: one contact 7 whose raw contact is 42; records inserts. */
    public static class FakeContacts extends ContentProvider {
        /**
         * The two lists are parallel: entry i of insertedInto is the URI the values at entry i
         * were inserted into.
         */
        final List<Uri> insertedInto = new ArrayList<>();
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only a raw-contacts query with the exact selection "contact_id = ?" and the argument
            // "7" gets the row 42; any other selection or id gets an empty cursor.
            if (uri.equals(RawContacts.CONTENT_URI)) {
                MatrixCursor raw = new MatrixCursor(new String[]{RawContacts._ID});
                if ((RawContacts.CONTACT_ID + " = ?").equals(selection) && "7".equals(args[0])) {
                    raw.addRow(new Object[]{42});
                }
                return raw;
            }
            // Any other URI is answered as a contact lookup whose id is parsed from the URI's last
            // segment, so the URI has to end in a numeric id.
            MatrixCursor contact = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME});
            contact.addRow(new Object[]{ContentUris.parseId(uri), "Carol"});
            return contact;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            insertedInto.add(uri);
            inserted.add(values);
            // The returned id is the insert count, so the first insert gets .../1 and the second
            // .../2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void savesTheChosenBodyToTheGallery() throws Exception {
        SaveAvatarActivity save = open();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                save.getString(R.string.app_name));

        click(save, R.id.halfbody_button);
        click(save, R.id.button_save_to_gallery);
        Bitmap half = takePicture(folder);
        assertEquals(120, half.getWidth());
        assertEquals(80, half.getHeight());
        assertEquals(save.getString(R.string.saved_to_gallery), ShadowToast.getTextOfLatestToast());

        click(save, R.id.fullbody_button);
        click(save, R.id.button_save_to_gallery);
        assertEquals(160, takePicture(folder).getHeight());

        // A later visit saves the full body its preview shows, whatever the last visit chose.
        click(save, R.id.halfbody_button);
        // A new SaveAvatarActivity is started after half body was chosen on the previous screen,
        // and it still saves the 160-high full body.
        SaveAvatarActivity again = start(SaveAvatarActivity.class);
        click(again, R.id.button_save_to_gallery);
        assertEquals(160, takePicture(folder).getHeight());

        // With no half-body picture to save, the progress dialog still goes away.
        app.setHalfBodySavedAvatar(null);
        click(again, R.id.halfbody_button);
        click(again, R.id.button_save_to_gallery);
        // No file is read here, because there is nothing to save.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void givesThePictureToThePickedContactsRawContact() {
        // Registers FakeContacts under the contacts authority, so the activity's queries and
        // inserts for that authority reach it.
        FakeContacts contacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        SaveAvatarActivity save = open();

        click(save, R.id.button_assign_to_contact);
        ShadowActivity.IntentForResult pick = shadowOf(save).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Contacts.CONTENT_URI, pick.intent.getData());
        // The pick result carries contact 7's URI, the way the contacts picker would return it.
        shadowOf(save).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, 7)));
        // The save runs as posted main-looper work, so the looper is idled before the inserts are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, contacts.inserted.size());
        assertEquals(Data.CONTENT_URI, contacts.insertedInto.get(0));
        ContentValues row = contacts.inserted.get(0);
        // The row names raw contact 42, which FakeContacts links to contact 7, so the activity
        // must resolve the picked contact to its raw contact before it inserts.
        assertEquals("42", row.getAsString(Data.RAW_CONTACT_ID));
        assertEquals(Photo.CONTENT_ITEM_TYPE, row.getAsString(Data.MIMETYPE));
        assertEquals(Integer.valueOf(1), row.getAsInteger(Data.IS_SUPER_PRIMARY));
        // The expected bytes come from compressing the full-body avatar as PNG; PNG ignores the
        // quality value, so the match holds only if the activity also stores the full body as PNG.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        app.getSavedAvatar().compress(Bitmap.CompressFormat.PNG, 0, png);
        assertArrayEquals(png.toByteArray(), row.getAsByteArray(Photo.PHOTO));
        assertEquals(save.getString(R.string.add_to_contacts_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyButtonCanBeScrolledIntoView() {
        SaveAvatarActivity save = open();
        // For each action button it asks for a scroll to the button, then checks that its whole
        // height is visible on screen and not clipped.
        for (int id : new int[]{R.id.button_save_to_gallery, R.id.button_assign_to_contact,
                R.id.button_share_with_friends, R.id.button_use_as_profile_pic}) {
            View button = save.findViewById(id);
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
            Rect shown = new Rect();
            assertTrue(button.getGlobalVisibleRect(shown));
            assertEquals(button.getHeight(), shown.height());
        }
    }

    private SaveAvatarActivity open() {
        // fullBodyFlag is static and outlives a test, so it is set again before every start.
        SaveAvatarActivity.fullBodyFlag = true;
        app.setSavedAvatar(picture(160));
        app.setHalfBodySavedAvatar(picture(80));
        return start(SaveAvatarActivity.class);
    }

    static Bitmap picture(int height) {
        // Every picture is 120 wide and filled with magenta, so two pictures differ only in
        // height.
        Bitmap bitmap = Bitmap.createBitmap(120, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        return bitmap;
    }

    /** The one picture in the folder, removed after reading. */
    private static Bitmap takePicture(File folder) throws Exception {
        // Exactly one file has to be there; deleting it after reading lets the next call see only
        // the newly saved picture.
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        byte[] png = Files.readAllBytes(files[0].toPath());
        files[0].delete();
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
