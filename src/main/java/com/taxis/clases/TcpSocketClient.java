/*
 * The caller runs this Runnable on its own thread and stops it with cierraConexion. The reading
 * loop and the writer thread share the activo flag, the current socket and the aviso lock. Every
 * access to pkg_out happens under that lock, and notifyAll on aviso wakes whichever side is
 * waiting.
 */
package com.taxis.clases;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.util.Log;

import com.syrelio.database.DataBaseHelper;
import com.syrelio.database.Database;
import com.syrelio.database.TblPaquete;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Enlace con el servidor de despacho. Corre en su propio hilo: se conecta, se presenta con un
 * paquete "C" y entrega al listener, en el hilo principal, cada línea que llega. Lo que se envía
 * se guarda en pkg_out y un segundo hilo lo escribe, del más viejo al más nuevo, mientras hay
 * conexión; así nada se pierde mientras el enlace está caído.
 */
public class TcpSocketClient implements Runnable {
    /**
     * Milliseconds between reconnection attempts; cierraConexion cuts the wait short through
     * notifyAll.
     */
    private static final int PAUSA_RECONEXION = 2000;

    private String servidor;
    private int puerto;
    private String tipo;
    private int idusuario;
    /**
     * When false, run makes one connection attempt and ends after that connection drops.
     */
    private boolean reconectar;
    private ISocketPackage listener;
    private Handler principal;
    private TblPaquete salida;

    /**
     * Read by both threads without the lock; only cierraConexion sets it to false.
     */
    private volatile boolean activo = true;
    /**
     * Each writer thread compares its own socket with this field, so clearing or replacing it ends
     * that writer's loop.
     */
    private volatile Socket socket = null;
    /**
     * Guards all pkg_out access and serves as the monitor for both timed waits.
     */
    private final Object aviso = new Object();

    public TcpSocketClient(Context contexto, String servidor, int puerto, String tipo, int idusuario,
                           boolean reconectar, ISocketPackage listener) {
        this.servidor = servidor;
        this.puerto = puerto;
        this.tipo = tipo;
        this.idusuario = idusuario;
        this.reconectar = reconectar;
        this.listener = listener;
        // Handler on the main looper, so the listener always runs on the UI thread.
        this.principal = new Handler(contexto.getMainLooper());
        this.salida = new TblPaquete(contexto, DataBaseHelper.TBL_PACKAGE_OUT);
    }

    public void Log(String data) {
        Log.d("Taxi TCP Client", data);
    }

    @Override
    public void run() {
        while (activo) {
            try {
                // The constructor blocks until connected or throws. If cierraConexion ran
                // meanwhile, it found no socket to close, so activo is checked again and the break
                // leads to the final cierraSocket.
                socket = new Socket(servidor, puerto);
                if (!activo)
                    break;
                Log("Conectados con el servidor ...");
                // Autoflush sends each println at once; both directions use UTF-8.
                final PrintWriter alServidor = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
                BufferedReader delServidor = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                // The "C" greeting is written before the writer thread starts, so it is always the
                // first line on a new connection.
                alServidor.println(new PkgMessage(idusuario, tipo, 0, "S", "C", "").toJSON());
                // Final copy for the writer, which keeps going only while socket still equals this
                // connection.
                final Socket conexion = socket;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EscribePaquetes(conexion, alServidor);
                    }
                }).start();

                String linea;
                // readLine returns null when the server closes, and throws when the socket is
                // closed locally; both paths end at cierraSocket.
                while ((linea = delServidor.readLine()) != null) {
                    final String pkg = linea;
                    // Each line is posted separately, and the main looper keeps them in arrival
                    // order.
                    principal.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNewPackageReceiver(pkg);
                        }
                    });
                }
            } catch (Exception e) {
                Log("Sin conexión con el servidor: " + e.getMessage());
            }
            // Clearing socket also stops this connection's writer thread.
            cierraSocket();
            if (!reconectar)
                break;
            synchronized (aviso) {
                try {
                    // Waits up to PAUSA_RECONEXION unless closed; an interrupt ends the thread.
                    if (activo)
                        aviso.wait(PAUSA_RECONEXION);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        cierraSocket();
    }

    /**
     * Escribe lo que guarda pkg_out mientras dure esa conexión; borra cada paquete ya escrito.
     */
    private void EscribePaquetes(Socket conexion, PrintWriter alServidor) {
        // Ends once this connection is no longer current; the 1 s wait bounds how long a stale
        // writer can stay blocked.
        while (conexion == socket) {
            PkgMessage pkg;
            long id;
            synchronized (aviso) {
                if (!activo)
                    return;
                // Reading the package and the smallest ID under one lock means cierraConexion
                // cannot run between them.
                pkg = salida.getPaquete();
                if (pkg == null) {
                    try {
                        aviso.wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                id = DatabaseUtils.longForQuery(Database.database,
                        "select min(ID) from " + DataBaseHelper.TBL_PACKAGE_OUT, null);
            }
            // Written outside the lock, so a slow write does not block sendMessage.
            alServidor.println(pkg.toJSON());
            // checkError flushes and reports failure; the row is then not deleted, and a later
            // connection sends it again.
            if (alServidor.checkError())
                return;
            synchronized (aviso) {
                if (!activo)
                    return;
                // Deletion comes only after a successful write, so a package can be sent more than
                // once but is not dropped while the link is down.
                salida.deletePaquete(id);
            }
        }
    }

    /**
     * Stores the message instead of writing it; notifyAll wakes a writer that is waiting on an
     * empty table. After cierraConexion the message is discarded.
     */
    public void sendMessage(String msg) {
        synchronized (aviso) {
            // Cerrada la conexión ya no hay a quién mandarlo
            if (!activo)
                return;
            salida.GuardaNuevoPaquete(msg);
            aviso.notifyAll();
        }
    }

    public void PaqueteEntregado(int id) {
        // The acknowledgment with estado "R" for a received package id is queued like any other
        // message.
        sendMessage(new PkgMessage(idusuario, tipo, id, "S", "R", "").toJSON());
    }

    /**
     * Clears socket first so the writer loops see the change, then wakes waiters, then closes; the
     * close makes a blocked readLine in run fail.
     */
    private void cierraSocket() {
        Socket s = socket;
        socket = null;
        synchronized (aviso) {
            aviso.notifyAll();
        }
        try {
            if (s != null)
                s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A second call returns at once. Finalizing salida under the lock means the writer's next
     * locked check sees activo false before touching the table again.
     */
    public void cierraConexion() {
        synchronized (aviso) {
            if (!activo)
                return;
            activo = false;
            salida.Finalize();
        }
        cierraSocket();
    }
}
