/*
 * Hosts the drawer-based main screen: it sets up the navigation drawer fragment, swaps a content
 * fragment into R.id.container for the chosen drawer title, and keeps that title (mTitle) and
 * per-title sub-options ("<title>_Option") in the "com.virtualgym" preferences so the custom
 * action bar and later launches can restore them. Notification extras are read by
 * checkForNotification into fields, and initMain or callSelectItemDrawer turn them into a drawer
 * selection by matching mTitle against the drawer adapter's data. Two JSON POSTs go through
 * RestClient; when a reply's "status" falls outside 200–299 the activity registers as a
 * TokenObserver, notes the pending request in mLastRestRequest, and onTokenChange replays it or
 * logs out. It also requests storage permission, resizes and rounds profile images returned from
 * other activities, and routes back and home out of the training-data sub-option.
 */
package com.belvidex.FitnessFactory.navigationdrawer;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.PermissionChecker;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.SettingsFragment;
import com.belvidex.FitnessFactory.VirtualGymCheckPtAvailability;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanActivity;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanNewActivity;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanOldActivity;
import com.belvidex.FitnessFactory.VirtualGymGenericWebViewFragment;
import com.belvidex.FitnessFactory.VirtualGymGoalsActivity;
import com.belvidex.FitnessFactory.VirtualGymInquiryHistory;
import com.belvidex.FitnessFactory.VirtualGymListAppointments;
import com.belvidex.FitnessFactory.VirtualGymListExercisesActivity;
import com.belvidex.FitnessFactory.VirtualGymListHistoryActivity;
import com.belvidex.FitnessFactory.VirtualGymListNotificationsActivity;
import com.belvidex.FitnessFactory.VirtualGymMainLoginActivity;
import com.belvidex.FitnessFactory.VirtualGymMenu;
import com.belvidex.FitnessFactory.VirtualGymMultimediaContent;
import com.belvidex.FitnessFactory.VirtualGymOnlineReservActivity;
import com.belvidex.FitnessFactory.VirtualGymPTInfoActivity;
import com.belvidex.FitnessFactory.VirtualGymPhysicalCondictionData;
import com.belvidex.FitnessFactory.VirtualGymShareApp;
import com.belvidex.FitnessFactory.VirtualGymShoppingList;
import com.belvidex.FitnessFactory.VirtualGymSupplementationActivity;
import com.belvidex.FitnessFactory.VirtualGymSupplementationNewActivity;
import com.belvidex.FitnessFactory.VirtualGymTrainingDataActivity;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomSubOptionsMenuApdater;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks, TokenObserver {

	/**
	 * Fade transition applied to every fragment replacement made by onNavigationDrawerItemSelected
	 * and reloadOnlineReservs.
	 */
	private static final int VirtualGymTypeTransiction = FragmentTransaction.TRANSIT_FRAGMENT_FADE;

	/**
	 * Looked up in importAssets. Many methods read its mAdapter.mData and mCurrentSelectedPosition
	 * directly, so it must be assigned before onCreate calls setUp on it.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Current drawer title. It picks the fragment to show and also forms the preference keys
	 * "<title>_Option" and "old_<title>_Option". It can be null after onActivityResult; onResume
	 * and onBackPressed then put in defaults.
	 */
	private CharSequence mTitle;

    /**
     * Position last handled by onNavigationDrawerItemSelected. The leave-cart dialog sets it to -1
     * so the repeated call skips the cart check. In the old supplementation mode, a new position
     * equal to it resets that screen instead of reloading it.
     */
    int lastpositionNav;

	private Subject mAccessTokenUtilities;

	/**
	 * Callback from AccessTokenUtilities after a token refresh started by a REST handler. Status 1
	 * resends the training-day request only when that was the pending one (mLastRestRequest 2); a
	 * pending push-registration request (1) is not resent. Any other status removes the stored
	 * password and title and opens the login screen. Unlike logout, it leaves the plan singleton
	 * and firstTimeMenu as they are.
	 */
	@Override
	public void onTokenChange(Integer mTokenStatus) {
		if (1 == mTokenStatus) {
			if (2 == mLastRestRequest) {
				try {
					NotificacaoDiaTreino();
				} catch (JSONException writeOffExcsept) {
					writeOffExcsept.printStackTrace();
				}
			}
		} else {
			// Each remove is committed synchronously, so the login screen started below no longer
			// finds the password or the saved title.
			SharedPreferences authentication = getSharedPreferences(getApplicationContext());
			authentication.edit().remove("password").commit();
			authentication.edit().remove("mTitle").commit();

			Intent mainLoginActivityIntent = new Intent(
					getApplicationContext(),
					VirtualGymMainLoginActivity.class);

			mainLoginActivityIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// CLEAR_TOP clears any activities above an existing login activity in the task; finish
			// makes sure this screen is gone either way.
			finish();
			startActivity(mainLoginActivityIntent);
		}

	}

	private String dataFinalizacaoPlano;
	private String esquema;

	private Integer mLastRestRequest = 0; // 1 - GCM registration request,
											// 2 - training day notifications request
    private boolean fromDataButton = false;


    /**
     * This field and the public fields below are filled from notification extras in
     * checkForNotification. initMain picks a starting title from whichever of them is non-null.
     */
    public String idConteudosMedia;




	public String idResgatePremiosSocio;
    public String data_atividade;
    public String fk_idFuncionariosAtividadesGrupo;
    public String Message;
    public String fk_idTipoLevantamento;
    public String fk_idQuestionarios;


    /**
     * All three are reset to null in onCreate before checkForNotification reads the launch intent.
     */
    public String messageToRead;
	public String messageToReadType0;
	public String messageToReadAppointments;


	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Holds the most recently created instance until it is destroyed; onCreate overwrites it every time.
	 */
	public static MainActivity instance;

    /**
	 * Sender ID used for push registration.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCM Demo";

	/**
	 * Key for the version code that storeRegistrationId saves next to the registration id.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Application context set in onCreate. The push-registration success handler passes it to
	 * storeRegistrationId.
	 */
	Context context;

	AtomicInteger msgId = new AtomicInteger();

	StringBuilder planos;

	String regid;

	/**
	 * Shared plan singleton; logout calls removeSingletonInstance on it.
	 */
	public ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    
	private String nomePlano;
	private String tipoPlanoTreino;
	/**
	 * Read from preferences in onCreate, defaulting to "" when absent. numSocio is sent in the
	 * body of both REST requests.
	 */
	private String numEsquema, numSocio;

    /**
     * Set only when the launch intent has "baseActivity" and preferences already hold "mTitle".
     * initMain restores the saved title when the value is "mainActivityExist".
     */
    private String valueOfBundleLogin = "";
    /**
     * True when checkIfExistMainActivityOnStack finds this activity as a task base.
     * restoreActionBar then shows only the saved title, without the sub-option label, and initMain
     * restores the saved title.
     */
    private boolean mainActivityExists;

    /**
     * Panel of sub-options shown below the action bar. The custom title view toggles it, and
     * touches on the outside view hide it.
     */
    public LinearLayout listViewFragmentOptions;
    public ListView listViewFragmentOptionsList;
	private ProgressDialog progressDialog;

    public View outSideListViewFragmentOptions;

    /**
     * Last position passed to onNavigationDrawerItemSelected. changedBySubMenu replays it to
     * rebuild the content after a sub-option changes.
     */
    private int lastSelectedItem = 0;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Binds the sub-options views and the drawer fragment. It needs the layout from
     * setContentView, and it must run before anything touches mNavigationDrawerFragment.
     */
    public void importAssets()
    {

		listViewFragmentOptions = (LinearLayout)findViewById(R.id.listViewFragmentOptions);
		listViewFragmentOptionsList = (ListView)findViewById(R.id.listViewFragmentOptionsList);
		outSideListViewFragmentOptions = findViewById(R.id.outSideListViewFragmentOptions);
		// Returning true consumes the touch, so a tap outside the panel only closes it and does
		// not reach the views underneath.
		outSideListViewFragmentOptions.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				listViewFragmentOptions.setVisibility(View.GONE);
				return true;
			}
		});
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
    }

    /**
     * Changes the title in memory only, not in preferences, and then rebuilds the custom action
     * bar from it.
     */
    public void setActionBarTitle(String mTitle)
    {
        this.mTitle = mTitle;
        restoreActionBar();
    }


	/**
	 * The order of steps matters: the layout is set before importAssets looks up views, the drawer
	 * fragment is found before setUp, and the extras are read before initMain could use the
	 * notification fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;



		// Phones are locked to portrait; tablets keep free rotation. onResume repeats this check.
		if(!ConstantsNew.tablet)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
		setContentView(R.layout.activity_main);
		// The loading dialog stays up until onResume sees firstTimeMenu false, a notification
		// extra is handled, or dismissProgressDialog is called.
		progressDialog = ProgressDialog.show(this, "",

					getString(R.string.main_activity_1));
		SharedPreferences authentication = getSharedPreferences(getApplicationContext());



        // The result is only ever set to true here; the field defaults to false.
        if(checkIfExistMainActivityOnStack())
        {
            mainActivityExists = true;
        }


        messageToRead = null;
		messageToReadType0 = null;
		messageToReadAppointments = null;


		importAssets();


		Bundle bundle = getIntent().getExtras();
		// The title starts empty. It is restored from preferences only when the intent carries
		// "baseActivity" and a title was saved, with title_Plano_Treino as the fallback.
		mTitle = "";
		if (bundle != null)
		{

			if(bundle.containsKey("baseActivity"))
			{
				if(authentication.contains("mTitle"))
				{
					mTitle = authentication.getString("mTitle", MenuTitles.title_Plano_Treino);
					valueOfBundleLogin = bundle.getString("baseActivity");
				}
			}

			// These plan details are kept only to be passed to VirtualGymMenu when initMain opens
			// it.
			if (bundle.containsKey("nomePlano"))
				nomePlano = bundle.getString("nomePlano");

			if (bundle.containsKey("dataFinalizacaoPlano"))
				dataFinalizacaoPlano = bundle.getString("dataFinalizacaoPlano");

			if (bundle.containsKey("tipoPlanoTreino"))
				tipoPlanoTreino = bundle.getString("tipoPlanoTreino");

			if (bundle.containsKey("esquema"))
				esquema = bundle.getString("esquema");

		}


		// Resets the last drawer position before the drawer is set up.
		lastpositionNav = 0;
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));




        // Preference values missing at login become empty strings.
        numEsquema = authentication.getString("numEsquema", "");
		numSocio = authentication.getString("numSocio", "");
		
		context = getApplicationContext();


		// With false, matching extras are copied into fields and removed from the intent, but no
		// screen is selected; initMain does that later from the fields.
		checkForNotification(false);


		// On API 23 and above this may raise the system prompt, whose answer comes back in
		// onRequestPermissionsResult with request code 1.
		isStoragePermissionGranted();

		// Remove menu configuration
		if(CustomSubOptionsMenuApdater.dinamicMenuItems != null)
		{
			CustomSubOptionsMenuApdater.dinamicMenuItems.clear();
		}


	}


	/**
	 * Resume runs every time the screen returns, so the steps here must be safe to repeat.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

        SharedPreferences authentication = getSharedPreferences(getApplicationContext());



		// A null title, for example one set by onActivityResult, falls back to the saved title or
		// the app name.
		if(mTitle == null)
			mTitle = authentication.getString("mTitle", getString(R.string.app_name));

		// On a phone still in landscape the method returns right after asking for portrait, so the
		// action bar and notification steps wait for a resume that happens in portrait.
		if (!ConstantsNew.tablet)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
				return;
		}

		// "imagemEditada" is a one-shot flag: the drawer is closed and the flag removed, and the
		// action bar is not rebuilt on this resume.
		if(authentication.contains("imagemEditada"))
		{
			mNavigationDrawerFragment.closeDrawer();
			authentication.edit().remove("imagemEditada").apply();
		}
		else
		{
			restoreActionBar();
		}

		// While firstTimeMenu is still true the loading dialog stays up. Notification branches and
		// initMain's menu launch clear it.
		if (!ConstantsNew.firstTimeMenu)
		{
			if(progressDialog != null)
				progressDialog.dismiss();
		}


		// Extras handled earlier were removed from the intent, so this call only acts on ones that
		// arrived since.
		checkForNotification(false);



	}


    /**
     * setIntent makes getIntent return the new intent inside checkForNotification. Passing true
     * makes a matching extra navigate at once, because the screen is already running.
     */
    @Override
    public void onNewIntent(Intent newIntent)
    {
        setIntent(newIntent);
        checkForNotification(true);
    }

	/**
	 * Only the first matching key in the else-if chain is handled per call. A branch copies the
	 * value into a field (or a static field), removes the extra so a later call skips it,
	 * dismisses the loading dialog and clears firstTimeMenu. With onNew true it also saves the
	 * target title and selects it in the drawer. Example: a running screen receives an intent with
	 * "messageToRead"; mTitle becomes title_Notifications, is saved under "mTitle", and
	 * callSelectItemDrawer highlights and opens that entry.
	 */
	public void checkForNotification(Boolean onNew)
    {
		SharedPreferences authentication = getSharedPreferences(getApplicationContext());
		SharedPreferences.Editor e = authentication.edit();
		Bundle extra = getIntent().getExtras();

		if (extra != null)
		{
			// The order of these checks decides the winner when an intent carries several keys;
			// "messageToRead" comes first.
			if (extra.containsKey("messageToRead"))
			{
				messageToRead = extra.getString("messageToRead");
				getIntent().removeExtra("messageToRead");
				if (progressDialog != null)
					progressDialog.dismiss();

				ConstantsNew.firstTimeMenu = false;

                if(onNew.booleanValue() == true)
                {
                    mTitle = MenuTitles.title_Notifications;
			        e.putString("mTitle", mTitle.toString());
			        e.apply();
                    callSelectItemDrawer();
                }

			}
			else if (extra.containsKey("idConteudosMedia"))
			{
				idConteudosMedia = extra.getString("idConteudosMedia");
				getIntent().removeExtra("idConteudosMedia");
				if (progressDialog != null)
					progressDialog.dismiss();

				ConstantsNew.firstTimeMenu = false;

				if(onNew.booleanValue() == true)
				{
                    mTitle = MenuTitles.title_Content;
			        e.putString("mTitle", mTitle.toString());
			        e.apply();
                    callSelectItemDrawer();
                }

			}

			else if (extra.containsKey("fk_idFuncionariosAtividadesGrupo") && extra.containsKey("data_atividade") && extra.containsKey("Message"))
			{
				fk_idFuncionariosAtividadesGrupo = extra.getString("fk_idFuncionariosAtividadesGrupo");

				data_atividade = extra.getString("data_atividade");
				Message = extra.getString("Message");
				getIntent().removeExtra("fk_idFuncionariosAtividadesGrupo");
				getIntent().removeExtra("data_atividade");
				getIntent().removeExtra("Message");
				if (progressDialog != null)
					progressDialog.dismiss();

				ConstantsNew.firstTimeMenu = false;

                if(onNew.booleanValue() == true)
                {
                    mTitle = MenuTitles.title_Mapa_de_Aulas;
			        e.putString("mTitle", mTitle.toString());
			        e.apply();
                    callSelectItemDrawer();
                }

			}
			else if(extra.containsKey("fk_idQuestionarios"))
			{
				fk_idQuestionarios = extra.getString("fk_idQuestionarios");
				getIntent().removeExtra("fk_idQuestionarios");
				if (progressDialog != null)
					progressDialog.dismiss();

				ConstantsNew.firstTimeMenu = false;

                if(onNew.booleanValue() == true)
                {
                    mTitle = MenuTitles.title_inquiries;
			        e.putString("mTitle", mTitle.toString());
			        e.apply();
                    callSelectItemDrawer();
                }

			}
			else if( extra.containsKey("messageDialogNotificacao"))
            {

                VirtualGymCheckPtAvailability.messageDialogNotificacao = extra.getString("messageDialogNotificacao");
				getIntent().removeExtra("messageDialogNotificacao");
				if (progressDialog != null)
					progressDialog.dismiss();

				ConstantsNew.firstTimeMenu = false;

                if(onNew.booleanValue() == true)
                {
                    mTitle = MenuTitles.title_disp_pt;
			        e.putString("mTitle", mTitle.toString());
			        e.apply();
                    callSelectItemDrawer();
                }

            }
            else if (extra.containsKey("messageToReadAppointments"))
            {
                messageToReadAppointments = extra.getString("messageToReadAppointments");
                getIntent().removeExtra("messageToReadAppointments");
                if (progressDialog != null)
                    progressDialog.dismiss();

				ConstantsNew.firstTimeMenu = false;

				// Clearing the appointments sub-option makes onNavigationDrawerItemSelected fall
				// back to sub_option_marcacoes, so the appointment list opens rather than the
				// history.
				e.putString(MenuTitles.title_marcacoes + "_Option", "").apply();

                if(onNew.booleanValue() == true)
				{
                    mTitle = MenuTitles.title_marcacoes;
			        e.putString("mTitle", mTitle.toString());
			        e.commit();
                    callSelectItemDrawer();
                }

            }
            else if (extra.containsKey("messageToReadType0"))
            {
                // All of this app's notifications are cancelled before either dialog appears.
                NotificationManager notificationManager = (NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

			    if (progressDialog != null)
				    progressDialog.dismiss();

				ConstantsNew.firstTimeMenu = false;

				// The extra is compared as an Object, so only the String "2" or "1" matches. Any
				// other value just cancels notifications and stays on the intent.
				if( extra.get("messageToReadType0").equals("2"))
				{
					getIntent().removeExtra("messageToReadType0");
					messageToReadType0 = null;
					createDialogBlockNotifications(getString(R.string.block_notification_dialog_title), getString(R.string.block_notification_dialog_message1)
							+ "\n\n" +

							getString(R.string.block_notification_dialog_message2));
				}
				else if(extra.get("messageToReadType0").equals("1"))
				{
					getIntent().removeExtra("messageToReadType0");
                    messageToReadType0 = null;

                    // The sender name is appended to the professor_notification title, and the
                    // "block" button leads to the same confirmation as value "2".
                    String messageNot = extra.getString("messageNot");
                    String profNot = extra.getString("profNot");



                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(getString(R.string.professor_notification) + profNot);
                    builder.setMessage(messageNot);

                    builder.setPositiveButton(getString(R.string.block), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
							createDialogBlockNotifications(getString(R.string.block_notification_dialog_title), getString(R.string.block_notification_dialog_message1)
									+ "\n\n" +

									getString(R.string.block_notification_dialog_message2));
						}

                    });

                    builder.setNegativeButton("ok", new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                        {
                            Log.i("TAG", "Não fazer nada");
                        }
                    });

                    builder.show();
                }
            }

		}

    }

	/**
	 * instance is cleared only if it still points here, so a newer MainActivity created before
	 * this one is destroyed keeps its reference.
	 */
	@Override
	public void onDestroy()
    {
		super.onDestroy();
		if (instance == this)
			instance = null;
		System.gc();
		Runtime.getRuntime().gc();

	}



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code used by isStoragePermissionGranted.
        switch (requestCode) {
            case 1:

                // An empty result array, as when the prompt is cancelled, is handled like a denial
                // and shows the explanation dialog.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG,"Permission is granted");
                } else {
                    showAlertDialogMessage(getString(R.string.storage_permission_negated_title), getString(R.string.storage_permission_negated_message)
                            + getString(R.string.app_name)+ getString(R.string.storage_permission_negated_message));

                }
                return;
        }
    }


	/**
	 * Before API 23 the permission is granted at install, so nothing is requested. Otherwise a
	 * missing permission triggers the system request.
	 */
	public void isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PermissionChecker.PERMISSION_GRANTED) {
				Log.v(TAG,"Permission is granted");

			} else {
				Log.v(TAG,"Permission is revoked");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, }, 1);
			}
		}
		else {
			Log.v(TAG,"Permission is granted");
		}
	}


	/**
	 * Shows a one-button alert. Any exception thrown by show is swallowed, so the caller continues
	 * with no dialog on screen.
	 */
	public void showAlertDialogMessage(String reason, String message)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(reason);
		builder.setMessage(message);

		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();

		// show may throw; the empty catch means the failure is silent.
		try {
			alertDialog.show();
		}
		catch(Exception e) {

		}

	}

	/**
	 * Asks whether to block training-day notifications. "Yes" sends NotificacaoDiaTreino, and a
	 * JSON error while building the body is only printed.
	 */
	public void createDialogBlockNotifications(String title, String msg)
	{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(title);
			builder.setMessage(msg);

			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					try {
						NotificacaoDiaTreino();
					} catch (JSONException writeOffExcsept) {
						writeOffExcsept.printStackTrace();
					}
				}
			});

			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Log.i(TAG, "Não fazer nada");
				}
			});

			builder.show();



	}
	
	/**
	 * Confirms logout. A null negative listener means "no" only dismisses the dialog.
	 */
	private void showExitDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(getString(R.string.logout_dialog_title));
		builder.setMessage(getString(R.string.logout_dialog_message));

		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				logout();

			}
		});

		builder.setNegativeButton(getString(R.string.no), null);
		
		builder.show();
	
	}
	
	/**
	 * Clears the plan singleton, the stored password and the saved title, then opens the login
	 * screen with CLEAR_TOP and finishes this activity.
	 */
	public void logout()
	{
		Log.i("Size After","S= " + planoTreino.receberTamanho());
		planoTreino.removeSingletonInstance();
		Log.i("Size Before","S= " + planoTreino.receberTamanho());
		SharedPreferences authentication = getSharedPreferences(getApplicationContext());
		
		authentication.edit().remove("password").commit();

		authentication.edit().remove("mTitle").commit();
		
		// Setting firstTimeMenu back to true lets the next session's initMain open VirtualGymMenu
		// again when no title is stored.
		ConstantsNew.firstTimeMenu = true;

		Intent myIntent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);

		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		

				
		finish();
		startActivity(myIntent);

		
	}

	

	/**
	 * Maps section numbers 2 to 11 to titles. Any other number leaves mTitle unchanged.
	 * PlaceholderFragment.onAttach calls it.
	 */
	public void onSectionAttached(int number)
	{
		switch (number)
		{
			case 2:
				mTitle = MenuTitles.title_Plano_Treino;
				break;
			case 3:
				mTitle = getString(R.string.title_Historico);
				break;
			case 4:
				mTitle = MenuTitles.title_Notifications;
				break;
			case 5:
				mTitle = getString(R.string.title_Dados_Treino);
				break;
			case 6:
				mTitle = MenuTitles.title_Avaliacao_Fisica;
				break;
			case 7:
				mTitle = MenuTitles.title_Mapa_de_Aulas;
				break;
			case 8:
				mTitle = MenuTitles.title_Lista_Suplementacao;
				break;
			case 9:
				mTitle = MenuTitles.title_Plano_Alimentar;
				break;
			case 10:
				mTitle = MenuTitles.title_Lista_Compras;
				break;
			case 11:
				mTitle = MenuTitles.title_Metas;
				break;
			
		}
	}

	/**
	 * With the drawer closed, this rebuilds the custom action bar and returns true without
	 * inflating a menu. With it open, or on any exception, it defers to the superclass.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        try{
            if(!mNavigationDrawerFragment.isDrawerOpen())
            {
                restoreActionBar();
                return true;
            }
            return super.onCreateOptionsMenu(menu);
        }
        catch(Exception e)
        {
            return super.onCreateOptionsMenu(menu);
        }
	}

	/**
	 * Handles the home (up) button in two cases before deferring to the superclass: leaving the
	 * old supplementation screen's second page, and leaving the training-data sub-option.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Only in the old supplementation mode: home on the supplementation list while its screen
		// 2 is showing returns to screen 1 and keeps the event.
		if(!ConstantsNew.newSupplementation)
		{
			if (id == android.R.id.home)
			{
				if(mTitle != null)
				{
					if(mTitle.equals(MenuTitles.title_Lista_Suplementacao)||
							mTitle.equals(getString(R.string.title_Lista_Suplementacao_fav)))
					{
						if(VirtualGymSupplementationActivity.currentScreen == 2)
						{
							VirtualGymSupplementationActivity parentFragment = (VirtualGymSupplementationActivity)getSupportFragmentManager().findFragmentById(R.id.container);
							parentFragment.startSecondActivity(1);
							restoreActionBar();
							return true;
						}
					}
				}
			}
		}

        // The key is built with string concatenation, so a null title reads "null_Option"; that
        // key is normally absent, giving "" and no match.
        SharedPreferences authentication = getSharedPreferences("com.virtualgym", 0);
        String selectedSubOpt = authentication.getString(mTitle + "_Option", "");

        if(selectedSubOpt.equals(getString(R.string.sub_option_train_data)) && id == android.R.id.home)
        {
            returnFromTrainingData();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}



    /**
     * Back never finishes this activity. It resets the supplementation screen, leaves the
     * training-data sub-option, or otherwise sends the whole task to the background.
     */
    @Override
    public void onBackPressed() {
		// A null title is replaced by title_Notifications before it is used in equals and in the
		// preference key.
		if(mTitle == null)
			mTitle = MenuTitles.title_Notifications;
        // Unlike the home button, back on the old supplementation list always returns to screen 1,
        // whatever currentScreen is.
        if(!ConstantsNew.newSupplementation)
        {
            if(mTitle.equals(MenuTitles.title_Lista_Suplementacao) ||
                    mTitle.equals(getString(R.string.title_Lista_Suplementacao_fav)))
            {
                VirtualGymSupplementationActivity parentFragment = (VirtualGymSupplementationActivity)getSupportFragmentManager().findFragmentById(R.id.container);
                parentFragment.startSecondActivity(1);
                return;
            }
        }
        SharedPreferences authentication = getSharedPreferences("com.virtualgym", 0);
        String selectedSubOpt = authentication.getString(mTitle + "_Option", "");

        if(selectedSubOpt.equals(getString(R.string.sub_option_train_data)))
        {
            returnFromTrainingData();
        }
        else
        {
            // moveTaskToBack(true) keeps the activity and its state alive, so reopening the app
            // resumes here.
            moveTaskToBack(true);
        }

    }

    /**
     * Undoes goToTrainingData. The saved "old_" sub-option is copied back, the drawer is set up
     * again, the action bar is rebuilt, and the last position is replayed. Example: with title T
     * and "old_T_Option" = "2", "T_Option" becomes "2". If the old key is missing, "T_Option"
     * becomes "".
     */
    public void returnFromTrainingData()
    {
        SharedPreferences authentication = getSharedPreferences("com.virtualgym", 0);
        // The old value is read for the current mTitle, which must still be the title that was
        // active when goToTrainingData saved it.
        String oldSelectedOption = "old_" + mTitle + "_Option";
        String oldSelected = authentication.getString(oldSelectedOption, "");

        authentication.edit().putString(mTitle + "_Option", oldSelected).apply();

        restore();
        restoreActionBar();
        changedBySubMenu();
    }
	
	/**
	 * Posts {"numSocio": numSocio, "notificacaoDiaTreino": 0} as UTF-8 JSON to
	 * notificationsOfTrainingDay behind a new loading dialog. The reply either triggers a token
	 * refresh, or is checked for the success flag and shown as a toast.
	 */
	private void NotificacaoDiaTreino() throws JSONException 
	{
		progressDialog = ProgressDialog.show(this, "",

						getString(R.string.main_activity_1));
		
		// A JSONException from put propagates to the caller; both callers catch and print it.
		JSONObject jsonNotificacaoDiaTreino = new JSONObject();
		jsonNotificacaoDiaTreino.put("numSocio", numSocio);
		jsonNotificacaoDiaTreino.put("notificacaoDiaTreino", 0);


		StringEntity PostForBlockNotification = new StringEntity(jsonNotificacaoDiaTreino.toString(), Consts.UTF_8);

		SharedPreferences authentication = getSharedPreferences("com.virtualgym", 0);
		// The token is read from preferences before each call. With none stored, the literal
		// "accessToken" is sent.
		RestClient.currentToken = authentication.getString("accessToken", "accessToken");
		
		RestClient.postJson(this, Constants.BASE_URL,
				"apiUsers.php?method=notificationsOfTrainingDay", PostForBlockNotification,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = "";
						
						try {
							// the response body if available
							response = new String(
									responseBody, "UTF-8");

						} catch (UnsupportedEncodingException e)

						{
							e.printStackTrace();
						}

                        try {

                            JSONObject responseObject = new JSONObject(response);

                            if (responseObject.has("status"))

                            {
                                int responseStatus = responseObject.getInt("status");

                                // A status outside 200–299 starts a token refresh instead of
                                // reading the result. The observer is registered before
                                // generateAccessToken, so it is already listening when the refresh
                                // reports, and mLastRestRequest 2 makes onTokenChange resend this
                                // request. The loading dialog is handed to the refresh and stays
                                // open.
                                if (responseStatus < 200 || responseStatus > 299) {

                                    //Token expirado ou para renovar

                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                                    // A reply that is not JSON, or has no "status", skips the
                                    // refresh and goes on to the success check below.
                                    mAccessTokenUtilities.registerObserver(MainActivity.this);

                                    AccessTokenUtilities temp = (AccessTokenUtilities) mAccessTokenUtilities;
                                    temp.generateAccessToken(MainActivity.this, getApplicationContext(), progressDialog);

                                    mLastRestRequest = 2;
                                    return;

                                }
                            }

                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }

						// The loading dialog is dismissed only when no refresh was started.
						if(progressDialog!=null)
							progressDialog.dismiss();
				
						try {
							JSONObject jsonObjectRetorno = new JSONObject(response);
							// A flag of "1" stores "0" under "notificacaoDiaTreino" and shows the
							// success toast. "0" shows the failure toast. Other numbers show
							// nothing, and a missing key is caught as a JSONException.
							String responseNotificationDay = jsonObjectRetorno.getString("successNotificationsOfTrainingDay");
							if(Integer.parseInt(responseNotificationDay)==1)
							{
								SharedPreferences authentication = getSharedPreferences("com.virtualgym", 0);
					   			SharedPreferences.Editor editor = authentication.edit();
					   			
					   			editor.putString("notificacaoDiaTreino", String.valueOf(0)).commit();

                                
					   			Toast.makeText(getBaseContext(), getString(R.string.block_notification_toast_success), Toast.LENGTH_LONG).show();
                                



							}
							else if(Integer.parseInt(responseNotificationDay)==0)
							{
								Toast.makeText(getBaseContext(), getString(R.string.block_notification_toast_failure), Toast.LENGTH_LONG).show();

							}
	
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}

					// A transport or HTTP failure dismisses the dialog and shows the failure
					// toast; no token refresh is tried on this path.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {

						if(progressDialog!=null)
							progressDialog.dismiss();

						Toast.makeText(getBaseContext(),getString(R.string.block_notification_toast_failure), Toast.LENGTH_LONG).show();

					}

				});

	}


    /**
     * Chooses the first screen. Pending notification fields are checked in a fixed order:
     * notifications, appointments, content, group class (all three fields needed), inquiry, then
     * the PT availability message. Without any of them, the saved title may be restored. An empty
     * title on the first menu opens VirtualGymMenu for a result. A non-empty title is selected in
     * the drawer. Otherwise the saved title is read and selected only if it is title_Plano_Treino.
     */
    public void initMain()
    {
		SharedPreferences authentication = getSharedPreferences(getApplicationContext());

        if(messageToRead!=null)
        {
            mTitle = MenuTitles.title_Notifications;
            callSelectItemDrawer();
        }
		else if(messageToReadAppointments!=null)
		{
			mTitle = MenuTitles.title_marcacoes;
			callSelectItemDrawer();
		}
        else if(idConteudosMedia!=null)
        {
			mTitle = MenuTitles.title_Content;
            callSelectItemDrawer();
        }
        else if(fk_idFuncionariosAtividadesGrupo != null && data_atividade != null && Message != null )
        {
             mTitle = MenuTitles.title_Mapa_de_Aulas;
		     callSelectItemDrawer();
        }
        else if(fk_idQuestionarios != null)
        {
            mTitle = MenuTitles.title_inquiries;
            callSelectItemDrawer();
        }
		else if( VirtualGymCheckPtAvailability.messageDialogNotificacao!=null)
		{
			mTitle = MenuTitles.title_disp_pt;
			callSelectItemDrawer();

		}
        else
        {
            // Either condition restores the title saved under "mTitle", with title_Plano_Treino as
            // the fallback.
            if(mainActivityExists) {
                mTitle = authentication.getString("mTitle", MenuTitles.title_Plano_Treino);
            }
            if(valueOfBundleLogin.equals("mainActivityExist")) {
                mTitle = authentication.getString("mTitle", MenuTitles.title_Plano_Treino);
            }

            // Clearing firstTimeMenu here means VirtualGymMenu is opened at most once until logout
            // sets the flag again.
            if(mTitle.toString().length()==0 && ConstantsNew.firstTimeMenu)
            {
                ConstantsNew.firstTimeMenu = false;
				Log.i("Entrei no menu", "" + mTitle.toString().length());
				Intent myIntent = new Intent(this, VirtualGymMenu.class);

				myIntent.putExtra("nomePlano", nomePlano);
				myIntent.putExtra("dataFinalizacaoPlano", dataFinalizacaoPlano);
				myIntent.putExtra("tipoPlanoTreino", tipoPlanoTreino);
				myIntent.putExtra("esquema", esquema);

				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The chosen entry returns as "result_selected_item" in onActivityResult, which
				// selects it when the result is OK.
				this.startActivityForResult(myIntent, 1);
            }
            else if(mTitle.toString().length() != 0)
            {
				callSelectItemDrawer();
			}
            else
            {
				// Reached when the title is empty but the menu was already shown. Only the
				// training-plan title leads to a selection; any other saved title stays in mTitle
				// without opening a fragment.
				mTitle = authentication.getString("mTitle", MenuTitles.title_Plano_Treino);
				
				if(mTitle.equals(MenuTitles.title_Plano_Treino)) {
                    callSelectItemDrawer();
                }
            }
        }
		
    }


		/**
		 * Saves the registration id together with the current version code, using apply so the
		 * write happens in the background.
		 */
		private void storeRegistrationId(Context context, String regId)
		{
			final SharedPreferences prefs = 
					getSharedPreferences(context);

			int appVersion = getAppVersion(context);
			Log.i(TAG, "Saving regId on app version " + appVersion);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			editor.apply();
		}
		/**
		 * @return Application's {@code SharedPreferences}.
		 */
		private SharedPreferences getSharedPreferences(
				Context context)
				{
				// Returns the "com.virtualgym" preferences in mode 0 (private), the same file the
				// methods that call getSharedPreferences("com.virtualgym", 0) directly use. The
				// context argument does not change the result.
				return getSharedPreferences("com.virtualgym",
				 0);
				}
			/**
			 * @return Application's version code from the {@code PackageManager}.
			 */
		private static int getAppVersion(Context context)
		{
			// Returns the version code of this package. A missing package is turned into a
			// RuntimeException instead of a default value.
			try {
			PackageInfo packageInfo = context.getPackageManager()
			.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Could not get package descricao: " + e);
			}
		}
		
		
		
		

	/**
	 * Posts {"numSocio", "gcm_reg_id"} to addClientGCM. It has the same token-refresh path as the
	 * training-day request but marks mLastRestRequest 1, which onTokenChange does not resend.
	 */
	private void sendRegistrationIdTFoBackend() throws JSONException
	{
		JSONObject jsonObjectAddGCM = new JSONObject();
		jsonObjectAddGCM.put("numSocio", numSocio);
		jsonObjectAddGCM.put("gcm_reg_id", regid);
		
		
		StringEntity stringEntity = new StringEntity(jsonObjectAddGCM.toString(), Consts.UTF_8);

		SharedPreferences authentication = getSharedPreferences(getApplicationContext());
		RestClient.currentToken = authentication.getString("accessToken", "accessToken");

		RestClient.postJson(this, Constants.BASE_URL,
				"apiPushNotifications.php?method=addClientGCM", stringEntity,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = "";
						try {
							// the response body if available
							response = new String(responseBody, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
                        try {

                            JSONObject responseObject = new JSONObject(response);

                            if (responseObject.has("status"))

                            {
                                int responseStatus = responseObject.getInt("status");

                                // A status outside 200–299 refreshes the token and stops here; the
                                // id is not stored locally.
                                if (responseStatus < 200 || responseStatus > 299) {

                                    //Token expirado ou para renovar

                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                                    mAccessTokenUtilities.registerObserver(MainActivity.this);

                                    AccessTokenUtilities temp = (AccessTokenUtilities) mAccessTokenUtilities;
                                    temp.generateAccessToken(MainActivity.this, getApplicationContext(), progressDialog);

                                    mLastRestRequest = 1;
                                    return;

                                }
                            }

                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }


						try {
							JSONObject jsonObjectReturnGcmId = new JSONObject(response);
							// Only a success flag of "1" stores the id. Any other number leaves
							// the stored id as it was.
							int responseGcm = Integer.parseInt(jsonObjectReturnGcmId.getString("successaddClientGCM"));
							if(responseGcm==1)
							{
								storeRegistrationId(MainActivity.this.context, regid);
                            }
	
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}



					// A failed request leaves no trace: nothing is shown and nothing is stored.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
					}
					
				});
	}



		/**
		 * Moves the drawer highlight to the entry whose text equals mTitle, then asks the drawer
		 * to open it with setItem. Every exception is swallowed, so a missing drawer leaves the
		 * screen as it was.
		 */
		public void callSelectItemDrawer()
		{
            try{
			    // Any exception from the direct super.onPostResume call is ignored.
			    super.onPostResume();
            }
            catch (Exception e){}

            try{
                // The loop does not stop at a match, so the last equal entry wins. For example,
                // with entries ["A","B","A"] and title "A", position 2 is chosen. With no match,
                // the previous position stays selected.
                for(int i = 0; i < mNavigationDrawerFragment.mAdapter.mData.size(); i++)
                {
                    if(mNavigationDrawerFragment.mAdapter.mData.get(i).equals(mTitle))
                    {
                        mNavigationDrawerFragment.mCurrentSelectedPosition = i;
                    }
                }
                mNavigationDrawerFragment.setItem();
            }
            catch (Exception e){}

		}

    /**
     * Reports whether a task of this app has a MainActivity in the navigationdrawer package as its
     * base, by substring match on the class name. Any Throwable, such as a task without a base
     * component, gives false.
     */
    public Boolean checkIfExistMainActivityOnStack()
    {
        try
        {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            Log.i("Prefs versão:", "" + android.os.Build.VERSION.SDK_INT);

            // From Lollipop on, the app's own tasks are listed. Before that, getRunningTasks(1)
            // returns at most the top task, so only that task is checked.
            if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {

                ActivityManager mngr = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.AppTask> taskList = mngr.getAppTasks();

                if(taskList.isEmpty()) {
                    return false;
                }
                else
                {
                    for(ActivityManager.AppTask aTask : taskList)
                    {
                        Log.i("Task :", aTask.getTaskInfo().baseIntent.getComponent().getClassName().toString());
                        if(aTask.getTaskInfo().baseIntent.getComponent().getClassName().toString().contains("navigationdrawer.MainActivity"))
                            return true;
               }
                }
                return false;
            }
            else
            {
                ActivityManager mngr = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                List< ActivityManager.RunningTaskInfo > taskList = mngr.getRunningTasks(1);

                for(ActivityManager.RunningTaskInfo aTask : taskList)
                {
                    Log.i("Main activity =","===============================");
                    Log.i("Main activity =","aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                    Log.i("Main activity =","aTask.baseActivity: " + aTask.baseActivity.getClassName());
                    Log.i("Main activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString() );
                    Log.i("Main activity =", "aTask.topActivity: " + aTask.topActivity.getClassName() );
                    Log.i("Main activity =","===============================");


                    if (aTask.baseActivity.flattenToShortString().contains("navigationdrawer.MainActivity"))
                        return true;
                }

                return false;
            }
        }
        catch ( Throwable thr)
        {
            // Errors are logged with their stack trace and answered with false, so onCreate
            // continues as if no earlier instance existed.
            Log.i("MAINACTIVITY", "Throwable caught: " + thr.getMessage(), thr);
            return false;
        }
    }

	/**
	 * The three checks are independent, not else-if, so an OK result for 65537 also runs the first
	 * block and overwrites mTitle with "result_selected_item", which may be null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode, data);
		// Every OK result except the supplementation recommendations request sets the title. Only
		// a non-null title is selected in the drawer.
		if(resultCode == RESULT_OK)
		{
			if(requestCode != ConstantsNew.VirtualGymSupplementationRecommendationsActivityRequest)
			{
				String titleToStart = data.getStringExtra("result_selected_item");
				mTitle = titleToStart;
				if(titleToStart != null)
				{
					callSelectItemDrawer();
				}
			}
		}
		// For 65537 without a notifications title, the image is loaded from "temp.jpg" in the
		// app's external pictures folder. When the notifications title is present, only the title
		// is taken.
		if(requestCode == 65537)
		{
			if(resultCode == RESULT_OK)
			{
				if(data.getStringExtra("result_selected_item_Notifications")==null)
				{
					// If no "temp.jpg" is found, f stays the folder itself. Decoding then fails
					// inside the try block and the exception is printed.
					File f = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
					for (File temp : f.listFiles())
					{
						if(temp.getName().equals("temp.jpg"))
						{
							f = temp;
							break;
						}
					}
					try
					{
							BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
							Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
							// The same decoded bitmap gives two versions: a 512-wide copy and a
							// 220-wide round avatar, both passed to the drawer.
							Bitmap resizedBit2 = getResizedBitmap(bitmap, 512);
							Bitmap resizedBit = getRoundedShape(bitmap);
							mNavigationDrawerFragment.setImageParams(resizedBit, resizedBit2);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					mTitle = data.getStringExtra("result_selected_item_Notifications");
				}
			}
		}

				// For 65538, a returned title wins. Otherwise the image at the returned content
				// URI is decoded and handed to the drawer in the same two sizes.
				if (requestCode == 65538 && resultCode == RESULT_OK)
				{
					String title = data.getStringExtra("result_selected_item_Notifications");
					if(title != null)
					{
						mTitle = title;
					}
	                else
	                {
                        try
                        {
                            Bitmap originBitmapWidth = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                            Bitmap resizedBit2 = getResizedBitmap(originBitmapWidth, 512);
                            Bitmap resizedBit = getRoundedShape(originBitmapWidth);
                            mNavigationDrawerFragment.setImageParams(resizedBit, resizedBit2);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
	                }
				}
	}

    /**
     * Scales the image to maxSize wide and keeps the aspect ratio. Example: 1024×768 gives a ratio
     * of 1.333, so the result is 512×384; 768×1024 gives a ratio of 0.75, so the result is 512×682
     * after truncation.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize)
    {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        // A bitmap's width and height are positive, so the ratio is positive and the first branch
        // sets the size.
        if (bitmapRatio > 0)
        {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        }
        else
        {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Draws the image into a 220-wide ARGB_8888 bitmap whose height follows the aspect ratio,
     * clipped to a circle; pixels outside the circle stay transparent. Example: 440×330 gives a
     * ratio of 1.333 and a 220×165 target, with the circle at (109.5, 82) and radius 82.5.
     */
    public Bitmap getRoundedShape(Bitmap input)
    {
        int targetWidth = 220;
        int targetHeight = 220;
        // Portrait input gives a taller target: 330×440 has a ratio of 0.75, so the target is
        // 220×293 and the radius, half the smaller side, is 110.
        float bitmapRatio = (float) input.getWidth() / (float) input.getHeight();
        if (bitmapRatio > 0)
        {
            targetHeight = (int) (targetWidth / bitmapRatio);
        }
        else
        {
            targetWidth = (int) (targetHeight * bitmapRatio);
        }

        // The circle's diameter equals the shorter side, so a non-square image loses the corners
        // and the two ends of its longer side.
        Bitmap targetBitmap=Bitmap.createBitmap(targetWidth,targetHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(targetBitmap);

        Path path = new Path();
        path.addCircle(((float)targetWidth - 1) / 2,
                ((float)targetHeight - 1) / 2,
                (Math.min(((float)targetWidth), ((float)targetHeight)) / 2),
                Path.Direction.CCW);
        canvas.clipPath(path);

        // The whole source rectangle is stretched into the target rectangle, and only the part
        // inside the clip path is drawn.
        canvas.drawBitmap(input, new Rect(0,0,input.getWidth(),input.getHeight()),
                new Rect(0,0,targetWidth,targetHeight),null);
        return targetBitmap;
    }

    /**
     * Runs the drawer setUp again with the same drawer layout; returnFromTrainingData uses it
     * before replaying the selection.
     */
    public void restore()
    {
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

		/**
		 * Saves title_Mapa_de_Aulas and puts a new VirtualGymOnlineReservActivity in the container
		 * directly. The drawer highlight, lastpositionNav and the action bar are not updated here.
		 */
		public void reloadOnlineReservs()
		{
			SharedPreferences authentication = getSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = authentication.edit();

			FragmentManager fragmentManager = getSupportFragmentManager();	

			mTitle = MenuTitles.title_Mapa_de_Aulas;
			edit.putString("mTitle", mTitle.toString());
			edit.commit();


				VirtualGymOnlineReservActivity onlineReserv = new VirtualGymOnlineReservActivity();
				// commit schedules the replacement; it runs later on the main thread, not before
				// this method returns.
				fragmentManager.beginTransaction().replace(R.id.container, onlineReserv).setTransition(VirtualGymTypeTransiction).commit();			
		}

	
	/**
	 * Opens the screen for a drawer position. The entry's text becomes mTitle, is saved under
	 * "mTitle", and selects the fragment put in R.id.container. Some entries also read their
	 * "<title>_Option" sub-option to choose between fragments. The exit entry only asks for
	 * confirmation.
	 */
	@Override
	public void onNavigationDrawerItemSelected(final int position)
	{
        lastSelectedItem = position;
		// Choosing the exit entry shows the logout confirmation and leaves the content, mTitle and
		// lastpositionNav unchanged.
		if (mNavigationDrawerFragment.mAdapter.mData.get(position).equals(MenuTitles.title_Sair))
		{
			// logout
			showExitDialog();

		}
		else {

			FragmentManager fragmentManager=null;
			try
			{
				// Leaving the old supplementation list with items in the cart asks first. "Yes"
				// sets lastpositionNav to -1 and calls this method again with the same position,
				// so the check is skipped. "No" moves the highlight back to the supplementation
				// entry.
				if (lastpositionNav != -1 && (mTitle.equals(MenuTitles.title_Lista_Suplementacao) ||
						mTitle.equals(getString(R.string.title_Lista_Suplementacao_fav))))
				{
					VirtualGymSupplementationActivity parentFragment = (VirtualGymSupplementationActivity)getSupportFragmentManager().findFragmentById(R.id.container);
					// If the container holds another fragment type or mTitle is null, the cast or
					// equals throws, and the catch below still assigns the fragment manager.
					if (parentFragment.shoppingcartSize() > 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(getString(R.string.leave_shopping_cart_dialog_title));
						builder.setMessage(getString(R.string.leave_shopping_cart_dialog_message));
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Must be set before the repeated call, or that call would show
								// this dialog again.
								lastpositionNav = -1;
								onNavigationDrawerItemSelected(position);
								invalidateOptionsMenu();
							}
						});

						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog, int which)
							{
								// As in callSelectItemDrawer, the last matching entry wins.
								// notifyDataSetChanged redraws the drawer with the restored
								// highlight.
								for (int i = 0; i < mNavigationDrawerFragment.mAdapter.mData.size(); i++)
								{
									if (mNavigationDrawerFragment.mAdapter.mData.get(i).equals(MenuTitles.title_Lista_Suplementacao))
									{
										mNavigationDrawerFragment.mCurrentSelectedPosition = i;
									}
								}
								mNavigationDrawerFragment.mAdapter.notifyDataSetChanged();
							}
						});

						builder.show();
						return;
					}
				}

				fragmentManager = getSupportFragmentManager();


			} catch (Exception e)
			{
				// Falling back here means any failure in the cart check just continues with normal
				// navigation.
				fragmentManager = getSupportFragmentManager();
			}

			// hide the current fragment before replacing it

			Fragment f = null;
			// The current fragment is hidden in its own transaction, committed before the
			// replacement below.
			FragmentTransaction FT = fragmentManager.beginTransaction();
			Fragment fCurrent = fragmentManager.findFragmentById(R.id.container);
			if (fCurrent != null)
				FT.hide(fCurrent);
			FT.commit();

			// From here on the chosen entry's text is the title, whatever the previous screen was.
			mTitle = mNavigationDrawerFragment.mAdapter.mData.get(position);
			SharedPreferences authentication = getSharedPreferences(getApplicationContext());

            // While "openNPSOnLogin" is 1 and both ids are stored, the inquiry is shown on every
            // drawer selection. Missing ids default to -1 but are guarded by the contains checks.
            if(authentication.getInt("openNPSOnLogin", 0) == 1)
            {
                if(authentication.contains("idQuestionariosNPS") && authentication.contains("idTipoQuestionarioNPS"))
                {
                    int idNPS = authentication.getInt("idQuestionariosNPS", -1);
                    int idTipoNPS = authentication.getInt("idTipoQuestionarioNPS", -1);
                    LayoutUtilities.showNPSInquiry(this, idNPS, idTipoNPS);

                }

            }

			SharedPreferences.Editor edit = authentication.edit();

			// update the main content by replacing fragments
			if (mTitle.equals(MenuTitles.title_Plano_Treino))
			{

				// The training-plan sub-option defaults to "1" here only for the comparison below;
				// the default is not written back.
				edit.putString("mTitle", (mTitle = MenuTitles.title_Plano_Treino).toString());
				String subOption = authentication.getString(MenuTitles.title_Plano_Treino + "_Option", "");
				if(subOption.equals(""))
				{
					subOption = "1";
				}
				edit.apply();

                // The training-data screen opens only right after goToTrainingData. When the
                // stored sub-option is still the training-data one and an "old_" value exists, the
                // old value is restored first, so the exercise list opens under the previous
                // sub-option.
                if(fromDataButton)
                {
                    f = new VirtualGymTrainingDataActivity();
                }
				else if(authentication.contains("old_" + mTitle + "_Option") && subOption.equals(getString(R.string.sub_option_train_data)))
                {
                    String oldSubOption = authentication.getString("old_" + mTitle + "_Option", "");
                    authentication.edit().putString(mTitle + "_Option", oldSubOption).apply();
                }
                if(!fromDataButton)
                {
                    f = new VirtualGymListExercisesActivity();
                }
                fromDataButton = false;

                fragmentManager.beginTransaction()
						.replace(R.id.container, f).setTransition(VirtualGymTypeTransiction).commit();

			}
			else if (mTitle.equals(MenuTitles.title_Notifications))
			{
				edit.putString("mTitle", (mTitle = MenuTitles.title_Notifications).toString());

				edit.commit();
				VirtualGymListNotificationsActivity notifications = new VirtualGymListNotificationsActivity();
				fragmentManager.beginTransaction()
						.replace(R.id.container, notifications).setTransition(VirtualGymTypeTransiction).commit();
			}
			else if ( mTitle.equals(MenuTitles.title_Avaliacao_Fisica))
			{
				// Start new screen Physical Evaluation

				edit.putString("mTitle", (mTitle = MenuTitles.title_Avaliacao_Fisica).toString());
				edit.commit();
				VirtualGymPhysicalCondictionData physEvaluation = new VirtualGymPhysicalCondictionData();
				fragmentManager.beginTransaction()
						.replace(R.id.container, physEvaluation).setTransition(VirtualGymTypeTransiction).commit();

			}
			else if ( mTitle.equals(MenuTitles.title_info_pt))
			{
				edit.putString("mTitle", (mTitle = MenuTitles.title_info_pt).toString());
				edit.commit();
				VirtualGymPTInfoActivity ptInfo = new VirtualGymPTInfoActivity();
				fragmentManager.beginTransaction()
						.replace(R.id.container, ptInfo).setTransition(VirtualGymTypeTransiction).commit();

			}
			else if ( mTitle.equals(MenuTitles.title_disp_pt))
			{
				edit.putString("mTitle", (mTitle = MenuTitles.title_disp_pt).toString());
				edit.commit();
				VirtualGymCheckPtAvailability ptContacts = new VirtualGymCheckPtAvailability();
				fragmentManager.beginTransaction()
						.replace(R.id.container, ptContacts).setTransition(VirtualGymTypeTransiction).commit();

			}
			else if (mTitle.equals(MenuTitles.title_Mapa_de_Aulas))
			{
				// Start new screen
				edit.putString("mTitle", (mTitle = MenuTitles.title_Mapa_de_Aulas).toString());
				edit.commit();
				VirtualGymOnlineReservActivity homeCourse = new VirtualGymOnlineReservActivity();
				fragmentManager.beginTransaction()
						.replace(R.id.container, homeCourse).setTransition(VirtualGymTypeTransiction).commit();

			}
			else if (mTitle.equals(MenuTitles.title_Lista_Suplementacao))
			{

				// In the old supplementation mode, selecting the entry that is already current
				// resets that fragment to screen 1 and returns early. lastpositionNav is kept and
				// the action bar is not rebuilt.
				if(!ConstantsNew.newSupplementation)
				{
					if (position==lastpositionNav)
					{
						VirtualGymSupplementationActivity parentFragment = (VirtualGymSupplementationActivity)getSupportFragmentManager().findFragmentById(R.id.container);
						parentFragment.startSecondActivity(1);
						lastpositionNav = position;
						return;

					}
					
					
					edit.putString("mTitle", (mTitle = MenuTitles.title_Lista_Suplementacao).toString());
					edit.commit();
					VirtualGymSupplementationActivity suppActivity = new VirtualGymSupplementationActivity();
					fragmentManager.beginTransaction()
					.replace(R.id.container, suppActivity).setTransition(VirtualGymTypeTransiction).commit();
				}
				else{
					
					edit.putString("mTitle", (mTitle = MenuTitles.title_Lista_Suplementacao).toString());
					edit.commit();
					VirtualGymSupplementationNewActivity suppActivity = new VirtualGymSupplementationNewActivity();
					fragmentManager.beginTransaction()
					.replace(R.id.container, suppActivity).setTransition(VirtualGymTypeTransiction).commit();

				}
			}
			else if (mTitle.equals(MenuTitles.title_Plano_Alimentar))
			{
				edit.putString("mTitle", (mTitle = MenuTitles.title_Plano_Alimentar).toString());
				// The plan type comes from "typeOfNutritionPlan". For "new" and "newest", an empty
				// sub-option is set to sub_option_plano_alimentar and saved; the shopping-list
				// sub-option opens VirtualGymShoppingList, and anything else opens the matching
				// plan fragment. "old" always opens VirtualGymFoodPlanOldActivity.
				String typeOfFoodPlan = authentication.getString("typeOfNutritionPlan", "");
                if(typeOfFoodPlan.equals("new")) {
					String subOption = authentication.getString(MenuTitles.title_Plano_Alimentar + "_Option", "");

					if (subOption.equals("")) {
						edit.putString(MenuTitles.title_Plano_Alimentar + "_Option", getString(R.string.sub_option_plano_alimentar));
						subOption = getString(R.string.sub_option_plano_alimentar);
					}
					edit.apply();

					if (subOption.equals(getString(R.string.sub_option_plano_alimentar)))
						f = new VirtualGymFoodPlanActivity();
					else if (subOption.equals(getString(R.string.sub_option_lista_compras)))
						f = new VirtualGymShoppingList();
					else
						f = new VirtualGymFoodPlanActivity();
				}

				else if(typeOfFoodPlan.equals("old"))
                {
                    f = new VirtualGymFoodPlanOldActivity();
                }

                else if(typeOfFoodPlan.equals("newest"))
                {


                    VirtualGymFoodPlanNewActivity newFra = new VirtualGymFoodPlanNewActivity();

					String subOption = authentication.getString(MenuTitles.title_Plano_Alimentar + "_Option", "");

					if (subOption.equals("")) {
						edit.putString(MenuTitles.title_Plano_Alimentar + "_Option", getString(R.string.sub_option_plano_alimentar));
						subOption = getString(R.string.sub_option_plano_alimentar);
					}
					edit.apply();

					if (subOption.equals(getString(R.string.sub_option_plano_alimentar)))
						f = new VirtualGymFoodPlanNewActivity();
					else if (subOption.equals(getString(R.string.sub_option_lista_compras)))
						f = new VirtualGymShoppingList();
					else
						f = new VirtualGymFoodPlanNewActivity();



                }

				// f is chosen only by the "new", "old" and "newest" branches above.
				fragmentManager.beginTransaction()
						.replace(R.id.container, f).setTransition(VirtualGymTypeTransiction).commit();

			}

			else if (mTitle.equals(MenuTitles.title_Lista_Compras))
			{

				edit.putString("mTitle", (mTitle = MenuTitles.title_Lista_Compras).toString());

				edit.commit();
				VirtualGymShoppingList personalInfo = new VirtualGymShoppingList();
				fragmentManager.beginTransaction()
						.replace(R.id.container, personalInfo).setTransition(VirtualGymTypeTransiction).commit();

			}

			else if (mTitle.equals(MenuTitles.title_Metas))
			{

				edit.putString("mTitle", (mTitle = MenuTitles.title_Metas).toString());

				edit.commit();
				VirtualGymGoalsActivity goals = new VirtualGymGoalsActivity();
				fragmentManager.beginTransaction()
						.replace(R.id.container, goals).setTransition(VirtualGymTypeTransiction).commit();

			}
			else if (mTitle.equals(MenuTitles.title_marcacoes))
			{
				edit.putString("mTitle", (mTitle = MenuTitles.title_marcacoes).toString());
				// An empty appointments sub-option is saved as sub_option_marcacoes. The history
				// sub-option opens VirtualGymListHistoryActivity, and any other value opens the
				// appointment list.
				String subOption = authentication.getString(MenuTitles.title_marcacoes + "_Option", "");
				if(subOption.equals(""))
				{
					edit.putString(MenuTitles.title_marcacoes + "_Option", getString(R.string.sub_option_marcacoes));
					subOption = getString(R.string.sub_option_marcacoes);
				}
				edit.apply();
				if(subOption.equals(getString(R.string.sub_option_marcacoes)))
					f = new VirtualGymListAppointments();
				else if(subOption.equals(getString(R.string.sub_option_historico)))
					f = new VirtualGymListHistoryActivity();
				else
					f = new VirtualGymListAppointments();


				fragmentManager.beginTransaction()
						.replace(R.id.container, f).setTransition(VirtualGymTypeTransiction).commit();

			}

			else if (mTitle.equals(MenuTitles.title_Definições))
			{
				edit.putString("mTitle", (mTitle = MenuTitles.title_Definições).toString());

				edit.commit();
				SettingsFragment set = new SettingsFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.container, set).setTransition(VirtualGymTypeTransiction).commit();
			}
			else if (mTitle.equals(MenuTitles.title_ShareApp))
			{

				edit.putString("mTitle", (mTitle = MenuTitles.title_ShareApp).toString());

				edit.commit();
				VirtualGymShareApp share = new VirtualGymShareApp();
				fragmentManager.beginTransaction()
						.replace(R.id.container, share).setTransition(VirtualGymTypeTransiction).commit();

			}
			else if (mTitle.equals(MenuTitles.title_inquiries))
			{

				edit.putString("mTitle", (mTitle = MenuTitles.title_inquiries).toString());

				edit.commit();
				VirtualGymInquiryHistory inquiries = new VirtualGymInquiryHistory();
				fragmentManager.beginTransaction()
						.replace(R.id.container, inquiries).setTransition(VirtualGymTypeTransiction).commit();

			}
			else if (mTitle.equals(MenuTitles.title_Content))
			{

				edit.putString("mTitle", (mTitle = MenuTitles.title_Content).toString());

				edit.commit();
				VirtualGymMultimediaContent inquiries = new VirtualGymMultimediaContent();
				fragmentManager.beginTransaction()
						.replace(R.id.container, inquiries).setTransition(VirtualGymTypeTransiction).commit();

			}
			else if(mTitle.equals(MenuTitles.title_Sair))
				{

					showExitDialog();

				}
				else if(MenuTitles.extraTitleLinks.containsKey(mTitle))
				{
					// Titles found in MenuTitles.extraTitleLinks open their mapped URL in a
					// generic web view fragment through the "url" argument.
					edit.putString("mTitle", mTitle.toString());

					edit.commit();


					Bundle args = new Bundle();
					args.putString("url", MenuTitles.extraTitleLinks.get(mTitle));

					Fragment fragment = new VirtualGymGenericWebViewFragment();

					fragment.setArguments(args);
					fragmentManager.beginTransaction()
							.replace(R.id.container, fragment).setTransition(VirtualGymTypeTransiction).commit();

				}


			// Reached by every path that did not return early. It records the position for the
			// next reselect check and rebuilds the action bar for the new title.
			lastpositionNav = position;
			restoreActionBar();
		}
	}

	/**
	 * Rebuilds the custom action-bar view: the title text, an optional "(sub-option)" line, and
	 * the sub-options toggle. A one-shot "mTitleCorrect" preference overrides mTitle. Every
	 * exception is swallowed, so a null title leaves the bar partly built.
	 */
	@SuppressWarnings("deprecation")
	public void restoreActionBar()
	{
        try
        {
            SharedPreferences authentication = getSharedPreferences("com.virtualgym", 0);
            ActionBar actionBar = getSupportActionBar();
            // A new clickable_title view is inflated on every call, so listeners set earlier by
            // setSubOptionsMenu belong to the previous view.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            LayoutInflater inflator1 = (LayoutInflater)this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v1 = inflator1.inflate(R.layout.clickable_title, null);

            actionBar.setCustomView(v1);
            TextView title = (TextView) v1.findViewById(R.id.clickableTitleText);
            TextView subTitle = (TextView)v1.findViewById(R.id.clickableSubTitleText);

            Log.i("mTitle valor =", "" + mTitle);

            // When an earlier instance existed, only the saved title is shown, and the sub-option
            // line and toggle are left as in the inflated layout.
            if(mainActivityExists)
                title.setText(authentication.getString("mTitle", getString(R.string.app_name)));
			else
				{

            String subOptDefault = "";


            // The training plan's default sub-option is "1", or "2" when
            // CustomSubOptionsMenuApdater.canCreatePlans is set. Other titles default to "".
            if(mTitle.equals(MenuTitles.title_Plano_Treino))
            {
                subOptDefault = "1";
				if(CustomSubOptionsMenuApdater.canCreatePlans)
					subOptDefault = "2";

            }

            // A numeric sub-option is an index to a label stored under "<title>_Option_<n>".
            // Example: with no "T_Option" and canCreatePlans true for the training plan, "2" is
            // used, so "T_Option_2" is read and shown as "(label)".
            String subOption = authentication.getString(mTitle + "_Option", subOptDefault);

            if(isInteger(subOption))
            {
                subOption = authentication.getString(mTitle + "_Option_" + subOption, "");
            }

            title.setText(mTitle);
            // The subtitle is hidden when the label is empty, equals the title, or is "-".
            if(subOption.equals("") || subOption.equals(mTitle) || subOption.equals("-"))
            {
                subTitle.setVisibility(View.GONE);
            }
            else
            {
                subTitle.setVisibility(View.VISIBLE);
                subTitle.setText("(" + subOption + ")");

            }


            // Only the training plan (unless its label is "-") and the appointments title get the
            // tappable sub-options toggle. Any other title closes the panel.
            if((mTitle.equals(MenuTitles.title_Plano_Treino) && !subOption.equals("-")) || mTitle.equals(MenuTitles.title_marcacoes))
            {
                setSubOptionsMenu();
            }
            else
            {
                listViewFragmentOptions.setVisibility(View.GONE);
            }

				}

            // "mTitleCorrect" replaces mTitle once and is removed right away, so the override
            // applies to a single rebuild.
            if(authentication.contains("mTitleCorrect"))
            {
                mTitle = authentication.getString("mTitleCorrect", "");
				actionBar.setTitle(authentication.getString("mTitleCorrect", ""));
				authentication.edit().remove("mTitleCorrect").commit();
            }
        }
        catch (Exception e)
        {

        }


	}

    /**
     * Shows the arrow image and makes the whole custom title view toggle the sub-options panel. It
     * must run after restoreActionBar has installed that view.
     */
    public void setSubOptionsMenu()
    {

        View v = getSupportActionBar().getCustomView();

		// A custom view without clickableTitleImage would throw here; the exception reaches
		// restoreActionBar's catch.
		View iv = v.findViewById(R.id.clickableTitleImage);
		iv.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(listViewFragmentOptions.getVisibility() == View.GONE)
				{

					listViewFragmentOptions.setVisibility(View.VISIBLE);
					// Casting a null container is allowed, so an empty container still reloads.
					// Any other fragment type throws ClassCastException, which skips the reload
					// but leaves the panel visible.
					try{

						SharedPreferences authentication = getSharedPreferences(getApplicationContext());
                        // only reload when the training plan list is shown
                        VirtualGymListExercisesActivity tempActivity = (VirtualGymListExercisesActivity)getSupportFragmentManager().findFragmentById(R.id.container);
                        CustomSubOptionsMenuApdater.reloadAfterReading(MainActivity.this, MenuTitles.title_Plano_Treino, authentication, true);
                    }

					catch (Exception e ) {

                    }
                }
				else
				{
					listViewFragmentOptions.setVisibility(View.GONE);
				}
			}
		});
    }

    /**
     * Hides the sub-options panel, doing the same as a touch outside it.
     */
    public void closeSubMenu()
    {
        listViewFragmentOptions.setVisibility(View.GONE);
    }

    /**
     * The adapter supplies the rows of the sub-options list inside the panel.
     */
    public void setSubOptions(ListAdapter adapter)
    {
        listViewFragmentOptionsList.setAdapter(adapter);
    }

    /**
     * Replays the last selected drawer position, so a new sub-option saved in preferences picks
     * the fragment again.
     */
    public void changedBySubMenu()
    {
        onNavigationDrawerItemSelected(lastSelectedItem);
    }

    /**
     * Switches the current title to the training-data sub-option and remembers the previous one
     * for returnFromTrainingData. Example: with mTitle T and "T_Option" = "2", "old_T_Option"
     * becomes "2" and "T_Option" becomes the sub_option_train_data label, then the screen reloads
     * through fromDataButton.
     */
    public void goToTrainingData()
    {

        SharedPreferences authentication = getSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = authentication.edit();
        // The old value is keyed by mTitle while the new one is keyed by the saved "mTitle". Both
        // are the same whenever navigation has saved the current title.
        editor.putString("old_" + mTitle + "_Option", authentication.getString(mTitle + "_Option", ""));
        String currentMenuOption = authentication.getString("mTitle", "");


        // Nothing is written unless a title has been saved, because apply is only called inside
        // this block.
        if(!currentMenuOption.equals(""))
        {
            editor.putString(currentMenuOption + "_Option", getString(R.string.sub_option_train_data));
            editor.apply();


            fromDataButton = true;
            changedBySubMenu();

        }

    }

    /**
     * Tells whether the text parses as an int. For example, "2" gives true, while "", " 2"
     * (parseInt does not trim) and "label" give false, and so does a value over Integer.MAX_VALUE.
     */
    public static boolean isInteger(String s)
    {
        try
        {
            Integer.parseInt(s);
            return true;
        }
        catch(NumberFormatException e)
        {
            return false;
        }
        catch(NullPointerException e)
        {
            return false;
        }
    }



	/**
	 * Simple fragment that passes its section number to the host. Attaching it to any activity
	 * other than MainActivity throws ClassCastException in onAttach.
	 */
	public static class PlaceholderFragment extends Fragment
	{
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * The section number travels in the arguments bundle, so it is available again if the
		 * system recreates the fragment.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber)
		{
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main,
					container, false);
			return rootView;
		}

		/**
		 * On attach, the host's title is set from the section number through onSectionAttached.
		 */
		@Override
		public void onAttach(Context activity)
		{
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(getArguments()
					.getInt(ARG_SECTION_NUMBER));
		}
	}

     /**
      * The dialog is created with this activity as its context. If showing it fails, the exception is
      * swallowed and the field keeps its previous dialog.
      */
     public void startProgressDialog(String msg)
     {
         try{
             progressDialog = ProgressDialog.show(this, "", msg);
         }
         catch (Exception e){}
     }

     /**
      * Dismisses whichever dialog the field holds now. NotificacaoDiaTreino and
      * startProgressDialog replace the field, so a dialog shown earlier is no longer reached from
      * here.
      */
     public void dismissProgressDialog()
     {
         if (progressDialog != null)
             progressDialog.dismiss();
     }

     /**
      * Asks the drawer fragment to run getUnreadNotificationsOfClient.
      */
     public void updateNotificationsNumber() {
         mNavigationDrawerFragment.getUnreadNotificationsOfClient();
     }


}
