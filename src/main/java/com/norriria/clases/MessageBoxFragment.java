/*
 * Confirmation dialog with fixed Aceptar and Cancelar buttons that reports the choice to its host
 * activity. The host must implement NoticeDialogListener, because onAttach casts the activity to
 * it. Each callback receives this fragment, so one host can tell several dialogs apart.
 */
package com.norriria.clases;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialogo de confirmación; la actividad que lo muestra recibe la respuesta por NoticeDialogListener.
 */
public class MessageBoxFragment extends DialogFragment {

    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Empty by default; setTitulo and setMensaje must run before the dialog is shown, because
     * onCreateDialog reads both fields.
     */
    private String titulo = "";
    private String mensaje = "";
    /**
     * Set in onAttach; a host activity that does not implement NoticeDialogListener throws
     * ClassCastException at that cast.
     */
    NoticeDialogListener mListener;

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (NoticeDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog's title and message come from the fields at creation time, and the button
        // labels are fixed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(MessageBoxFragment.this);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(MessageBoxFragment.this);
                    }
                })
                .create();
    }
}
