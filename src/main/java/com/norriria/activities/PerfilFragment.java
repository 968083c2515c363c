/*
 * Fills the profile screen with driver and vehicle data read from the "taxi" shared preferences,
 * one text view per key, each showing an empty string when its key is absent. Nothing is written
 * back; the fields change only the next time the view is created.
 */
package com.norriria.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norriria.R;
import com.norriria.clases.TypefaceHelper;

public class PerfilFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pnl_perfil, container, false);
        // The fragment is not kept across configuration changes, so it is rebuilt and reads the
        // preferences again.
        setRetainInstance(false);

        TypefaceHelper.typeface(rootView);

        // MODE_MULTI_PROCESS makes this call check the preferences file again, so values saved
        // from another process are picked up; keys that are not found show as blank fields.
        SharedPreferences preferencias = getActivity().getSharedPreferences("taxi",Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        ((TextView)rootView.findViewById(R.id.edtNombre)).setText(preferencias.getString("nombre",""));
        ((TextView)rootView.findViewById(R.id.edtApePaterno)).setText(preferencias.getString("ape_paterno",""));
        ((TextView)rootView.findViewById(R.id.edtApeMaterno)).setText(preferencias.getString("ape_materno",""));
        ((TextView)rootView.findViewById(R.id.edtNumero)).setText(preferencias.getString("numero",""));
        ((TextView)rootView.findViewById(R.id.edtMarca)).setText(preferencias.getString("marca",""));
        ((TextView)rootView.findViewById(R.id.edtModelo)).setText(preferencias.getString("modelo",""));
        ((TextView)rootView.findViewById(R.id.edtColor)).setText(preferencias.getString("color",""));
        ((TextView)rootView.findViewById(R.id.edtPlacas)).setText(preferencias.getString("placas",""));
        ((TextView)rootView.findViewById(R.id.edtLicencia)).setText(preferencias.getString("licencia",""));
        ((TextView)rootView.findViewById(R.id.edtVigLicencia)).setText(preferencias.getString("vig_licencia",""));
        ((TextView)rootView.findViewById(R.id.edtPoliza)).setText(preferencias.getString("poliza",""));
        ((TextView)rootView.findViewById(R.id.edtVigPoliza)).setText(preferencias.getString("vig_poliza",""));

        return rootView;
    }
}
