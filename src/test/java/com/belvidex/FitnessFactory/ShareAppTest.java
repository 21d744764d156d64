/*
 * Tests the share section's options. Which options appear depends on the packages and activities
 * the test registers in Robolectric's package manager. Each option either starts an intent or
 * fills the clipboard with link text the backend holds for member 1024. Options are looked up by
 * their label after a forced layout, so every adapter position has a bound view holder.
 */
package com.belvidex.FitnessFactory;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J24: sharing the app's link, as the server gave it at sign-in, through each channel. */
public class ShareAppTest extends AppTestBase {

    private static RecyclerView openShare(MainActivity main) {
        openSection(main, "Partilhar Aplicação");
        RecyclerView options = main.findViewById(R.id.recyclerViewShareOptions);
        // Laying out at 1080 by 5000 px binds a view holder for each option; without it
        // findViewHolderForAdapterPosition finds none.
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1080, 5000);
        return options;
    }

    private static List<String> labels(RecyclerView options) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            labels.add(((TextView) options.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textViewDesc)).getText().toString());
        }
        return labels;
    }

    private static void tap(RecyclerView options, String label) {
        // A missing label gives index -1 and no view holder, so the call fails on it.
        options.findViewHolderForAdapterPosition(labels(options).indexOf(label)).itemView.performClick();
    }

    private String memberField(String field) {
        synchronized (backend) {
            JsonObject member = record(backend.data().getAsJsonArray("members"), "numSocio", "1024");
            // Reads the field under the backend lock; a missing member gives null.
            return member == null ? null : member.get(field).getAsString();
        }
    }

    @Test
    public void smsCopyAndMoreShareTheMessageAndLinkOfTheServer() {
        MainActivity main = signIn();
        RecyclerView options = openShare(main);
        // With no extra packages registered, the list has four options and no messaging-app entry.
        assertEquals(Arrays.asList("SMS", "E-mail", "Copy link", "More"), labels(options));
        shadowOf(main).clearNextStartedActivities();

        tap(options, "SMS");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        // The SMS body is the full share message, while Copy link puts only the bare link on the
        // clipboard.
        assertEquals(memberField("linkPartilhaMensagem"), sms.getStringExtra("sms_body"));

        tap(options, "Copy link");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(memberField("linkPartilha"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(options, "More");
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, more.getAction());
        assertEquals(memberField("linkPartilhaMensagem"), more.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void whatsAppWhenInstalledAndEmailWhenAMailAppAnswers() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing this package is what adds the messaging-app option at index 1.
        shadowOf(context().getPackageManager()).installPackage(whatsapp);
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers a mail activity answering ACTION_SENDTO with a mailto scheme and the default
        // category, so a mail intent resolves.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(mailApp, mailto);

        MainActivity main = signIn();
        RecyclerView options = openShare(main);
        assertEquals(Arrays.asList("SMS", "WhatsApp", "E-mail", "Copy link", "More"), labels(options));
        shadowOf(main).clearNextStartedActivities();

        tap(options, "WhatsApp");
        Intent whatsappShare = shadowOf(main).getNextStartedActivity();
        // The share intent is limited to that package and carries the share message as EXTRA_TEXT.
        assertEquals("com.whatsapp", whatsappShare.getPackage());
        assertEquals(memberField("linkPartilhaMensagem"), whatsappShare.getStringExtra(Intent.EXTRA_TEXT));

        tap(options, "E-mail");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto URI has no address; the text goes in EXTRA_TEXT.
        assertEquals("mailto:", mail.getDataString());
        assertEquals(memberField("linkPartilhaMensagem"), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
