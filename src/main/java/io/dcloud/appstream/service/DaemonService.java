/*
 * Keeps a started service alive: START_STICKY asks the system to recreate it after it is killed,
 * and binding is refused by returning null.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 守护服务：由DaemonReceiver启动，被系统回收后自动重启（sticky），保持进程常驻
 */
public class DaemonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
