/*
 * Adapts a list of service records to list rows showing address, destination, phone, client name
 * and optional associate details, with action buttons whose visibility depends on the record
 * status. The caller's list is kept in pInfo and copied into original and fitems only when
 * CargarInformacion runs; count, items and views all come from fitems, so rows show only after
 * that call. Each action button reads the service id back from its row and passes it, with an
 * action code, to the parent fragment's MessageBox.
 */
package com.norriria.database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norriria.R;
import com.norriria.activities.ServiciosManualFragment;
import com.norriria.clases.TypefaceHelper;

import java.util.ArrayList;
import java.util.List;

public class ServiciosAdapter extends ArrayAdapter<ServiciosCls> {
    /**
     * original and fitems start empty and are both refilled from pInfo by CargarInformacion,
     * holding the same item references.
     */
    public List<ServiciosCls> original;
    public List<ServiciosCls> fitems;
    /**
     * pInfo is the list passed in, kept by reference, so changes to it appear only after
     * CargarInformacion copies it again.
     */
    public List<ServiciosCls> pInfo;
    private ServiciosManualFragment padre;
    /**
     * Set to the clicked button just before the service id is read from that button's row.
     */
    private View fila=null;

    public ServiciosAdapter(Activity activity,ServiciosManualFragment _padre,List<ServiciosCls> objects) {
        // The superclass also receives objects, but getCount and getItem are overridden to read
        // fitems.
        super(activity, R.layout.servicio_item_row, objects);
        this.padre=_padre;
        this.original = new ArrayList<ServiciosCls>();
        this.fitems = new ArrayList<ServiciosCls>();
        this.pInfo = objects;
    }

    public void CargarInformacion(){
        // Clearing both lists first keeps repeated calls from duplicating rows.
        this.fitems.clear();
        this.original.clear();
        for(ServiciosCls item:pInfo){
            this.original.add(item);
            this.fitems.add(item);
        }
    }

    public int getCount(){
        return this.fitems.size();
    }

    public ServiciosCls getItem(int position){
        return this.fitems.get(position);
    }

    /**
     * The id is the row position, so the same record gets a different id if the list is reloaded
     * in another order.
     */
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // If the item is null, convertView is returned unchanged, which may be null.
        final ServiciosCls o =fitems.get(position);
        if (o != null) {
            // A recycled convertView is reused; only a missing one is inflated, and every text,
            // visibility and listener below is reset so data from the previous row is overwritten.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.servicio_item_row, null);
            }
            TypefaceHelper.typeface(v);
            ((TextView) v.findViewById(R.id.idservicio)).setText(String.valueOf(o.getIdservicio()));
            ((TextView) v.findViewById(R.id.txtColoniaCalle)).setText(Html.fromHtml(o.getColonia()+"<br>"+o.getCalle()+"<br>"+o.getReferencia()));
            ((TextView) v.findViewById(R.id.edtDestino)).setText(o.getDestino());
            ((Button) v.findViewById(R.id.edtTelefono)).setText(o.getNumero());
            ((Button) v.findViewById(R.id.edtTelefono)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL dials the number on the button itself, so the number called
                    // matches what the row displays.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ((Button) v).getText().toString()));
                    padre.startActivity(intent);
                }
            });
            // The associate panel shows only when an associate name is present; otherwise it is
            // hidden so a recycled row does not keep another record's panel.
            if(o.getAsociado()!=null && o.getAsociado().length()>0){
                ((TextView) v.findViewById(R.id.edtTienda)).setText(Html.fromHtml("ASOCIADO:"+o.getAsociado()+"<br>SOLICITO:"+o.getSolicito()+"<br>AUTORIZO:"+o.getAutorizo()));
                v.findViewById(R.id.pnlTienda).setVisibility(View.VISIBLE);
            }
            else v.findViewById(R.id.pnlTienda).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.txtNombre)).setText(o.getNombre());
            // Status R, in any letter case, shows only btn62; any other status shows btn48, btn49
            // and btnReasignar. getEstatus must not return null here, or equalsIgnoreCase throws.
            if(o.getEstatus().equalsIgnoreCase("R")) {
                v.findViewById(R.id.btn62).setVisibility(View.VISIBLE);
                v.findViewById(R.id.btn48).setVisibility(View.GONE);
                v.findViewById(R.id.btn49).setVisibility(View.GONE);
                v.findViewById(R.id.btnReasignar).setVisibility(View.GONE);
            }else{
                v.findViewById(R.id.btn62).setVisibility(View.GONE);
                v.findViewById(R.id.btn48).setVisibility(View.VISIBLE);
                v.findViewById(R.id.btn49).setVisibility(View.VISIBLE);
                v.findViewById(R.id.btnReasignar).setVisibility(View.VISIBLE);
            }
            // New listeners are attached on every bind, replacing those left from the recycled
            // view's previous record.
            v.findViewById(R.id.btn62).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fila=view;
                    // The id comes from the idservicio text two parents above the button, so the
                    // button must sit two levels inside a LinearLayout holding that text view;
                    // parseInt throws if the text is not an integer.
                    int idservicio=Integer.parseInt(((TextView) ((LinearLayout)fila.getParent().getParent()).findViewById(R.id.idservicio)).getText().toString());
                    // The third argument selects the action in MessageBox; btn62 passes 2, btn48
                    // 0, btn49 1 and btnReasignar 3.
                    padre.MessageBox("Servicio concluido","¿Ya dejó a su cliente en su destino?",2,idservicio);
                }
            });
            v.findViewById(R.id.btn49).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fila=view;
                    int idservicio=Integer.parseInt(((TextView) ((LinearLayout)fila.getParent().getParent()).findViewById(R.id.idservicio)).getText().toString());
                    // Same lookup as btn62, with action code 1.
                    padre.MessageBox("Cancelar servicio","¿Está seguro que desea el cliente no desea servicio?",1,idservicio);
                }
            });
            v.findViewById(R.id.btn48).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fila=view;
                    int idservicio=Integer.parseInt(((TextView) ((LinearLayout)fila.getParent().getParent()).findViewById(R.id.idservicio)).getText().toString());
                    // Same lookup, with action code 0.
                    padre.MessageBox("Pasajero en taxi","¿Confirma que el pasaje ya está con usted?",0,idservicio);
                }
            });
            v.findViewById(R.id.btnReasignar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fila=view;
                    int idservicio=Integer.parseInt(((TextView) ((LinearLayout)fila.getParent().getParent()).findViewById(R.id.idservicio)).getText().toString());
                    // Same lookup, with action code 3.
                    padre.MessageBox("Reasignar servicio","¿Confirma que el servicio sea asignado a otro taxista?",3,idservicio);
                }
            });

        }
        return v;
    }

}
