/*
 * Robolectric tests for the member profile screen opened by tapping the drawer photo, checked
 * against the backend's member record 1024. Each test signs in, opens the screen through
 * openProfile, edits fields and picks a photo by driving views and shadows, then saves through the
 * menu. After the screen finishes, the test reads the saved record through member(). The first
 * test also passes the profile's result back to the main activity to see the drawer photo change.
 */
package com.belvidex.FitnessFactory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** J25: the member's profile, opened from the drawer's photo: details and a new photo sent to the server. */
public class ProfileTest extends AppTestBase {

    /**
     * The click on the drawer photo starts the edit screen, and next hands back the screen of that
     * class that main started.
     */
    private static VirtualGymEditClientData openProfile(MainActivity main) {
        main.findViewById(R.id.navigationDrawerPhoto).performClick();
        return next(main, VirtualGymEditClientData.class);
    }

    /**
     * The record is looked up by numSocio "1024" while holding the backend lock, and a deep copy
     * is returned. Later backend changes then can't alter the snapshot being asserted on. The
     * result is null if no member matches.
     */
    private JsonObject member() {
        synchronized (backend) {
            JsonObject member = record(backend.data().getAsJsonArray("members"), "numSocio", "1024");
            return member == null ? null : member.deepCopy();
        }
    }

    @Test
    public void newPhotoAndDetailsAreSavedAndTheDrawerShowsThePhoto() {
        // The camera and storage permissions are granted before signing in, because the photo step
        // later answers an image-capture request.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = signIn();
        VirtualGymEditClientData profile = openProfile(main);
        assertEquals("Ana Silva", ((EditText) profile.findViewById(R.id.editTextNameUser)).getText().toString());
        assertEquals("14-03-1990", ((EditText) profile.findViewById(R.id.editTextUserBirthDate)).getText().toString());

        profile.findViewById(R.id.imageViewPhotoOfUser).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        // The fake capture result carries a 64x48 bitmap under the "data" extra, where an
        // image-capture result puts its thumbnail.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(profile).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, photo);

        type(profile, R.id.editTextNameUser, "Ana Maria Silva");
        type(profile, R.id.editTextNumberOfUserPhone, "919999999");
        shadowOf(profile).clickMenuItem(R.id.editClient);
        // The save ends with the screen finishing, so the test waits for that before it reads the
        // backend.
        waitFor(profile::isFinishing);

        assertEquals(profile.getString(R.string.update_client_photo), ShadowToast.getTextOfLatestToast());
        JsonObject saved = member();
        assertEquals("Ana Maria Silva", saved.get("nome").getAsString());
        assertEquals("919999999", saved.get("numeroTelemovel").getAsString());
        assertEquals("14-03-1990", saved.get("dataDeNascimentoCompleta").getAsString());
        // With a new photo the stored file name is the member number plus "_1"; the second test
        // shows "1024.jpg" when no photo was taken.
        assertEquals("1024_1.jpg", saved.get("foto").getAsString());
        // The new name is also written to the "com.virtualgym" shared preferences, not only to the
        // server.
        assertEquals("Ana Maria Silva", context().getSharedPreferences("com.virtualgym", 0).getString("nome", ""));

        ImageView drawerPhoto = main.findViewById(R.id.navigationDrawerPhoto);
        Drawable before = drawerPhoto.getDrawable();
        // The profile's own result code and intent are replayed into main, as if the edit screen
        // had returned to it.
        shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertNotSame(before, drawerPhoto.getDrawable());
        // The drawer shows a 220-pixel-wide bitmap, not the 64-pixel one that was captured.
        assertEquals(220, ((BitmapDrawable) drawerPhoto.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void emptyNameIsRefusedAndDetailsWithoutAPhotoKeepThePhoto() {
        MainActivity main = signIn();
        VirtualGymEditClientData profile = openProfile(main);
        type(profile, R.id.editTextNameUser, "");
        shadowOf(profile).clickMenuItem(R.id.editClient);
        // An empty name puts an error on the field and keeps the screen open, so nothing is sent.
        assertNotNull(((EditText) profile.findViewById(R.id.editTextNameUser)).getError());
        assertFalse(profile.isFinishing());

        type(profile, R.id.editTextNameUser, "Ana Silva");
        type(profile, R.id.editTextUserBirthDate, "5-3-1991");
        shadowOf(profile).clickMenuItem(R.id.editClient);
        waitFor(profile::isFinishing);
        JsonObject saved = member();
        // The birth date typed as "5-3-1991" is stored zero-padded as "05-03-1991".
        assertEquals("05-03-1991", saved.get("dataDeNascimentoCompleta").getAsString());
        assertEquals("1024.jpg", saved.get("foto").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }
}
