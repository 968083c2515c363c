/*
 * Shows a splash image, asks for any missing runtime permissions, then animates the image and
 * hands over to LoginActivity. loadPermisos decides between asking and starting directly, and
 * onRequestPermissionsResult starts only when every requested permission was granted, finishing
 * the activity otherwise. Inicia waits three seconds before the animation, whose end launches the
 * login screen and finishes this activity.
 */
package com.norriria.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norriria.R;

import java.util.ArrayList;

public class SplashScreen extends Activity implements AnimationListener {

    /**
     * Request code shared by the whole batch asked in loadPermisos.
     */
    private static final int PERMISSIONS_REQUEST = 0;
    private String[] permisos = new String[]{Manifest.permission.READ_PHONE_STATE};

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splash);

        loadPermisos();
    }

    private void Inicia(){
        // The 3000 ms delay keeps the still splash on screen before the animation; the Handler is
        // made on the main thread, so run executes there and may touch views.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ImageView introanim = (ImageView) findViewById(R.id.imageView1);
                Animation introAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation);
                // This activity is the listener, so onAnimationEnd drives the move to the next
                // screen.
                introAnimation.setAnimationListener(SplashScreen.this);
                introanim.startAnimation(introAnimation);
            }
        }, 3000);
    }

    public void loadPermisos() { // se piden en tiempo de ejecución
        // Below Android 6.0 permissions are granted at install, so the splash starts at once.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            // Holds only permissions not yet granted; example: with storage and fine location
            // granted but coarse location and phone state missing, the request carries two
            // entries.
            ArrayList<String> mylist = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                mylist.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                mylist.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                mylist.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                mylist.add(Manifest.permission.READ_PHONE_STATE);
            }

            String[] mStringArray = new String[mylist.size()];
            mStringArray = mylist.toArray(mStringArray);

            // A single request for the whole batch; the answer arrives in
            // onRequestPermissionsResult under PERMISSIONS_REQUEST.
            if (mylist.size()>0 ) {
                ActivityCompat.requestPermissions(this,
                        mStringArray,
                        PERMISSIONS_REQUEST);
            }else{
                Inicia();
            }
        }else{
            Inicia();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.

        if (requestCode == PERMISSIONS_REQUEST ) {
            // An empty result means the request was interrupted; then neither branch runs and the
            // splash stays without advancing.
            if (grantResults.length > 0) {

                boolean continuar = true;
                // Stops at the first denial, and one refused permission is enough to finish the
                // activity.
                for(int i=0; i<grantResults.length && continuar; i++)
                    if( grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        continuar = false;

                if (continuar) {
                    Inicia();
                }else{
                    finish();
                }
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Finishing after starting LoginActivity removes the splash from the back stack, so
        // pressing back does not return to it.
        findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
        Intent i = new Intent();
        i.setClass(SplashScreen.this, LoginActivity.class);
        startActivity(i);
        SplashScreen.this.finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
