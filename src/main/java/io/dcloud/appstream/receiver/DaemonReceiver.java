/*
 * Starts the daemon service whenever this receiver gets any broadcast, whatever its action, but
 * only when the running check reports that the service is not already running, so a running
 * instance is left untouched.
 */
package io.dcloud.appstream.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.dcloud.appstream.service.DaemonService;
import io.dcloud.common.util.ServiceUtil;

public class DaemonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //服务是否正在运行
        if (!ServiceUtil.isServiceRunning(context, DaemonService.class)) {
            //启动守护服务
            Intent daemonService = new Intent(context, DaemonService.class);
            context.startService(daemonService);
        }
    }

}
