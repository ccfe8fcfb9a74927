package io.dcloud.multiprocess.activity;

import android.app.Activity;

/**
 * 运行在其他进程里的界面的基类；从这样的界面打开流应用要经过 OpenStreamAppTransferActivity。
 */
public class MultiProcessBaseActivity extends Activity {
}
