/*
 * Obtains one position fix from the GPS and network providers and reports its latitude and
 * longitude through a LocationCallback. Execute registers listeners on both providers, then polls
 * once a second on a Handler; the first update from either listener removes all updates and pushes
 * the counter past the limit, so the next poll takes the stored fix, preferring GPS over network.
 * If no fix arrives within TIMEOUT_SEC plus plus_seconds polls, updates are removed and nothing is
 * reported. A fix with zero latitude or zero longitude is dropped.
 */
package com.norriria.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class RastreoGPS {
    //variables para definir la determinación de que tan buena es una posición
    static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * The limit counts polls; each poll is posted about 1000 ms after the previous one.
     */
    private int TIMEOUT_SEC = 30;    //Time out of 30 second.
    /**
     * A done flag marks a provider as finished; getCurrentLocation looks for a fix only once both
     * are true.
     */
    private boolean flagGetGPSDone = false;
    private boolean flagNetworkDone = false;
    /**
     * The enable flags start true and are overwritten in initGPS only for providers that exist.
     */
    private boolean flagGPSEnable = true;
    private boolean flagNetworkEnable = true;
    private boolean GPSExists = true;
    private boolean NetworkExists = true;

    private Location locationGPS = null;
    private Location locationNetwork = null;
    private Location bestLocation = null;

    private int counts = 0;
    private int plus_seconds = 0;          //Plus second if necessary.

    private Context _Contexto;
    private Handler handler;
    private LocationCallback callback;
    private LocationManager locationManager;

    public interface LocationCallback {
        void onNewLocationAvailable(double latitude, double longitude);
    }

    public RastreoGPS(Context contexto,LocationCallback v_callback) {
        this._Contexto = contexto;
        this.callback = v_callback;
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one; pollLocation runs on that thread.
        this.handler = new Handler();
        Log("Se inicia el objecto RastreoGPS ...");
    }

    private void Log(String mensaje) {
        Log.d("Taxi TCP Client", mensaje);
    }

    public void Execute() {
        initGPS();
        // The first poll runs one second after the listeners are registered.
        handler.postDelayed(pollLocation, 1000);
    }

    private Runnable pollLocation = new Runnable() {
        @Override
        public void run() {
            counts++;
            Log("Segundo " + counts + " de intento de obtener posicion GPS ...");
            // With TIMEOUT_SEC 30 and plus_seconds 0, polls 1 to 30 reschedule while no fix is
            // found; on poll 31 both done flags are forced true, one last lookup runs, and if it
            // is still null updates are removed.
            if (counts > TIMEOUT_SEC + plus_seconds) {
                flagGetGPSDone = true;
                flagNetworkDone = true;
            }
            bestLocation = getCurrentLocation();
            if (bestLocation == null) {
                if (counts <= (TIMEOUT_SEC + plus_seconds)) {
                    handler.postDelayed(this, 1000);
                } else {
                    stopAllUpdate();
                }
            } else {
                // No further poll is posted once a fix is found, so each Execute reports at most
                // one position.
                nextStep(bestLocation);
            }
        }
    };

    /**
     * Cuando se obtiene los resultados satisfactorios se ejecuta este método
     *
     * @param newPosition :Objeto que representa la nueva posición
     */
    private void nextStep(Location newPosition) {
        Log("Se obtuvo nueva posicion ...");
        if (newPosition.getLatitude() != 0 && newPosition.getLongitude() != 0) {
            GuardaPunto(newPosition);
        }
    }

    private void GuardaPunto(Location posicion) {
        GuardaPosicion(posicion);
    }

    public void GuardaPosicion(Location posicion) {
        // Public, so a caller can also push a Location straight to the callback without polling.
        callback.onNewLocationAvailable(posicion.getLatitude(), posicion.getLongitude());
    }

    private void initGPS() {
        locationManager = (LocationManager) _Contexto.getSystemService(Context.LOCATION_SERVICE);

        //check what location providers are supported
        GPSExists = (locationManager.getAllProviders().indexOf(LocationManager.GPS_PROVIDER) >= 0);
        NetworkExists = (locationManager.getAllProviders().indexOf(LocationManager.NETWORK_PROVIDER) >= 0);
        // Listeners are registered before enablement is checked; the 0 ms and 0 m arguments accept
        // every update.
        startAllUpdate();
        if (GPSExists) {
            flagGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        if (NetworkExists) {
            flagNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        // A disabled provider is marked done at once, so the poll does not wait for it.
        if (!flagGPSEnable) {
            flagGetGPSDone = true;
        } else {
            flagGetGPSDone = false;
        }
        if (!flagNetworkEnable) {
            flagNetworkDone = true;
        } else {
            flagNetworkDone = false;
        }
        // Resetting counts and plus_seconds gives a repeated Execute a fresh timeout.
        bestLocation = null;
        counts = 0;
        plus_seconds = 0;
        // If either provider is disabled, a toast is shown and the location settings screen opens;
        // FLAG_ACTIVITY_NEW_TASK is needed because _Contexto may not be an Activity.
        if(flagGetGPSDone || flagNetworkDone) {
            Toast t = Toast.makeText(_Contexto,"Debe encender todas las opciones de búsqueda de GPS", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _Contexto.startActivity(settingsIntent);
        }
    }

    public void startAllUpdate() {
        if (GPSExists) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListenerGPS);
        }
        if (NetworkExists) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListenerNetwork);
        }
    }

    public void stopAllUpdate() {
        if (GPSExists) {
            locationManager.removeUpdates(mLocationListenerGPS);
        }
        if (NetworkExists) {
            locationManager.removeUpdates(mLocationListenerNetwork);
        }
    }

    /**
     * Each listener stores its fix and ends the search on its first update.
     */
    public final LocationListener mLocationListenerGPS = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationGPS = location;
            OnGPSChange();
        }

        public void onProviderDisabled(String str) {
        }

        public void onProviderEnabled(String str) {
        }

        public void onStatusChanged(String str, int status, Bundle b) {
        }
    };

    public final LocationListener mLocationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationNetwork = location;
            OnNetworkChange();
        }

        public void onProviderDisabled(String str) {
        }

        public void onProviderEnabled(String str) {
        }

        public void onStatusChanged(String str, int status, Bundle b) {
        }
    };

    void makeUseOfNewLocation(Location location) {
        Log("Se entra a la funcion makeUseOfNewLocation ...");
        // bestLocation is replaced only when isBetterLocation accepts the new fix.
        if (isBetterLocation(location, bestLocation)) {
            Log("Se encuentra una nueva posicion - " + location.getProvider());
            bestLocation = location;
        }
    }

    /**
     * Determina si una posición nueva es mejor que la anterior
     *
     * @param location          La posición actual
     * @param currentBestLocation La última posición guardada
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        Log("Se entra a la funcion isBetterLocation ...");
        if (currentBestLocation == null) {
            // La nueva posicion es mejor, sin comparar porque es la primera
            return true;
        }
        if (location == null) {
            // La otra posicion es mejor porque no hay nueva
            return false;
        }
        // Verifica si la nueva position es más reciente
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // For example, a fix 150000 ms after the current best is significantly newer and accepted
        // whatever its accuracy; one 150000 ms before it is rejected.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        // The new position is definitely worth a look if significantly newer
        if (isSignificantlyNewer) {
            return true;
            // If it's significantly older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }
        //Observa la precision para deterinar si es más o menos precisa
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Observa si el proveedor es el mismo para determinar si el de mejor precisión
        boolean isFromSameProvider = isSameProvider(location.getProvider(),currentBestLocation.getProvider());
        //Determina si la posición es mejor que la anterior
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; one null and one not do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Setting counts above the limit makes the next poll treat the timeout as reached, but
     * getCurrentLocation then finds the stored fix and reports it.
     */
    private void OnGPSChange() {
        this.flagGetGPSDone = true;
        this.flagNetworkDone = true;
        this.stopAllUpdate();
        this.counts = TIMEOUT_SEC + plus_seconds + 1;
    }

    private void OnNetworkChange() {
        this.flagGetGPSDone = true;
        this.flagNetworkDone = true;
        this.stopAllUpdate();
        this.counts = TIMEOUT_SEC + plus_seconds + 1;
    }

    private Location getCurrentLocation() {
        Location retLocation = null;
        Log("GPS [" + (flagGetGPSDone ? "SI" : "NO") + "] - Network [" + (flagNetworkDone ? "SI" : "NO") + "]");
        // Both flags must be true; since the listeners set both together, a fix is returned only
        // after a listener update or the timeout.
        if (flagGetGPSDone && flagNetworkDone) {
            if (locationGPS != null || locationNetwork != null) {
                if (locationGPS != null) {
                    Log("La posicion que se toma viene de locationGPS");
                    retLocation = locationGPS;
                } else {
                    Log("La posicion que se toma viene de locationNetwork");
                    retLocation = locationNetwork;
                }
            }
            // Updates are removed whenever both flags are true, even when no fix was stored.
            stopAllUpdate();
        }
        return retLocation;
    }
}
