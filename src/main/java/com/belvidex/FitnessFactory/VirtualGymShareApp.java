/*
 * Lists the ways a member can share the app link, with both the link and its accompanying message
 * read from shared preferences. onCreateView inflates the layout, looks up the views and then
 * builds the option list that the adapter reads by position. A tapped row picks its action by
 * comparing its label with string resources. The actions are a generic send chooser, an SMS
 * composer, an email composer, copying the bare link to the clipboard, or sending directly to one
 * messaging app.
 */
package com.belvidex.FitnessFactory;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class VirtualGymShareApp extends Fragment {


    /**
     * Assigned in onCreateView before importarAssets runs, which looks up the RecyclerView inside
     * it.
     */
    View rootView;
    SharedPreferences prefs;
    /**
     * shareLinkMsg is the text sent by the send, SMS, email and messaging options; shareLink is
     * the only value copied to the clipboard. Both become "" when the preference key is absent.
     */
    String shareLinkMsg, shareLink;
    RecyclerView recyclerViewShareOptions;
    /**
     * Rows in display order; the adapter indexes it by position and sizes itself from it.
     */
    ArrayList<VirtualGymShareApp.ShareOption> shareOptions;

    /**
     * Must run after rootView is inflated and while the fragment is attached to an activity.
     */
    public void importarAssets(){
        prefs = getActivity().getSharedPreferences("com.virtualgym", getActivity().MODE_PRIVATE);
        recyclerViewShareOptions = (RecyclerView) rootView.findViewById(R.id.recyclerViewShareOptions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.share_app, container, false);
        importarAssets();
        setHasOptionsMenu(true);

        // Needs prefs and the RecyclerView, so it must follow importarAssets.
        createShareOptions();

        return rootView;
    }

    private void createShareOptions(){
        // Read once per view creation, so later preference changes appear only when the view is
        // rebuilt.
        shareLink = prefs.getString("shareLink", "");
        shareLinkMsg = prefs.getString("shareLinkMsg", "");
        shareOptions = new ArrayList<ShareOption>();

        // Insertion order is display order; the optional messaging row shifts later rows down by
        // one, which is harmless because clicks are matched by label, not position.
        shareOptions.add(new ShareOption(R.drawable.sms_share_icon, getString(R.string.share_sms)));
        // WhatsApp is only offered when the app is installed
        if(appInstalledOrNot("com.whatsapp"))
            shareOptions.add(new ShareOption(R.drawable.whatsapp_white, getString(R.string.share_whatsapp)));
        shareOptions.add(new ShareOption(R.drawable.email_share_icon, getString(R.string.share_email)));
        shareOptions.add(new ShareOption(R.drawable.link_white, getString(R.string.share_copy)));
        shareOptions.add(new ShareOption(R.drawable.icon_more_white, getString(R.string.share_more)));

        // The inner adapter reads the fragment's shareOptions, so the list is fully built before
        // the adapter is attached.
        VirtualGymShareApp.CustomAdapter adapterCustom = new CustomAdapter();
        recyclerViewShareOptions.setAdapter(adapterCustom);
        recyclerViewShareOptions.setLayoutManager(new LinearLayoutManager(getContext()));

    }

    /**
     * One row: a drawable resource id and its label, which also serves as the key for choosing the
     * click action.
     */
    class ShareOption{
        int imageResource;
        String descricao;

        ShareOption(int imageResource, String descricao){
            this.imageResource = imageResource;
            this.descricao = descricao;
        }
    }

    /**
     * Keeps the row's root view as the click target and looks up the icon and label once per
     * inflated row.
     */
    class ViewHolder extends RecyclerView.ViewHolder  {

        View vi;
        TextView textViewDesc;
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);

            vi = itemView;

            textViewDesc = (TextView)itemView.findViewById(R.id.textViewDesc);
            imageView = (ImageView)vi.findViewById(R.id.imageView);
        }


    }


    class CustomAdapter extends RecyclerView.Adapter<VirtualGymShareApp.ViewHolder> {

        @Override
        public VirtualGymShareApp.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_app_item, parent, false);

            VirtualGymShareApp.ViewHolder vh = new VirtualGymShareApp.ViewHolder(view);

            return vh;
        }

        @Override
        public void onBindViewHolder(VirtualGymShareApp.ViewHolder holder, final int position) {

                // position is a valid index because getItemCount returns shareOptions.size().
                final ShareOption item = shareOptions.get(position);

                holder.imageView.setImageResource(item.imageResource);
                holder.textViewDesc.setText(item.descricao);

                // The listener is set again on every bind, so a recycled row always acts on the
                // item it currently shows.
                holder.vi.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Any exception from a branch, such as no app handling the SMS intent, is
                        // swallowed by the outer catch, so the tap then has no visible effect.
                        try {

                            // Branches are tried in order against string resources; a label
                            // matching none of them does nothing.
                            if(item.descricao.equals(getString(R.string.share_more))){

                                // An implicit ACTION_SEND of text/plain lets the system offer
                                // every app that accepts plain text.
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareLinkMsg);
                                sendIntent.setType("text/plain");
                                startActivity(sendIntent);

                            }else if(item.descricao.equals(getString(R.string.share_sms))){
                                // ACTION_VIEW on a bare "sms:" URI opens a composer with no
                                // recipient, and the "sms_body" extra pre-fills the message.
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW);

                                sendIntent.putExtra("sms_body", shareLinkMsg);

                                sendIntent.setData(Uri.parse("sms:"));

                                startActivity(sendIntent);

                            }else if(item.descricao.equals(getString(R.string.share_email))){

                                // ACTION_SENDTO with a "mailto:" URI limits matches to email
                                // clients.
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse("mailto:"));
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app)+" Example Gym");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, shareLinkMsg);

                                // When no email app resolves, startActivity is skipped and the tap
                                // does nothing.
                                if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(emailIntent);
                                }
                            }else if(item.descricao.equals(getString(R.string.share_copy))){
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                                // Copies the link alone, not the message, with an empty clip
                                // label.
                                ClipData clip = ClipData.newPlainText("", shareLink);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getActivity(), "Text!",
                                        Toast.LENGTH_SHORT).show();
                                Toast.makeText(getActivity().getApplicationContext(), R.string.share_copy_done, Toast.LENGTH_SHORT).show();
                            }else if(item.descricao.equals(getString(R.string.share_whatsapp))) {
                                // setPackage targets that single app; if it was removed after the
                                // list was built, the ActivityNotFoundException is caught and
                                // nothing happens.
                                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                                whatsappIntent.setType("text/plain");
                                whatsappIntent.setPackage("com.whatsapp");
                                whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareLinkMsg);
                                try {
                                    startActivity(whatsappIntent);
                                } catch (ActivityNotFoundException ex) {

                                }
                            }
                        } catch (Exception e) {



                        }
                    }
                });


        }

        @Override
        public int getItemCount() {
            return shareOptions.size();
        }
    }

    /**
     * Returns true when getPackageInfo finds the package name passed in; NameNotFoundException
     * gives false. Only whether the call throws matters, not the info it returns.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}
