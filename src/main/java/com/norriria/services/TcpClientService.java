/*
 * Runs as a sticky Android service that keeps a TCP connection to a dispatch server, stores
 * incoming packets in a local SQLite database and reports the device position once a minute.
 * Packets from the server enter through onNewPackageReceiver, which saves or updates rows
 * according to the packet's estado code, acknowledges the packet id, and forwards it to an
 * activity registered through a Messenger. When no activity is registered, the HayCambios flag
 * records that something arrived, and some codes raise a notification or launch an activity
 * instead. Outgoing packets are queued in the paquetes table and sent by MandaPaquetes. The shared
 * field idservicio links position reports and cancellations to the service currently being
 * attended.
 */
package com.norriria.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norriria.R;
import com.norriria.activities.ServicioActivity;
import com.norriria.activities.TaxistaActivity;
import com.norriria.clases.Utilerias;
import com.norriria.database.Database;
import com.taxis.clases.ISocketPackage;
import com.taxis.clases.PkgMessage;
import com.taxis.clases.TcpSocketClient;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TcpClientService extends Service implements ISocketPackage, RastreoGPS.LocationCallback {
    /**
     * Set by MSG_REGISTER_CLIENT and cleared by MSG_UNREGISTER_CLIENT; null means no activity is
     * listening, which switches several packet branches to notifications and makes
     * NotificaActivity set HayCambios instead of sending.
     */
    Messenger mClient = null; // Para mandar información a la Activity
    final Messenger mMessenger = new Messenger(new IncomingHandler()); // Para leer información que llega de la Activity

    /**
     * The socket client runs as a Runnable on hiloCliente, started in onCreate; other methods call
     * sendMessage, PaqueteEntregado and cierraConexion on it.
     */
    private TcpSocketClient clienteTCP = null;
    private Thread hiloCliente = null;

    private Handler handlerGPS = new Handler();
    private Runnable runGPS;
    /**
     * 1000 * 60 = 60000 ms, so after the immediate fix taken in onCreate, one position report
     * follows each minute.
     */
    private int tiempo_gps = (1000 * 60); // Milisegundos

    private int idtaxista = 0;
    /**
     * Id of the service being attended, 0 meaning none; set by an "E" packet, cleared by
     * MSG_LIBERA_SERVICIO or by a matching cancellation while no activity is bound, and added to
     * position reports while above 0.
     */
    private long idservicio = 0;

    private NotificationManager mNM;
    private NotificationCompat.Builder builder = null;

    /**
     * Becomes true when a packet is stored or when NotificaActivity finds no client; it is reset
     * to false only after a successful send to mClient.
     */
    private boolean HayCambios = false;

    /**
     * Writable handle opened in onCreate and shared by both sqlUpdate overloads, which close and
     * reopen it after each statement; both are closed in onDestroy.
     */
    private Database db;
    private SQLiteDatabase w_db;

    /**
     * Message codes shared with the activity; MSG_PACKAGE also tags the messages this service
     * sends back through NotificaActivity.
     */
    static final public int MSG_REGISTER_CLIENT = 1;
    static final public int MSG_UNREGISTER_CLIENT = 2;
    static final public int MSG_PACKAGE = 3;
    static final public int MSG_INTERNO = 4;
    static final public int PKG_SERVICE = 5;
    static final public int MSG_GET_PACKAGE = 6; //Request al servicio para saber si por llego algo
    static final public int MSG_LIBERA_SERVICIO = 7; //Libera el servicio ...

    /**
     * Last reported fix, 0 until the first location callback; both values are copied into every
     * bundle sent to the activity.
     */
    private double latitud = 0;
    private double longitud = 0;

    /**
     * The runnable posts itself again after each run, so once started it fires every tiempo_gps ms
     * until onDestroy removes runGPS; the first run comes only after one full interval.
     */
    private void habilitaRastreoGPS() {
        runGPS = new Runnable() {
            public void run() {
                LlamaRastreoGPS();
                handlerGPS.postDelayed(this, tiempo_gps);
            }
        };

        Log("Se inicia la secuencia de rastreo del equipo ...");
        handlerGPS.postDelayed(runGPS, tiempo_gps);
    }

    private void LlamaRastreoGPS() {
        Log("Se llama al rastreo del equipo ...");
        // A new RastreoGPS is built on each call, with this service as both context and callback,
        // so results arrive in onNewLocationAvailable.
        RastreoGPS rastreo = new RastreoGPS(this, this);
        rastreo.Execute();
    }

    /**
     * Stores the fix and builds a "K" packet; for example lat 19.4 with idservicio 0 gives only
     * latitud and longitud, while idservicio 12 also adds idservicio 12 and express true. It is
     * sent straight over the socket rather than through the paquetes queue.
     */
    @Override
    public void onNewLocationAvailable(double lat, double longi) {
        JSONObject obj = new JSONObject();
        try {
            latitud = lat;
            longitud = longi;

            Log("latitud: " + lat);
            Log("longitud: " + longi);

            obj.put("latitud", lat);
            obj.put("longitud", longi);
            if (idservicio > 0) {
                obj.put("idservicio", idservicio);
                obj.put("express",true);
            } //Si se tiene este dato se manda

            PkgMessage msg = new PkgMessage(idtaxista, "T", 0, "S", "K", obj.toString());
            // Only shown to a bound activity: a report is no change, so it must not set HayCambios.
            if (mClient != null)
                NotificaActivity(msg.toJSON());
            clienteTCP.sendMessage(msg.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends each queued PAQUETE and then deletes its row by ID, so a row is removed only after
     * sendMessage returns; if a send throws, the loop stops and the remaining rows wait for the
     * next flush.
     */
    private void MandaPaquetes() {
        try {
            Database db = new Database(this);
            SQLiteDatabase db_w = db.getWritableDatabase();
            SQLiteDatabase db_r = db.getReadableDatabase();

            Cursor c = db_r.rawQuery("select ID, PAQUETE from paquetes", null);

            try {
                if (c.moveToFirst()) {
                    do {
                        clienteTCP.sendMessage(c.getString(c.getColumnIndex("PAQUETE")));
                        db_w.execSQL("delete from paquetes WHERE ID = " + c.getInt(c.getColumnIndex("ID")));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
                db_w.close();
                db_r.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers MSG_GET_PACKAGE: if something arrived while no activity was bound, a synthetic "INT"
     * packet with value "P" is passed on; a successful send clears HayCambios, and a missing
     * client sets it again.
     */
    private void HayCambiosMientrasNoEstaba() {
        Log("HayCambiosMientrasNoEstaba - HayCambios = " + HayCambios);
        if (HayCambios) {
            PkgMessage msg = new PkgMessage(idtaxista, "T", 0, "T", "INT", "P");
            NotificaActivity(msg.toJSON());
        }
    }

    public void Log(String data) {
        Log.d("Taxi TCP Client", data);
    }

    @Override
    public void onCreate() {
        Log("onCreate del Servicio ...");
        super.onCreate();

        db = new Database(this);
        w_db = db.getWritableDatabase();

        mNM = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // MODE_MULTI_PROCESS makes the preferences file be reread, so values written by another
        // process are seen; idtaxista defaults to 0 and the server address to a fixed default.
        SharedPreferences preferencias = getSharedPreferences("taxi", MODE_MULTI_PROCESS);

        idtaxista = preferencias.getInt("idtaxista", 0);
        // The socket client must exist before LlamaRastreoGPS and MandaPaquetes run below, since
        // both call clienteTCP.
        clienteTCP = new TcpSocketClient(getApplicationContext(), preferencias.getString("servidor", "203.0.113.10"), 55412, "T", idtaxista, true, this);
        hiloCliente = new Thread(clienteTCP);
        hiloCliente.start();

        habilitaRastreoGPS();

        LlamaRastreoGPS();

        // The "arrancando" flag is reset and committed before anything is sent, so a later
        // onCreate does not repeat this step unless the flag is set to 1 again; a "BB" request is
        // then queued and the queue flushed.
        if (preferencias.getInt("arrancando", 0) == 1) {
            SharedPreferences.Editor prefEditor = preferencias.edit();
            prefEditor.putInt("arrancando", 0);
            prefEditor.commit();

            PkgMessage pkg = new PkgMessage(idtaxista, "T", 0, "S", "BB", "");
            sqlUpdate("insert into paquetes (PAQUETE) values (?)", new Object[]{pkg.toJSON()});
            MandaPaquetes();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        w_db.close();
        db.close();

        // Stops the self-posting GPS runnable and closes the socket after the database handles are
        // closed.
        handlerGPS.removeCallbacks(runGPS);
        clienteTCP.cierraConexion();

        Log("OnDestroy del Servicio ...");
    }


    /**
     * The packet is stored before the activity is told, so the database already holds its data;
     * the acknowledgement uses the id parsed from the same text.
     */
    @Override
    public void onNewPackageReceiver(String pkg) { //Llega un paquete TCP/IP
        GuardaPaquete(pkg);
        NotificaPkgRecibido(pkg);
        NotificaActivity(pkg);
    }

    /**
     * The bundle carries the raw packet under "package" plus the last latitud and longitud. A
     * RemoteException leaves HayCambios unchanged, and a missing client sets it to true.
     */
    private void NotificaActivity(String pkg) {
        if (mClient != null) {
            Bundle b = new Bundle();
            b.putString("package", pkg);
            Log("NotificaActivity: " + pkg);
            Log("My latitud: " + latitud);
            Log("My longitud: " + longitud);
            b.putDouble("latitud", latitud);
            b.putDouble("longitud", longitud);

            Message msg = new Message();
            msg.what = MSG_PACKAGE;
            msg.setData(b);

            try {
                mClient.send(msg);
                HayCambios = false;
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        } else
            HayCambios = true;
    }

    private void NotificaPkgRecibido(String pkg) {
        // Acknowledges the packet to the server using the id that PkgMessage parses from the raw
        // text.
        clienteTCP.PaqueteEntregado(new PkgMessage(pkg).getId());
    }

    //Consultar si ya tiene un servicio ...
    private boolean ExisteServicioActivo() {
        // Counts services with status U, A or R and nonzero coordinates; any such row makes
        // GuardaPaquete ignore new "E" offers. Uses its own Database instance, closing the cursor
        // and reader.
        boolean resp = false;

        String query = "select count(*) as TOTAL from services where ESTATUS in ('U','A','R') AND LATITUD <> 0 AND LONGITUD <> 0";

        //Databasse
        Database db = new Database(this);
        SQLiteDatabase reader = db.getReadableDatabase();

        Cursor c = reader.rawQuery(query, null);
        if (c.moveToFirst()) {
            if (c.getInt(c.getColumnIndex("TOTAL")) > 0)
                resp = true;
        }
        c.close();
        reader.close();

        Log("ExisteServicioActivo: " + resp);
        return resp;
    }

    /**
     * Dispatches on getEstado: BB, AA, E, V, I, G and H. Only "H" is compared ignoring case. A
     * malformed value throws into the outer catch, which aborts that branch after HayCambios may
     * already be set.
     */
    private void GuardaPaquete(String info) {
        PkgMessage pkg = new PkgMessage(info);
        try {
            JSONObject json;
            String query;

            Log("Llego un nuevo package:" + pkg.getEstado());

            // Each element replaces any row with the same idservicio by deleting and then
            // inserting; a null latitud or longitud is stored as 0 and MOMENTO is the current time
            // in ms. The catch sits outside the loop, so one bad element skips every later one
            // while earlier rows stay.
            if (pkg.getEstado().contentEquals("BB")) { //Broadcast de la lista de servicios para ver si hay alguno para ti
                HayCambios = true;

                try {
                    JSONArray jsonArray = new JSONArray(pkg.getValor());
                    int cuantos = jsonArray.length();
                    JSONObject jsonX;
                    for (int i = 0; i < cuantos; i++) {
                        jsonX = jsonArray.getJSONObject(i);
                        sqlUpdate("delete from services where IDSERVICIO = " + jsonX.getInt("idservicio"));

                        query = "insert into services " +
                                "(IDSERVICIO,NUMERO,NOMBRE,CALLE,COLONIA,REFERENCIA,DESTINO,ASOCIADO,AUTORIZO,SOLICITO,ESTATUS,LATITUD,LONGITUD,IDCLIENTE,MOMENTO) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                        sqlUpdate(query, new Object[]{
                                jsonX.getInt("idservicio"),
                                jsonX.getString("numero"),
                                jsonX.getString("nombre"),
                                jsonX.getString("calle"), jsonX.getString("colonia"),
                                jsonX.getString("referencia"), jsonX.getString("destino"),
                                jsonX.getString("asociado"),
                                jsonX.getString("autorizo"),
                                jsonX.getString("solicito"),
                                jsonX.getString("estatus"),
                                (jsonX.isNull("latitud")) ? Double.valueOf(0) : jsonX.getDouble("latitud"),
                                (jsonX.isNull("longitud")) ? Double.valueOf(0) : jsonX.getDouble("longitud"),
                                jsonX.getInt("idcliente"),System.currentTimeMillis()});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (pkg.getEstado().contentEquals("AA")) {
                HayCambios = true;
            }
            else if (pkg.getEstado().contentEquals("E")) { //Broadcast tipo Servicios Uber puros ...
                // An offer is stored only when no active service exists; it sets idservicio, is
                // saved with status 'U', and when no activity is bound TaxistaActivity is started,
                // which needs FLAG_ACTIVITY_NEW_TASK because a service is not an activity context.
                if (ExisteServicioActivo() == false) {
                    //Almacenamos la info del servicio ...
                    HayCambios = true;

                    json = new JSONObject(pkg.getValor());

                    sqlUpdate("delete from services where IDSERVICIO = " + json.getInt("idservicio"));
                    idservicio = json.getInt("idservicio");

                    query = "insert into services " +
                            "(IDSERVICIO,LATITUD,LONGITUD,MOMENTO,ESTATUS,CALLE,COLONIA) VALUES " +
                            "(?,?,?,?,'U',?,?)";

                    Log("----------------------------------------");
                    Log("Llega nuevo servicio tipo UBER: " + query);
                    Log("----------------------------------------");

                    sqlUpdate(query, new Object[]{
                            json.getInt("idservicio"),
                            json.getDouble("latitud"), json.getDouble("longitud"),
                            System.currentTimeMillis(),json.getString("direccion"),
                            json.getString("colonia")});

                    if (mClient == null) {
                        Intent i = new Intent();
                        i.setClass(this, TaxistaActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            }
            else if (pkg.getEstado().contentEquals("V")) { //Broadcast tipo servicio con toda la info ...
                // Full service data replaces the row, with status forced to 'A'. The popup opens
                // TaxistaActivity when latitud is null and ServicioActivity otherwise.
                HayCambios = true;

                json = new JSONObject(pkg.getValor());

                Log("UPDATE_SERVICIO - Me llego la informacion del nuevo servicio: " + json.getInt("idservicio"));
                query = Utilerias.StringFormat("delete from %s where idservicio = %d", "services", json.getInt("idservicio"));
                sqlUpdate(query);

                query = "insert into services " +
                        "(IDSERVICIO,NUMERO,NOMBRE,CALLE,COLONIA,REFERENCIA,DESTINO,ASOCIADO,AUTORIZO,SOLICITO,ESTATUS,LATITUD,LONGITUD,IDCLIENTE,MOMENTO) VALUES " +
                        "(?,?,?,?,?,?,?,?,?,?,'A',?,?,?,?)";

                sqlUpdate(query, new Object[]{
                        json.getInt("idservicio"),
                        json.getString("numero"),
                        json.getString("nombre"),
                        json.getString("calle"), json.getString("colonia"),
                        json.getString("referencia"), json.getString("destino"),
                        json.getString("asociado"), json.getString("autorizo"), json.getString("solicito"),
                        (json.isNull("latitud")) ? Double.valueOf(0) : json.getDouble("latitud"),
                        (json.isNull("longitud")) ? Double.valueOf(0) : json.getDouble("longitud"),
                        json.getInt("idcliente"), System.currentTimeMillis()});

                if (mClient == null) {
                    PopupServicio("Llego la información del servicio", getString(R.string.txt_new_service), json.getString("calle") + " " + json.getString("colonia"),
                            (json.isNull("latitud")) ? true : false);
                }
            }
            else if (pkg.getEstado().contentEquals("I")) { //Broadcast tipo cambio de direccion ...
                // Updates the address fields in place; if no row has that idservicio, nothing is
                // created.
                HayCambios = true;

                json = new JSONObject(pkg.getValor());

                query = "update services set nombre = ?, calle = ?, colonia = ?, referencia = ?, destino = ? where idservicio = ?";

                sqlUpdate(query, new Object[]{
                        json.getString("nombre"),
                        json.getString("calle"),
                        json.getString("colonia"),
                        json.getString("referencia"),
                        json.getString("destino"),
                        json.getInt("idservicio")});

                if (mClient == null) {
                    PopupServicio("Se actualizó la dirección del servicio", getString(R.string.txt_new_service), json.getString("calle") + " " + json.getString("colonia"),
                            true);
                }
            }
            else if (pkg.getEstado().contentEquals("G")) { //Broadcast tipo servicio cancelado ...
                // Marks the service 'X'. With no activity bound: if idservicio is 12 and the
                // packet id is 12, idservicio is cleared and the popup opens TaxistaActivity; if
                // the packet id is 15, no popup is shown; if idservicio is 0, the popup opens
                // ServicioActivity.
                HayCambios = true;

                json = new JSONObject(pkg.getValor());

                query = Utilerias.StringFormat("update %s set estatus = 'X' where idservicio = %d", "services", json.getInt("idservicio"));
                sqlUpdate(query);

                if (mClient == null) {
                    if (idservicio > 0) {
                        if (idservicio == json.getInt("idservicio")) {
                            idservicio = 0;
                            PopupServicio("Se canceló el servicio", "Servicio Cancelado",
                                    "El servicio que estaba atendiendo fue cancelado", true);
                        }
                    } else
                        PopupServicio("Se canceló el servicio", "Servicio Cancelado",
                                "El servicio que estaba atendiendo fue cancelado", false);
                }
            }
            else if (pkg.getEstado().equalsIgnoreCase("H")) {
                // The value is parsed before HayCambios is set, so malformed JSON leaves the flag
                // unchanged and stores no chat row.
                json = new JSONObject(pkg.getValor());
                HayCambios = true;
                NuevoChat(pkg.getValor());

                if (mClient == null) {
                    PopupServicio("Tiene un mensaje del cliente", "Cliente comentó", json.getString("mensaje"),
                            false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a chat row marked unread ('N') from user 'C' with the current time in ms, using its
     * own Database instance; errors are printed and swallowed.
     */
    private void NuevoChat(String Valor)
    {
        try
        {
            JSONObject json_info = new JSONObject(Valor);
            Database db = new Database(this);
            SQLiteDatabase db_w = db.getWritableDatabase();
            Calendar c = Calendar.getInstance();

            db_w.execSQL("insert into chat (idservicio,message,momento,leido,usuario) values (?,?,?,'N','C')",
                    new Object[]{json_info.getLong("idservicio"), json_info.getString("mensaje"), c.getTimeInMillis()});
            db_w.close();
            db.close();
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * If execSQL throws, the close and reopen are skipped and the error is swallowed, so callers
     * go on; for example an insert still runs after a failed delete.
     */
    private void sqlUpdate(String query) {
        try {
            w_db.execSQL(query);
            w_db.close();
            w_db = db.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above but with bound arguments, which keeps quotes in packet text from
     * breaking the statement.
     */
    private void sqlUpdate(String query, Object[] args) {
        try {
            w_db.execSQL(query, args);
            w_db.close();
            w_db = db.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * esPrincipal picks TaxistaActivity when true and ServicioActivity when false. Notification id
     * 0 and request code 0 are fixed, so each popup replaces the previous one, and
     * FLAG_UPDATE_CURRENT updates the one pending intent.
     */
    private void PopupServicio(String ticker, String title, String content, boolean esPrincipal) {
        Intent intent = new Intent(getApplicationContext(), (esPrincipal == true) ? TaxistaActivity.class : ServicioActivity.class);
        intent.addCategory("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // The two flags are distinct bits, so adding them gives the same value as OR-ing them.
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT + Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new android.support.v7.app.NotificationCompat.Builder(this)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_local_taxi)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        mNM.notify(0, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not read.
        return Service.START_STICKY; //Para que se siga ejeuctando el Servicio sin problema ....
    }


    @Override
    public IBinder onBind(Intent arg0) {
        // Binding returns the Messenger's binder, so clients talk to the service only through
        // messages handled by IncomingHandler.
        return mMessenger.getBinder();
    }

    public class MyBinder extends Binder {
        public TcpClientService getService() {
            return TcpClientService.this;
        }
    }

    //--------------------------------------------------------------------------------------------
    //Manejo de Mensajes directos de la Activity -- BINDER
    //--------------------------------------------------------------------------------------------
    // Handler que sirve para leer el mensaje que llega de la Activity al Servicio
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Registration stores replyTo as the client for outgoing packets. Unregistering,
            // MSG_PACKAGE and MSG_LIBERA_SERVICIO each flush the paquetes queue.
            switch (msg.what) {
                case TcpClientService.MSG_REGISTER_CLIENT:
                    Log("Llega al Servicio un nuevo MSG: MSG_REGISTER_CLIENT");
                    mClient = msg.replyTo;

                    break;
                case TcpClientService.MSG_UNREGISTER_CLIENT:
                    Log("Llega al Servicio un nuevo MSG: MSG_UNREGISTER_CLIENT");
                    mClient = null;
                    MandaPaquetes();
                    break;
                case TcpClientService.MSG_PACKAGE:
                    Log("Llega al Servicio un nuevo MSG: MSG_PACKAGE");
                    MandaPaquetes();

                    break;
                case TcpClientService.MSG_GET_PACKAGE:
                    HayCambiosMientrasNoEstaba();
                    break;
                case TcpClientService.MSG_LIBERA_SERVICIO:
                    MandaPaquetes();
                    // Cleared only after the flush, so later position reports leave out idservicio
                    // and express.
                    idservicio = 0;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
