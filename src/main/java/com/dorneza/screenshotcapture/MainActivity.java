package com.dorneza.screenshotcapture;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The start of the app: the service switch, the overlay icon's controls and the way to the
 * settings. While bound, it is registered with ScreenShotWidgetService, which shows its state on
 * the switch and stops through here.
 */
public class MainActivity extends Activity implements OnColorChangedListener,
        OverlayIconChoser.OverlayIconChoserListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "ScreenShot_MainActivity";
    /** Stored on the first start; an unset transparency would leave the icon invisible. */
    private static final int DEFAULT_TRANSPARENCY = 200;
    private static final int REQUEST_WRITE_STORAGE = 1;

    Switch serviceSwitch;
    SeekBar overlaySizeSeekBar, overlayTransparencySeekBar;
    TextView overlayHelpView;
    OverlayIconChoser overlayIconChoser;
    SharedPreference SP;
    boolean serviceRunning;
    private ScreenShotWidgetService widgetService;
    private Intent serviceIntent;
    private boolean serviceBound;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            widgetService = ((ScreenShotWidgetService.LocalBinder) service).getServiceInstance();
            widgetService.registerClient(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            widgetService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationHelper(this);
        }
        SP = new SharedPreference(this);
        if (!SP.getBoolean("isOverlayDefaultStored")) {
            SharedPreference.set(this, "overlayTransparency", DEFAULT_TRANSPARENCY);
            SP.set("isOverlayDefaultStored", true);
        }

        serviceSwitch = findViewById(R.id.service_switch);
        // A click, not a checked-change listener, so that updateServiceSwitch starts nothing.
        serviceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceSwitch.isChecked()) {
                    startWidgetService();
                } else {
                    stopWidgetService();
                }
            }
        });
        overlayHelpView = findViewById(R.id.overlay_help);
        overlaySizeSeekBar = findViewById(R.id.overlay_size_seekbar);
        overlaySizeSeekBar.setProgress(SP.getInt("overlaySizeSeekbarValue"));
        overlaySizeSeekBar.setOnSeekBarChangeListener(this);
        overlayTransparencySeekBar = findViewById(R.id.overlay_transparency_seekbar);
        overlayTransparencySeekBar.setProgress(SP.getInt("overlayTransparency"));
        overlayTransparencySeekBar.setOnSeekBarChangeListener(this);
        overlayIconChoser = new OverlayIconChoser(this, this,
                (ViewGroup) findViewById(R.id.overlay_icon_chooser));
        overlayIconChoser.updateTransparency();
        findViewById(R.id.overlay_color_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(v);
            }
        });
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        serviceIntent = new Intent(this, ScreenShotWidgetService.class);
        // Without BIND_AUTO_CREATE this connects only to a service that is already running, so
        // the switch shows on when the app is opened again.
        bindService(serviceIntent, mConnection, 0);
        serviceBound = true;
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * STOP comes from the service's foreground notification, update_file_link from the update
     * notification of MyFirebaseMessagingService.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("STOP", false)) {
            stopWidgetService();
        }
        String link = intent.getStringExtra("update_file_link");
        if (link != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    /**
     * Closing this screen leaves the service running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (widgetService != null) {
            widgetService.unregisterClient(this);
        }
        if (serviceBound) {
            unbindService(mConnection);
        }
    }

    private void startWidgetService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            serviceSwitch.setChecked(false);
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        }
        startService(serviceIntent);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Unbinding and stopping let the service's onDestroy run, which turns the switch off.
     */
    public void stopWidgetService() {
        Log.d(TAG, "stopping the screenshot service");
        if (serviceBound) {
            unbindService(mConnection);
            serviceBound = false;
        }
        widgetService = null;
        stopService(serviceIntent);
    }

    public void updateServiceSwitch(boolean on) {
        serviceSwitch.setChecked(on);
    }

    public void setServiceRunning(boolean running) {
        serviceRunning = running;
    }

    public void showOverlayHelpView() {
        overlayHelpView.setVisibility(View.VISIBLE);
    }

    private void updateScreenOverlayWidget(int updateType) {
        if (widgetService != null) {
            widgetService.updateScreenOverlayWidget(updateType);
        }
    }

    private void showColorPicker(final View tag) {
        final String[] colors = getResources().getStringArray(R.array.overlay_color_values);
        new AlertDialog.Builder(this)
                .setTitle(R.string.overlay_color)
                .setItems(R.array.overlay_color_names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onColorChanged(Color.parseColor(colors[which]), tag);
                    }
                })
                .show();
    }

    @Override
    public void onColorChanged(int color, Object tag) {
        SharedPreference.set(this, "overlayColor", color);
        overlayIconChoser.updateColor();
        updateScreenOverlayWidget(1);
    }

    @Override
    public void onOverlayIconChanged() {
        updateScreenOverlayWidget(4);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == overlaySizeSeekBar) {
            SharedPreference.set(this, "overlaySizeSeekbarValue", progress);
            updateScreenOverlayWidget(3);
        } else {
            SharedPreference.set(this, "overlayTransparency", progress);
            overlayIconChoser.updateTransparency();
            updateScreenOverlayWidget(2);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
