/*
 * Lists pending manual services from the local services table and reloads them when the host
 * activity reports a change. CargaServicios first deletes stale rows, then reads the remaining
 * ones into a list that the adapter shares by reference, and asks the adapter to refresh. The host
 * must implement OnMessageBox, and the adapter, which is given this fragment, can raise dialogs
 * through MessageBox. An empty-list text view is added beside the list once the activity exists.
 */
package com.norriria.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norriria.R;
import com.norriria.clases.TypefaceHelper;
import com.norriria.database.Database;
import com.norriria.database.ServiciosAdapter;
import com.norriria.database.ServiciosCls;

import java.util.ArrayList;
import java.util.List;

public class ServiciosManualFragment extends ListFragment {
    /**
     * Owned here but also handed to the adapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    List<ServiciosCls> list = new ArrayList<>();
    ServiciosAdapter adapter;
    /**
     * Set in onAttach; MessageBox relies on it being set before it is called.
     */
    OnMessageBox mCallback;

    // Container Activity must implement this interface
    public interface OnMessageBox {
        public void onMessageBox(String titulo, String mensaje, int pnl, int idservice);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // onAttach runs before onCreate, so getActivity and mCallback are already available when
        // the adapter and the first load are made.
        adapter = new ServiciosAdapter(getActivity(), this, list);
        setListAdapter(adapter);

        CargaServicios();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Rethrown with a readable message so a host without the interface fails at attach
            // time instead of at the first message.
            mCallback = (OnMessageBox) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMessageBox");
        }
    }

    public void MessageBox(String titulo, String mensaje, int pnl, int idservice) {
        // Send the event to the host activity
        mCallback.onMessageBox(titulo, mensaje, pnl, idservice);
    }

    /**
     * Starts hidden; ListView.setEmptyView shows it only while the adapter has no rows. It is
     * added to the list's parent, so the list view must already exist.
     */
    private TextView noItems(String text) {

        TextView emptyView = new TextView(getActivity());
        TypefaceHelper.typeface(emptyView);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        emptyView.setLayoutParams(lp);
        emptyView.setTextColor(Color.parseColor("#757575"));
        emptyView.setText(text);
        emptyView.setTextSize(16);
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);

        ((ViewGroup) getListView().getParent()).addView(emptyView);
        return emptyView;
    }

    public void Log(String data) {
        Log.d("Taxi TCP Client", data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log("requestCode: " + requestCode);
        switch (requestCode) {
            // UPD_SERVICIOS and UPDATE_SOMETHING both reload the list from the database.
            case TaxistaActivity.UPD_SERVICIOS:
                CargaServicios();
                break;
            case TaxistaActivity.UPDATE_SOMETHING:
                CargaServicios();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here instead of onCreate because getListView needs the fragment's view to exist.
        getListView().setEmptyView(noItems(getResources().getString(R.string.empty_info)));
    }

    private void CargaServicios() {
        Log.d("Taxis", "Se actualiza los servicios ...");
        Database d_b = new Database(getActivity());
        SQLiteDatabase db = d_b.getReadableDatabase();
        SQLiteDatabase dbw = d_b.getWritableDatabase();

        // Removes rows without coordinates that are no longer in state A or R before reading.
        // Example: a row with ESTATUS 'C' and zero coordinates is deleted, while the same row with
        // nonzero coordinates is kept in the table but not listed.
        dbw.execSQL("delete from services where ESTATUS NOT IN ('A','R') AND LATITUD = 0 AND LONGITUD = 0");
        Cursor c = db.rawQuery(
                " select * from services where ESTATUS IN ('A','R') AND LATITUD = 0 AND LONGITUD = 0 ORDER BY ID ASC", null);

        // Cleared even when the query returns no rows, which leaves the list empty and lets the
        // empty view show.
        list.clear();
        if (c.moveToFirst()) {
            int i = 0;
            do {
                // The counter only feeds the log line.
                i++;
                list.add(new ServiciosCls(c.getInt(c.getColumnIndex("IDSERVICIO")),
                        c.getString(c.getColumnIndex("NUMERO")),
                        c.getString(c.getColumnIndex("NOMBRE")),
                        c.getString(c.getColumnIndex("CALLE")),
                        c.getString(c.getColumnIndex("COLONIA")),
                        c.getString(c.getColumnIndex("REFERENCIA")),
                        c.getString(c.getColumnIndex("DESTINO")),
                        c.getString(c.getColumnIndex("ASOCIADO")),
                        c.getString(c.getColumnIndex("AUTORIZO")),
                        c.getString(c.getColumnIndex("SOLICITO")),
                        c.getString(c.getColumnIndex("ESTATUS"))
                ));
                Log.d("Taxis","Se carga el servicio: " + i);
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        dbw.close();
        d_b.close();

        // Runs after the list is rebuilt and the database closed; notifyDataSetChanged then makes
        // the ListView redraw.
        adapter.CargarInformacion();
        adapter.notifyDataSetChanged();
    }
}
