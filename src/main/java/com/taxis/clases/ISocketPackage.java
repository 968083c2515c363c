package com.taxis.clases;

/**
 * Recibe cada paquete que llega del servidor, una linea JSON.
 */
public interface ISocketPackage {
    public void onNewPackageReceiver(String pkg);
}
