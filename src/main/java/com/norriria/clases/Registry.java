/*
 * Gives access to a SharedPreferences file named after the app_name string resource. Call
 * OpenToRead or OpenToWrite before getReader, and OpenToWrite before getEditor; until then both
 * getters return null.
 */
package com.norriria.clases;

import android.content.Context;
import android.content.SharedPreferences;

import com.norriria.R;

public class Registry {
    private Context contexto;
    private SharedPreferences preferencias;
    private SharedPreferences.Editor prefEditor;

    public Registry(Context _contexto){
        this.contexto=_contexto;
    }

    public void OpenToRead(){
        this.preferencias = this.contexto.getSharedPreferences(this.contexto.getString(R.string.app_name),Context.MODE_MULTI_PROCESS);
    }

    public void OpenToWrite(){
        this.preferencias = this.contexto.getSharedPreferences(this.contexto.getString(R.string.app_name),Context.MODE_MULTI_PROCESS);
        // Each call replaces the stored editor with a new one, so getEditor returns only the
        // newest editor.
        this.prefEditor = preferencias.edit();
    }

    public SharedPreferences.Editor getEditor(){
        return this.prefEditor;
    }

    public SharedPreferences getReader(){
        return this.preferencias;
    }

}
