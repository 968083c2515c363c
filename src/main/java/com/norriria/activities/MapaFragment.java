/*
 * Keeps the latest taxi coordinates in two fields and draws them as a single marker on a map that
 * loads asynchronously. A position delivered to onActivityResult goes through NuevaPosicion into
 * ColocaImagenTaxista, which stores it and moves the marker once the map exists. The centre button
 * reuses the stored values to create or move the marker, show it and move the camera. Because the
 * map may be ready only after a position arrives, the stored coordinates let the button place the
 * marker later.
 */
package com.norriria.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norriria.R;

/**
 * Shows the map and a taxi marker. Positions arrive through onActivityResult with request code
 * TaxistaActivity.NEW_GPS, and the camera moves only when the centre button is pressed.
 */
public class MapaFragment extends Fragment {

    /**
     * Created by whichever of the button or ColocaImagenTaxista first runs with a ready map, and
     * after that only moved.
     */
    private Marker taxi_posicion = null;
    /**
     * Zero means no position yet: both checks skip any point whose latitude or longitude is
     * exactly 0.0.
     */
    private double my_lat = 0.0;
    private double my_lon = 0.0;
    /**
     * Stays null until onMapReady runs, so every use checks it first.
     */
    private GoogleMap map = null;

    public static final MapaFragment newInstance(){
        return new MapaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.pnl_mapa,container,false);

        // The map is a child fragment declared in pnl_mapa; if it is not found, no map is ever set
        // and the button does nothing.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.my_mapa);
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap nMap) {
                    map = nMap;

                    // The blue location dot is turned on only when fine or coarse location is
                    // already granted; without either the map still works but shows no own
                    // position.
                    if (map != null &&
                            (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        //para desactivar el boton de mi posicion y controlar el propio boton
                        map.getUiSettings().setMyLocationButtonEnabled(false);

                        //para activar el punto azul en mi posicion en el mapa
                        map.setMyLocationEnabled(true);
                    }
                }
            });
        }

        v.findViewById(R.id.btnCentrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: once a position of 19.4, -99.1 has arrived, a press builds the marker
                // if needed, makes it visible, centres on that point and animates the zoom to
                // level 16.
                if (my_lat != 0.0 && my_lon != 0.0 && map != null) {
                    LatLng posi = new LatLng(my_lat, my_lon);
                    if (taxi_posicion == null) {
                        taxi_posicion = map.addMarker(new MarkerOptions().position(posi).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi)));
                    } else {
                        taxi_posicion.setPosition(posi);
                    }
                    if (!taxi_posicion.isVisible()){
                        taxi_posicion.setVisible(true);
                    }

                    // The jump to the centre is immediate and only the zoom is animated, so the
                    // zoom starts from the new centre.
                    CameraUpdate center = CameraUpdateFactory.newLatLng(posi);
                    map.moveCamera(center);

                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
                    map.animateCamera(zoom);
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        switch(requestCode){
            // NEW_GPS carries the new taxi position in the result extras.
            case TaxistaActivity.NEW_GPS:                       //new position
                NuevaPosicion(data);
                break;
        }
    }

    private void NuevaPosicion(Intent data){
        Log.d("Taxis","Llega una nueva posicion ...");
        // Bundle.getDouble returns 0.0 for a missing key, so a result without latitud or longitud
        // leaves the marker untouched.
        Bundle bundle = data.getExtras();
        ColocaImagenTaxista(bundle.getDouble("latitud"),bundle.getDouble("longitud"));
    }

    private void ColocaImagenTaxista(double latitud, double longitud){
        // Stored before the map check so the centre button can still use the point when the map
        // was not ready yet.
        my_lat = latitud;
        my_lon = longitud;

        // Unlike the button, this path neither changes visibility nor moves the camera.
        if (my_lat != 0.0 && my_lon != 0.0 && map != null) {
            LatLng posi = new LatLng(latitud, longitud);
            if (taxi_posicion == null) {
                taxi_posicion = map.addMarker(new MarkerOptions().position(posi).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi)));
            } else {
                taxi_posicion.setPosition(posi);
            }
        }
    }
}
