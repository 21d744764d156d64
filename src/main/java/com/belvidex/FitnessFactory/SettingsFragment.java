/*
 * Builds the settings screen as a fixed list of eight rows and maps each tapped position to an
 * action: opening the notification settings screen, the store page, an email draft, the privacy
 * page, toggling automatic login, or a social page. Row positions are the only link between the
 * list built in onCreateView, the click handler and PreferencesItemAdapter, so inserting or
 * reordering a row shifts every branch keyed on a position. The automatic login flag is read once
 * from PreferencesHelper, shown by the checkbox that the adapter binds at row 4, and saved again
 * by the adapter's change listener. onActivityResult reacts to what the notification settings
 * screen returns.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvidex.FitnessFactory.library.PreferencesHelper;

import java.util.ArrayList;

public class SettingsFragment extends Fragment{

    private ListView listView;
    /**
     * Assigned only inside getView when row 4 is bound, so it refers to the checkbox in the most
     * recently bound row 4 view; the click handler toggles it through this field.
     */
    public CheckBox checkBox;

    /**
     * Copy of the stored automatic login flag; getView uses it to set row 4's checkbox and the
     * change listener keeps it in step with what is saved.
     */
    boolean boolAutomaticLogin;

    PreferencesHelper preferencesHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        preferencesHelper = new PreferencesHelper(this.getActivity());
        // Read once per view creation, so a change saved elsewhere shows only after the view is
        // created again.
        boolAutomaticLogin = preferencesHelper.getBoolAutomaticLogin();

        listView = (ListView) rootView.findViewById(R.id.listViewPreferences);

        // Remove divider line between list
        listView.setDivider(null);
        // Both calls are needed to hide the separators: a null divider alone can still leave a gap
        // of the old height.
        listView.setDividerHeight(0);

        // The insertion order fixes the positions 0 to 7 that the click handler and the adapter
        // test, and row 4 must stay the automatic login row.
        ArrayList<ListRecord> rows = new ArrayList<ListRecord>();

        //Only for items that perform actions
        rows.add(new ListRecord(getString(R.string.settings_options_1_title), getString(R.string.settings_options_1_message)));

        rows.add(new ListRecord(getString(R.string.settings_options_2_title), getString(R.string.settings_options_2_message)));

        rows.add(new ListRecord(getString(R.string.settings_options_3_title), getString(R.string.settings_options_3_message)));

        rows.add(new ListRecord(getString(R.string.settings_options_4_title), getString(R.string.settings_options_4_message)));

        //For the option of automatic login
        rows.add(new ListRecord(getString(R.string.settings_options_5_title), getString(R.string.settings_options_5_message)));

        rows.add(new ListRecord(getString(R.string.settings_options_6_title), getString(R.string.settings_options_6_message)));

        rows.add(new ListRecord(getString(R.string.settings_options_7_title), getString(R.string.settings_options_7_message)));

        //For the options that indicate the version
        String strVersion;

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            strVersion = pInfo.versionName;

            // The version row is position 7, which the click handler does not handle, so tapping
            // it does nothing.
            rows.add(new ListRecord(getString(R.string.settings_options_8_title), getString(R.string.settings_options_8_message) + strVersion));
        }
        catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, "1" is shown so the version row is still added and
            // the row count stays at eight.
            strVersion = "1";

            rows.add(new ListRecord(getString(R.string.settings_options_8_title) , getString(R.string.settings_options_8_message) + strVersion));

            e.printStackTrace();
        }

        // The same preferences file that NotificationSettingsActivity reads its token and title
        // from.
        final SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        listView.setAdapter(new PreferencesItemAdapter(this.getActivity(), android.R.layout.simple_list_item_1,
                rows));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                //Option to open the notification settings
                if(position == 0){
                    //Passes the member number to the notification settings activity
                    Intent intent = new Intent(getActivity().getApplicationContext(), NotificationSettingsActivity.class);

                    // Falls back to an empty string when no member number has been stored;
                    // NotificationSettingsActivity reads it with
                    // getExtras().getString("numSocio").
                    intent.putExtra("numSocio", prefs.getString("numSocio", ""));

                    // Request code 1 is matched in onActivityResult below.
                    startActivityForResult(intent, 1);
                }



                //In case of 'Evaluate Updates' hit
                if(position == 1){

                    //Opens the store page of the app in order to evaluate it

                    Uri uri = Uri.parse("market://details?id=" + getActivity().getBaseContext().getPackageName());

                    Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

                    // The market scheme opens the store app; if no app handles it,
                    // ActivityNotFoundException is thrown and the same package id is opened as a
                    // web page.
                    try{
                        startActivity(rateAppIntent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" +
                                        getActivity().getBaseContext().getPackageName())));
                    }

                }


                //In case of option 'Sugerir Funcionalidades' is hit
                if(position == 2){
                    try{
                        // ACTION_SEND with a text/plain type lets the user pick any mail or share
                        // app; the subject is formed by putting the app name into the settings_1
                        // format string.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[] {"support@app-support.example"});
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                String.format(getString(R.string.settings_1), " Sample Club App"));
                        startActivity(i);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity().getBaseContext(),
                                R.string.settings_2, Toast.LENGTH_SHORT).show();
                    }
                }


                //Option to view the privacy policy in browser
                if(position == 3){
                    final String urlScan = "https://app-site.example/privacy_policy/";
                    final Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScan));
                    startActivity(fbIntent);
                }


                //For the automatic login option
                if(position == 4){
                    // Flipping the checkbox fires myCheckChangList, so a tap on the row saves the
                    // new value just as a tap on the box does.
                    checkBox.setChecked(!checkBox.isChecked());
                }


                //Opens our twitter page
                if(position == 5){
                    try{
                        PackageManager pm = getActivity().getPackageManager();
                        // getPackageInfo throws when the Twitter app is not installed, and the
                        // catch below then opens the profile in a browser instead.
                        pm.getPackageInfo("com.twitter.android", 0);
                        Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000001"));
                        twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(twitterIntent);

                    }catch(Exception exc){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/SampleClubApp"));
                        startActivity(browserIntent);
                    }
                }


                //Opens our page on facebook
                if(position == 6){
                    try{
                        PackageManager pm = getActivity().getPackageManager();

                        // The same probe as for Twitter: a missing Facebook package throws and
                        // sends the user to the web page in the catch branch.
                        pm.getPackageInfo("com.facebook.android", 0);

                        Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + "100000000000001"));
                        fbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(fbIntent);
                    }catch (Exception e){
                        Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleclubapp"));
                        startActivity(fbIntent);
                    }
                }
            }
        });

        return rootView;
    }

    // Custom adapter for list view
    public class PreferencesItemAdapter extends ArrayAdapter<ListRecord> {

        private ArrayList<ListRecord> rows;

        public PreferencesItemAdapter(Context context, int textViewResourceId, ArrayList<ListRecord> objects) {
            super(context, textViewResourceId, objects);
            this.rows = objects;
        }

        /**
         * Builds one row view: records with a description use the item layout and records without
         * one use the separator layout; a recycled convertView is reused as is, without checking
         * which layout it came from.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            //It accesses the column according with the list item
            ListRecord listRecord = rows.get(position);

            LayoutInflater vinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each record created in onCreateView has a description, so the separator branch runs
            // only for records whose description is null.
            if(listRecord.description != null) {
                //It updates the list with the column information
                if (convertView == null) {
                    convertView = vinflater.inflate(R.layout.list_item_preferences, null);
                }

                if (listRecord != null) {
                    TextView titlePrefsTextView = (TextView) convertView.findViewById(R.id.titlePrefs);
                    TextView descriptionPrefsTextView = (TextView) convertView.findViewById(R.id.descriptionPrefs);

                    if (titlePrefsTextView != null) {
                        titlePrefsTextView.setText(listRecord.title);
                    }
                    if (descriptionPrefsTextView != null) {
                        descriptionPrefsTextView.setText(listRecord.description);
                    }

                    //For automatic login option
                    if (position == 4) {
                        // Storing this checkbox in the fragment field is what lets the click
                        // handler at position 4 toggle it.
                        checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxPrefs);
                        checkBox.setVisibility(View.VISIBLE);

                        checkBox.setChecked(boolAutomaticLogin);
                        // The checked state is set before the listener is attached, so binding the
                        // row does not by itself count as a user change.
                        checkBox.setOnCheckedChangeListener(myCheckChangList);
                    } else {
                        // A recycled row 4 view must not keep the automatic login checkbox.
                        CheckBox otherCheckBox = (CheckBox) convertView.findViewById(R.id.checkBoxPrefs);
                        // Removing the listener before hiding stops a reused row from writing the
                        // automatic login preference when its hidden box changes state.
                        if (otherCheckBox != null) {
                            otherCheckBox.setOnCheckedChangeListener(null);
                            otherCheckBox.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else{

                //The list is updated with the separator information
                if (convertView == null) {
                    convertView = vinflater.inflate(R.layout.listseparator, null);
                }

                if (listRecord != null) {
                    TextView textSeparatorTextView = (TextView) convertView.findViewById(R.id.textSeparator);

                    if (textSeparatorTextView != null) {
                        textSeparatorTextView.setText(listRecord.title);
                    }
                }
            }
            return convertView;
        }
        //End getView

        //Listens to changes of the automatic login checkBox
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener(){
            // Updates the fragment's copy first so later rebinds of row 4 show the new state, then
            // persists it through PreferencesHelper.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //Saves the automatic login preference
                boolAutomaticLogin = isChecked;
                preferencesHelper.setBoolAutomaticLogin(boolAutomaticLogin);
                preferencesHelper.savePreferences();
            }
        };

    }
    //End ItemAdapter


    //Class to save 'row items' on the List
    public class ListRecord {
        /**
         * A null description marks the record as a separator for PreferencesItemAdapter.
         */
        public String title;
        public String description;

        public ListRecord(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // NotificationSettingsActivity sets RESULT_OK only in badResult, on a failed or unreadable
        // response, while leaving with the back button gives RESULT_CANCELED; so the error toast
        // appears only after that failure path.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            Toast.makeText(getActivity(),  getString(R.string.notification_settings_error_toast), Toast.LENGTH_LONG).show();
        }
    }
}
