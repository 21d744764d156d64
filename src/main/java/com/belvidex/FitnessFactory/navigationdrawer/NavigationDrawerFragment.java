package com.belvidex.FitnessFactory.navigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymEditClientData;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * The navigation drawer of MainActivity (declared in activity_main as R.id.navigation_drawer).
 * Its rows are the menu titles the member's gym shows (MenuTitles.menuToShow), then Settings and
 * Logout. A tap on a row, or setItem, selects that row and reaches
 * MainActivity.onNavigationDrawerItemSelected, which routes by the row's title. The header shows
 * the member's photo; a tap on it opens VirtualGymEditClientData. The messages row shows the
 * member's unread count, refreshed from the server whenever the drawer opens.
 * Once the drawer's view is attached (MainActivity has been created and resumed) it calls
 * MainActivity.initMain, which makes the first navigation: a notification's section, the module
 * chooser (VirtualGymMenu) on a first entry, or the last module.
 */
public class NavigationDrawerFragment extends Fragment implements TokenObserver {

    /**
     * Implemented by the host activity: called with the row's position whenever a row is
     * selected.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    // Request code of VirtualGymEditClientData. Started from this fragment, it reaches
    // MainActivity.onActivityResult as 65537 for the first request of the activity.
    private static final int EDIT_CLIENT_DATA_REQUEST = 1;

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private ImageView imageViewFoto;
    private ImageView imageViewFundo;

    // Picasso keeps only a weak reference to a target.
    private Target alvoFotoSocio;

    private Subject mAccessTokenUtilities;

    public MenuListAdapter mAdapter;
    public int mCurrentSelectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        imageViewFoto = (ImageView) rootView.findViewById(R.id.navigationDrawerPhoto);
        imageViewFundo = (ImageView) rootView.findViewById(R.id.navigationDrawerHeaderBackground);
        mDrawerListView = (ListView) rootView.findViewById(R.id.navigationDrawerList);

        mAdapter = new MenuListAdapter(getActivity(), titulosDoMenu());
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        imageViewFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirDadosDoSocio();
            }
        });

        carregarFotoDoSocio();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer handles the action bar's home button.
        setHasOptionsMenu(true);

        // initMain starts the first navigation. It runs once the view is attached, i.e. after
        // MainActivity's onCreate (which sets up this drawer and records any notification) and
        // onResume have run.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof MainActivity && !getActivity().isFinishing()) {
                    ((MainActivity) getActivity()).initMain();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unread count is kept in the preferences, which other screens update.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ties the drawer to its DrawerLayout and to the action bar's home button, and reloads the
     * rows from the current menu titles. MainActivity calls it from onCreate and again from
     * restore().
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);

        if (mDrawerLayout != null && mDrawerToggle != null) {
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        }
        mDrawerLayout = drawerLayout;

        mAdapter.mData.clear();
        mAdapter.mData.addAll(titulosDoMenu());
        mAdapter.notifyDataSetChanged();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getUnreadNotificationsOfClient();
                getActivity().invalidateOptionsMenu();
            }
        };

        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Selects the row at mCurrentSelectedPosition, which MainActivity sets before calling this.
     */
    public void setItem() {
        selectItem(mCurrentSelectedPosition);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        closeDrawer();
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * The rows: the gym's active menus, then Settings and Logout.
     */
    private ArrayList<String> titulosDoMenu() {
        ArrayList<String> titulos = new ArrayList<String>(MenuTitles.menuToShow);
        if (MenuTitles.title_Definições != null && !titulos.contains(MenuTitles.title_Definições)) {
            titulos.add(MenuTitles.title_Definições);
        }
        if (MenuTitles.title_Sair != null && !titulos.contains(MenuTitles.title_Sair)) {
            titulos.add(MenuTitles.title_Sair);
        }
        return titulos;
    }

    /**
     * Shows the member's photo in the header: roundAvatar as the photo and wideImage behind it.
     */
    public void setImageParams(Bitmap roundAvatar, Bitmap wideImage) {
        imageViewFoto.setImageBitmap(roundAvatar);
        imageViewFundo.setImageBitmap(wideImage);
    }

    /**
     * Fetches the member's photo (by member number) and shows it the way MainActivity shows an
     * edited one. The userphoto placeholder stays when there is none.
     */
    private void carregarFotoDoSocio() {
        SharedPreferences authentication = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        String numSocio = authentication.getString("numSocio", "");

        alvoFotoSocio = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mostrarFoto(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Picasso.get().load(Constants.AMAZON_USER_IMAGES_URL + numSocio + ".jpg").into(alvoFotoSocio);
    }

    private void mostrarFoto(Bitmap foto) {
        if (!(getActivity() instanceof MainActivity) || imageViewFoto == null) {
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        setImageParams(mainActivity.getRoundedShape(foto), mainActivity.getResizedBitmap(foto, 512));
    }

    /**
     * Opens the member's profile, handing it the photo shown here ("imagemBitMap").
     */
    private void abrirDadosDoSocio() {
        Intent intent = new Intent(getActivity(), VirtualGymEditClientData.class);
        Drawable fotoAtual = imageViewFoto.getDrawable();
        if (fotoAtual instanceof BitmapDrawable && ((BitmapDrawable) fotoAtual).getBitmap() != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ((BitmapDrawable) fotoAtual).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
            intent.putExtra("imagemBitMap", stream.toByteArray());
        }
        startActivityForResult(intent, EDIT_CLIENT_DATA_REQUEST);
    }

    /**
     * After the profile was saved, shows the photo VirtualGymEditClientData left in temp.jpg.
     * MainActivity does the same only when the result comes back as 65537, which holds for the
     * activity's first request from a fragment only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_CLIENT_DATA_REQUEST && resultCode == Activity.RESULT_OK) {
            File pasta = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File foto = new File(pasta, "temp.jpg");
            if (pasta != null && foto.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(foto.getAbsolutePath());
                if (bitmap != null) {
                    mostrarFoto(bitmap);
                }
            }
        }
    }

    /**
     * Asks the server for the member's number of unread messages, keeps it in the preferences
     * ("numNotificacoes", "99+" above 99, as at login) and shows it on the messages row.
     */
    public void getUnreadNotificationsOfClient() {
        if (getActivity() == null) {
            return;
        }
        final SharedPreferences authentication = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        params.put("numSocio", authentication.getString("numSocio", ""));

        // When no token is stored, the literal "accessToken" is sent.
        RestClient.currentToken = authentication.getString("accessToken", "accessToken");

        RestClient.get(Constants.URL_GET_NUMBER_OF_NOTIFICATIONS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.has("status")) {
                        int responseStatus = responseObject.getInt("status");
                        if (responseStatus < 200 || responseStatus > 299) {
                            //Token expirado ou para renovar
                            if (getActivity() == null) {
                                return;
                            }
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(NavigationDrawerFragment.this);
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getActivity().getApplicationContext(), null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (Integer.parseInt(jsonObject.getString("successGetNumberOfUnreadNotificationsOfClient")) == 1) {
                        String numeroDeNotificacoes = jsonObject.getString("numberUnreadNotifications");
                        if (Integer.parseInt(numeroDeNotificacoes) > 99) {
                            numeroDeNotificacoes = "99+";
                        }
                        authentication.edit().putString("numNotificacoes", numeroDeNotificacoes).apply();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // The row keeps the last known count.
            }
        });
    }

    /**
     * 1: the token was renewed, so the count is asked again. Anything else logs out.
     */
    @Override
    public void onTokenChange(Integer mTokenStatus) {
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        if (mTokenStatus == 1) {
            getUnreadNotificationsOfClient();
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }

    /**
     * The drawer's rows: mData holds the titles, in the order MainActivity indexes them. The row
     * at mCurrentSelectedPosition is highlighted; the messages row shows the unread count.
     */
    public class MenuListAdapter extends BaseAdapter {

        public ArrayList<String> mData;
        private Context context;
        private LayoutInflater inflater;

        public MenuListAdapter(Context context, ArrayList<String> mData) {
            this.context = context;
            this.mData = mData;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.navigation_drawer_list_item, parent, false);
            }
            TextView textViewTitulo = (TextView) row.findViewById(R.id.navigationDrawerItemTitle);
            TextView textViewContador = (TextView) row.findViewById(R.id.navigationDrawerItemCounter);

            String titulo = mData.get(position);
            textViewTitulo.setText(titulo);

            if (position == mCurrentSelectedPosition) {
                row.setBackgroundColor(ContextCompat.getColor(context, R.color.navigation_drawer_item_selected));
            } else {
                row.setBackgroundColor(Color.TRANSPARENT);
            }

            textViewContador.setVisibility(View.GONE);
            if (titulo.equals(MenuTitles.title_Notifications)) {
                String numNotificacoes = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE)
                        .getString("numNotificacoes", "0");
                if (!numNotificacoes.equals("0") && !numNotificacoes.equals("")) {
                    textViewContador.setText(numNotificacoes);
                    textViewContador.setVisibility(View.VISIBLE);
                }
            }
            return row;
        }
    }
}
