/*
 * Stand-in for the dispatch server, which can't be had here: a small TCP server on 127.0.0.1,
 * one JSON package (com.taxis.clases.PkgMessage) a line. Drivers come from a small file
 * (stubs/taxistas.json); services are given to it by the start program or a test.
 */
package com.taxis.servidor;

import com.taxis.clases.PkgMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorDespacho {
    public static final int PUERTO = 55412;

    private final JSONArray taxistas;
    private final ServerSocket servidor = new ServerSocket();
    private final Map<Integer, PrintWriter> conexiones = new HashMap<>();
    private final Map<Integer, Map<Integer, JSONObject>> servicios = new HashMap<>();
    private final List<PkgMessage> recibidos = new ArrayList<>();
    private int ultimoId = 0;
    private final Thread escucha;

    public ServidorDespacho(String archivoTaxistas) throws Exception {
        taxistas = new JSONArray(new String(Files.readAllBytes(Paths.get(archivoTaxistas)), "UTF-8"));
        servidor.setReuseAddress(true);
        servidor.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PUERTO));
        escucha = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = servidor.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                atiende(s);
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    // el servidor se cerró
                }
            }
        });
        escucha.start();
    }

    private void atiende(Socket s) {
        int idtaxista = -1;
        try {
            BufferedReader entrada = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            PrintWriter salida = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
            String linea;
            while ((linea = entrada.readLine()) != null) {
                System.out.println("Despacho recibe: " + linea);
                PkgMessage pkg = new PkgMessage(linea);
                String estado = pkg.getEstado();
                if (estado.equals("A")) {
                    salida.println(new PkgMessage(0, "S", 0, "T", "A",
                            valida(new JSONObject(pkg.getValor()).getString("imei"))).toJSON());
                } else if (estado.equals("C")) {
                    idtaxista = pkg.getIdusuario();
                    synchronized (this) {
                        conexiones.put(idtaxista, salida);
                    }
                } else if (estado.equals("I")) {
                    actualiza(new JSONObject(pkg.getValor()));
                } else if (estado.equals("BB")) {
                    envia(pkg.getIdusuario(), "BB", new JSONArray(serviciosDe(pkg.getIdusuario()).values()).toString());
                }
                synchronized (this) {
                    recibidos.add(pkg);
                    notifyAll();
                }
            }
        } catch (Exception e) {
            System.out.println("Despacho: conexión terminada (" + e.getMessage() + ")");
        }
        synchronized (this) {
            conexiones.remove(idtaxista);
        }
    }

    /** Respuesta al paquete "A": los datos del taxista, o el estado que le impide entrar. */
    private String valida(String imei) throws JSONException {
        for (int i = 0; i < taxistas.length(); i++) {
            JSONObject taxista = taxistas.getJSONObject(i);
            if (taxista.getString("imei").equals(imei)) {
                if (taxista.getInt("estado") == 2)
                    return new JSONObject(taxista.toString()).put("success", "P").toString();
                return new JSONObject().put("success", "N").put("estado", taxista.getInt("estado")).toString();
            }
        }
        return new JSONObject().put("success", "N").put("estado", -1).toString();
    }

    /** Paquete "I": "A" lo deja asignado, "T" lo pasa a R (pasajero a bordo), los demás lo quitan. */
    private synchronized void actualiza(JSONObject cambio) throws JSONException {
        Map<Integer, JSONObject> suyos = serviciosDe(cambio.getInt("idtaxista"));
        JSONObject servicio = suyos.get(cambio.getInt("idservicio"));
        String estado = cambio.getString("estado");
        if (servicio == null)
            return;
        if (estado.equals("A") || estado.equals("T"))
            servicio.put("estatus", estado.equals("A") ? "A" : "R");
        else if (estado.equals("G") || estado.equals("U") || estado.equals("X"))
            suyos.remove(cambio.getInt("idservicio"));
    }

    private synchronized Map<Integer, JSONObject> serviciosDe(int idtaxista) {
        Map<Integer, JSONObject> suyos = servicios.get(idtaxista);
        if (suyos == null) {
            suyos = new LinkedHashMap<>();
            servicios.put(idtaxista, suyos);
        }
        return suyos;
    }

    /** Da al taxista un servicio, con las llaves que la app guarda de la lista "BB". */
    public synchronized void agregaServicio(int idtaxista, JSONObject servicio) throws JSONException {
        serviciosDe(idtaxista).put(servicio.getInt("idservicio"), servicio);
    }

    /** Manda al taxista un paquete, con un id nuevo, por su conexión abierta. */
    public synchronized boolean envia(int idtaxista, String estado, String valor) {
        PrintWriter salida = conexiones.get(idtaxista);
        if (salida == null)
            return false;
        salida.println(new PkgMessage(0, "S", ++ultimoId, "T", estado, valor).toJSON());
        return true;
    }

    /** Espera hasta milis el n-ésimo paquete (desde 1) recibido con ese estado; null si no llega. */
    public synchronized PkgMessage espera(String estado, int n, long milis) throws InterruptedException {
        long limite = System.currentTimeMillis() + milis;
        while (true) {
            int vistos = 0;
            for (PkgMessage pkg : recibidos)
                if (pkg.getEstado().equals(estado) && ++vistos == n)
                    return pkg;
            long resta = limite - System.currentTimeMillis();
            if (resta <= 0)
                return null;
            wait(resta);
        }
    }

    public void cierra() throws Exception {
        servidor.close();
        // el puerto sigue escuchando mientras el hilo no sale de accept()
        escucha.join();
        synchronized (this) {
            for (PrintWriter salida : conexiones.values())
                salida.close();
        }
    }
}
