/*
 * Shows one list of PtPayment entries with a period header, chosen from the intent extras. With
 * fk_idTipoPeriodoReserva present, that type's reserved sessions come from ListLooseReservations.
 * With other extras, the payments for idClientesPeriodosSessoes come from ListPayments under a
 * date-range header. With no extras, loose sessions are shown. setUpAdapter sorts and binds the
 * list. Only the period case shows a filter menu, whose dialog stores three flags and passes them
 * to adapter.filter.
 */
package com.belvidex.FitnessFactory;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.ptInfo.CustomListPaymentsAdapter;
import com.belvidex.FitnessFactory.library.ptInfo.ListLooseReservations;
import com.belvidex.FitnessFactory.library.ptInfo.ListPayments;
import com.belvidex.FitnessFactory.library.ptInfo.PtPayment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class VirtualGymPeriodDetailsActivity extends AppCompatActivity {
    private TextView textViewPeriod;
    private ListView listViewPayments;
    private ArrayList<PtPayment> payments;
    private CustomListPaymentsAdapter adapter;
    /*Filter*/
    Boolean fitroReservado = true;
    Boolean fitroNReservado = true;
    Boolean fitroInativo = true;

    /**
     * Set in onCreate. It picks the data source, hides the filter menu when true, and is passed to
     * the adapter.
     */
    Boolean sessoesSoltas = true;

    /**
     * Dates arrive as yyyy-MM-dd and are shown as dd-MM-yyyy through dateFormat2.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //tablet
        if(!ConstantsNew.tablet){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //init layout view and get the bundle extras
        setContentView(R.layout.pt_payments_info);

        int idClientesPeriodosSessoes = 0;
        String dataInicial = "";
        String dataFinal = "";
        Integer fkIDTipoPeriodoReserva = null;

        Bundle b = getIntent().getExtras();
        if(b != null){
            if(b.containsKey("fk_idTipoPeriodoReserva")){
                // This extra takes priority; when it is present, any period extras are ignored.
                fkIDTipoPeriodoReserva = b.getInt("fk_idTipoPeriodoReserva");
                sessoesSoltas = true;
            }
            else{
                idClientesPeriodosSessoes = b.getInt("idClientesPeriodosSessoes");
                dataInicial = b.getString("dataInicial");
                dataFinal = b.getString("dataFinal");
                sessoesSoltas = false;
            }
        }
        else{
            sessoesSoltas = true;
        }

        //import assets
        importarAssets();

        //Several types of period, fill information
        if(sessoesSoltas){
            //look to fkIDTipoPeriodoReserva and IdClientePeriodoSessao
            if(fkIDTipoPeriodoReserva == null){
                //Sessões soltas
                textViewPeriod.setText(getString(R.string.sessoes_soltas_label));
                // No type id means loose sessions, shown with the loose-sessions label.
                ListLooseReservations listLooseReservations = ListLooseReservations.getSingletonInstance();
                payments = listLooseReservations.getLooseReservations();
            }
            else{
                //Sessões reservadas
                textViewPeriod.setText(getString(R.string.sessoes_reservadas_label));
                ListLooseReservations listLooseReservations = ListLooseReservations.getSingletonInstance();
                payments = listLooseReservations.getOtherReservations(fkIDTipoPeriodoReserva);
            }
        }
        else{
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
            try {
                String dataInicialFormatada = dateFormat2.format(dateFormat.parse(dataInicial));
                String dataFinalFormatada = dateFormat2.format(dateFormat.parse(dataFinal));
                textViewPeriod.setText(dataInicialFormatada+" / "+dataFinalFormatada);
            } catch (ParseException e) {
                // If either date fails to parse, both raw strings are shown unchanged.
                textViewPeriod.setText(dataInicial + " / " + dataFinal);
            }

            ListPayments listPayments = ListPayments.getSingletonInstance();
            // Payments for this client period come from the ListPayments singleton.
            payments = listPayments.getPayments(idClientesPeriodosSessoes);
        }

        //set up our list view and adapter
        setUpAdapter();

        // Show menu icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so phones stay in portrait.
        if(!ConstantsNew.tablet){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //hide itemFilter is sessoes solts
        if(!sessoesSoltas){
            // The filter menu is inflated only for a client period, so itemFilter cannot be
            // selected in the session cases.
            getMenuInflater().inflate(R.menu.pt_info_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.itemFilter:
                filter();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setUpAdapter(){
        //sort the arraylist
        Collections.sort(payments);
        //init and setup the adapter
        adapter = new CustomListPaymentsAdapter(getApplicationContext(),
                payments, sessoesSoltas);
        listViewPayments.setAdapter(adapter);
    }

    public void importarAssets(){
        textViewPeriod = (TextView)findViewById(R.id.textViewPeriod);
        listViewPayments = (ListView)findViewById(R.id.listViewPayments);
    }

    /*Método interno responsável pela mostra do dialog de filtros*/
    private void filter() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the AlertDialog supplies the container.
        View view = inflater.inflate(R.layout.dialog_checkbox_list, null);

        //set title
        builder.setTitle("Escolha o(s) filtro(s) a aplicar:");

        //eventos( pagamentos com reserva)
        final CheckBox checkboxReserved = (CheckBox) view.findViewById(R.id.checkboxEventos);
        checkboxReserved.setText(R.string.reserved_payment_filter_label);
        // Each checkbox starts from the last confirmed flag, not from true.
        checkboxReserved.setChecked(fitroReservado);

        //not reserved payments
        final CheckBox checkboxNotReserved = (CheckBox) view.findViewById(R.id.checkboxPlanos);
        checkboxNotReserved.setText(R.string.not_reserved_payment_filter_label);
        checkboxNotReserved.setChecked(fitroNReservado);

        //inative payments
        final CheckBox checkboxInative = (CheckBox) view.findViewById(R.id.checkboxAulas);
        checkboxInative.setText(R.string.inative_payment_filter_label);
        checkboxInative.setChecked(fitroInativo);

        //remove unecessary check boxes
        CheckBox checkbox3 = (CheckBox) view.findViewById(R.id.checkboxPT);
        // The layout's fourth checkbox has no use here and is hidden.
        checkbox3.setVisibility(View.GONE);

        //Add action buttons
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The flags change only on confirm; Cancel keeps the previous filter.
                fitroReservado = checkboxReserved.isChecked();
                fitroNReservado = checkboxNotReserved.isChecked();
                fitroInativo = checkboxInative.isChecked();

                //altera a adapter lista electos filtrada
                adapter.filter(fitroReservado, fitroNReservado, fitroInativo);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        //set view builder
        builder.setView(view);

        //create and show dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
