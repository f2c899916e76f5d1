package com.dorneza.screenshotcapture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Does what the phone's system does and nothing more: runs the service's lifecycle, hands out
 * the bindings, answers the capture consent with a projection, and draws the frame.
 */
class Phone {
    /** The phone's shared storage: STORAGE_PATH is fixed once a process, so it stays one place. */
    static final File STORAGE = new File("target/phone-storage").getAbsoluteFile();
    final Application app = RuntimeEnvironment.getApplication();
    final ComponentName serviceName = new ComponentName(app, ScreenShotWidgetService.class);
    final Intent serviceIntent = new Intent(app, ScreenShotWidgetService.class);
    ServiceController<ScreenShotWidgetService> service;
    IMediaProjectionCallback projectionCallback;
    boolean projectionStopped;
    final List<ContentValues> mediaRows = new ArrayList<>();

    Phone() {
        // A binding is connected by connectBindings, only to a running service.
        shadowOf(app).declareComponentUnbindable(serviceName);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        // A new process: no projection yet, and shared storage holds no captures.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        ScreenShotWidgetService.setMediaProjection(null);
        File[] captures = new File(ScreenShotWidgetService.STORAGE_PATH).listFiles();
        for (File capture : captures == null ? new File[0] : captures) {
            capture.delete();
        }
    }

    /** What startService does: creates the service once and delivers the start. */
    ScreenShotWidgetService start() {
        if (service == null) {
            service = Robolectric.buildService(ScreenShotWidgetService.class, serviceIntent).create();
        }
        service.startCommand(0, 1);
        return service.get();
    }

    /** Connects every binding made so far to the running service. */
    void connectBindings() {
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        for (ServiceConnection connection : connections.toArray(new ServiceConnection[0])) {
            connection.onServiceConnected(serviceName, service.get().onBind(serviceIntent));
        }
    }

    /** Opens the activity that the service started, binds it, and answers the consent. */
    ActivityController<MediaProjectionIntiateActivity> consent(boolean granted) {
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<MediaProjectionIntiateActivity> consent =
                Robolectric.buildActivity(MediaProjectionIntiateActivity.class, started).create();
        connectBindings();
        Intent request = shadowOf(consent.get()).getNextStartedActivityForResult().intent;
        shadowOf(consent.get()).receiveResult(request,
                granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                granted ? projectionIntent() : null);
        idle();
        return consent;
    }

    /** The consent's answer: it carries the system's projection, which the test plays here. */
    private Intent projectionIntent() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "start":
                            projectionCallback = (IMediaProjectionCallback) args[0];
                            return null;
                        case "stop":
                            projectionStopped = true;
                            projectionCallback.onStop();
                            return null;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** The virtual display shows the given frame in the reader's surface. */
    void drawFrame(Bitmap frame) {
        FrameImage.frame = frame;
        VirtualDisplay display = ReflectionHelpers.getField(service.get(), "mVirtualDisplay");
        Surface surface = display.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle();
    }

    /** A phone's MediaProvider takes _data from an app that targets SDK 28; Robolectric's refuses it. */
    class LegacyMediaStore extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            mediaRows.add(values);
            return ContentUris.withAppendedId(uri, mediaRows.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The planes of a frame, which Robolectric's image lacks: as on a phone, the bytes of the
     * frame's ARGB_8888 pixels, each row padded by 8 pixels.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class FrameImage extends ShadowImageReader.ShadowSurfaceImage {
        static Bitmap frame;

        @Implementation
        protected Image.Plane[] getPlanes() {
            int row = frame.getWidth() * 4;
            final int rowStride = row + 8 * 4;
            ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount()).order(ByteOrder.nativeOrder());
            frame.copyPixelsToBuffer(pixels);
            final ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * frame.getHeight())
                    .order(ByteOrder.nativeOrder());
            for (int y = 0; y < frame.getHeight(); y++) {
                buffer.position(y * rowStride);
                buffer.put(pixels.array(), y * row, row);
            }
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() {
                    return rowStride;
                }

                public int getPixelStride() {
                    return 4;
                }

                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}
