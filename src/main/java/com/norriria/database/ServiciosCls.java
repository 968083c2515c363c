/*
 * Value holder for one services row. The constructor sets all eleven fields and only getters
 * follow, so an instance never changes after it is built.
 */
package com.norriria.database;

/**
 * Un servicio de la lista manual, con los valores que ServiciosManualFragment lee de services.
 */
public class ServiciosCls {
    /**
     * Only numeric field; the others are text exactly as read.
     */
    private int idservicio;
    private String numero;
    private String nombre;
    private String calle;
    private String colonia;
    private String referencia;
    private String destino;
    private String asociado;
    private String autorizo;
    private String solicito;
    /**
     * Holds the ESTATUS text from services, the column where ServicioActivity writes 'A' or 'X'
     * when the driver answers.
     */
    private String estatus;

    /**
     * Arguments are positional and ten of them are Strings, so swapping two still compiles; the
     * order matches the field order above.
     */
    public ServiciosCls(int idservicio, String numero, String nombre, String calle, String colonia,
                        String referencia, String destino, String asociado, String autorizo,
                        String solicito, String estatus) {
        // Stores references as given; a null argument stays null and is returned by its getter.
        this.idservicio = idservicio;
        this.numero = numero;
        this.nombre = nombre;
        this.calle = calle;
        this.colonia = colonia;
        this.referencia = referencia;
        this.destino = destino;
        this.asociado = asociado;
        this.autorizo = autorizo;
        this.solicito = solicito;
        this.estatus = estatus;
    }

    public int getIdservicio() {
        return idservicio;
    }

    public String getNumero() {
        return numero;
    }

    public String getNombre() {
        return nombre;
    }

    public String getCalle() {
        return calle;
    }

    public String getColonia() {
        return colonia;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getDestino() {
        return destino;
    }

    public String getAsociado() {
        return asociado;
    }

    public String getAutorizo() {
        return autorizo;
    }

    public String getSolicito() {
        return solicito;
    }

    public String getEstatus() {
        return estatus;
    }
}
