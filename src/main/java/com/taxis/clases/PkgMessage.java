/*
 * Builds a package from its six values, or parses it from one received line. toJSON writes all six
 * keys back out, which is how packages are stored and sent.
 */
package com.taxis.clases;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paquete del protocolo con el servidor: una línea JSON con idusuario, tipo, id, destino, estado
 * y valor.
 */
public class PkgMessage {
    /**
     * These defaults survive whenever parsing fails or a key is missing: 0 for the numbers and an
     * empty string for the text.
     */
    private int idusuario = 0;
    private String tipo = "";
    private int id = 0;
    private String destino = "";
    private String estado = "";
    private String valor = "";

    public PkgMessage(int idusuario, String tipo, int id, String destino, String estado, String valor) {
        this.idusuario = idusuario;
        this.tipo = tipo;
        this.id = id;
        this.destino = destino;
        this.estado = estado;
        this.valor = valor;
    }

    /**
     * Lee un paquete; una línea que no es paquete deja estado y valor vacíos.
     */
    public PkgMessage(String pkg) {
        try {
            JSONObject json = new JSONObject(pkg);
            idusuario = json.optInt("idusuario");
            tipo = json.optString("tipo");
            id = json.optInt("id");
            destino = json.optString("destino");
            estado = json.optString("estado");
            valor = json.optString("valor");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes all six keys each time; the numbers come out as JSON numbers and the rest as strings,
     * so valor carrying JSON arrives escaped.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("idusuario", idusuario);
            json.put("tipo", tipo);
            json.put("id", id);
            json.put("destino", destino);
            json.put("estado", estado);
            json.put("valor", valor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Only four getters exist; tipo and destino can be read back only through toJSON.
     */
    public int getIdusuario() {
        return idusuario;
    }

    public int getId() {
        return id;
    }

    public String getEstado() {
        return estado;
    }

    public String getValor() {
        return valor;
    }
}
