/*
 * Runs MainActivity under Robolectric with native graphics and feeds it MQTT messages from a
 * mosquitto process on a free loopback port. The test then checks the shown values, the status
 * colour, pixels of the gauge, the debug log and the MediaPlayer's state. The broker and one
 * publisher client are made once for the class. Each test calls launch, which writes the broker
 * URI and sound URL into the "settings" preferences before the activity is built, so the settings
 * must be in place before setup. Because replies arrive asynchronously, publishUntil and await
 * keep idling the main looper and sleeping until a condition holds or their retry limit runs out.
 */
package com.example.mymq2app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** MainActivity as the app joins it, against a real mosquitto WebSocket broker on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Registered with ShadowMediaPlayer in launch as 60 s of media with no preparation delay, so
     * nothing is fetched over the network.
     */
    private static final String SOUND = "http://127.0.0.1/danger.mp3";
    /**
     * Shared by every test except connectionLostIsLogged, which starts its own broker so it can
     * kill it.
     */
    private static Process broker;
    private static String brokerUri;
    /**
     * Connected once in startBroker and reused by publishUntil in all tests.
     */
    private static MqttClient publisher;

    /**
     * Kept so closeReleasesPlayer can drive the lifecycle after launch.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Set by the create listener in launch to the most recently created MediaPlayer.
     */
    private MediaPlayer player;

    @BeforeClass
    public static void startBroker() throws Exception {
        int port = freePort();
        broker = mosquitto(port);
        // The ws scheme makes Paho connect over WebSocket, matching the listener that mosquitto
        // configures.
        brokerUri = "ws://127.0.0.1:" + port;
        // MemoryPersistence keeps in-flight QoS state in memory rather than in files.
        publisher = new MqttClient(brokerUri, MqttClient.generateClientId(), new MemoryPersistence());
        publisher.connect();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        publisher.disconnect();
        broker.destroy();
    }

    @Test
    public void startOpensScreenWithViewsBoundAndGaugeSet() {
        MainActivity activity = launch(null, SOUND);

        for (int id : new int[]{R.id.rootLayout, R.id.title, R.id.mq2Label, R.id.mq2Value, R.id.voltLabel,
                R.id.voltValue, R.id.statusText, R.id.gaugeChart, R.id.debugScroll, R.id.debugText}) {
            assertNotNull(activity.findViewById(id));
        }
        assertTrue(log(activity).contains("Connecting to broker...\n"));
        // With no broker no reading arrives, so the colour at 270 degrees, straight up, is the one
        // expected before any reading.
        assertEquals(Color.parseColor("#303e57"), gaugePixel(activity, 270));
    }

    @Test
    public void readingsShowValueVoltageStatusAndGauge() throws Exception {
        MainActivity activity = launch(brokerUri, SOUND);

        // The value is shown with one decimal and the voltage with two decimals and " V", so each
        // wait matches that exact text.
        publishUntil(activity, "sensor/mq2", "750", () -> text(activity, R.id.mq2Value).equals("750.0"));
        publishUntil(activity, "sensor/volt", "3.3", () -> text(activity, R.id.voltValue).equals("3.30 V"));

        assertStatus(activity, "BAHAYA!", "#ff0000");
        // The ring at 270 and 45 degrees is red and at 135 is not. So the red slice, drawn
        // clockwise from 270, sweeps more than 135 degrees and less than 225.
        assertEquals(Color.parseColor("#ff0000"), gaugePixel(activity, 270));
        assertEquals(Color.parseColor("#ff0000"), gaugePixel(activity, 45));
        assertEquals(Color.parseColor("#303e57"), gaugePixel(activity, 135));
    }

    @Test
    public void statusRuleBoundaries() throws Exception {
        MainActivity activity = launch(brokerUri, SOUND);
        // Thresholds: below 300 is AMAN in green, 300 to 599 is WASPADA in orange, and 600 and up
        // is BAHAYA! in red.
        String[][] cases = {
                {"299", "AMAN", "#00ff00"}, {"300", "WASPADA", "#ffa500"},
                {"599", "WASPADA", "#ffa500"}, {"600", "BAHAYA!", "#ff0000"}};

        for (String[] c : cases) {
            publishUntil(activity, "sensor/mq2", c[0], () -> text(activity, R.id.mq2Value).equals(c[0] + ".0"));
            assertStatus(activity, c[1], c[2]);
        }
    }

    @Test
    public void badPayloadsAreLoggedAndShownValuesStay() throws Exception {
        MainActivity activity = launch(brokerUri, SOUND);
        publishUntil(activity, "sensor/mq2", "120", () -> text(activity, R.id.mq2Value).equals("120.0"));
        publishUntil(activity, "sensor/volt", "4.5", () -> text(activity, R.id.voltValue).equals("4.50 V"));

        // The shown values must not change, so these waits key on the log line instead. The
        // asserts then confirm that the values and status still follow 120 and 4.5.
        publishUntil(activity, "sensor/mq2", "gas", () -> log(activity).contains("MQ2 parse error"));
        publishUntil(activity, "sensor/volt", "volt", () -> log(activity).contains("Volt parse error"));

        assertEquals("120.0", text(activity, R.id.mq2Value));
        assertEquals("4.50 V", text(activity, R.id.voltValue));
        assertStatus(activity, "AMAN", "#00ff00");
    }

    @Test
    public void failedConnectIsLogged() throws Exception {
        // Nothing listens on a fresh free port, so the connect is refused.
        MainActivity activity = launch("ws://127.0.0.1:" + freePort(), SOUND);

        await(() -> log(activity).contains("Connection failed"));
    }

    @Test
    public void connectionLostIsLogged() throws Exception {
        int port = freePort();
        Process ownBroker = mosquitto(port);
        try {
            MainActivity activity = launch("ws://127.0.0.1:" + port, SOUND);
            await(() -> log(activity).contains("Connected successfully"));

            // Killing the broker after a successful connect drops the live connection.
            ownBroker.destroy();
            await(() -> log(activity).contains("MQTT lost"));
        } finally {
            // Runs even when an await fails, so no mosquitto process outlives the test.
            ownBroker.destroy();
        }
    }

    @Test
    public void alarmLoopsOnDangerAndRewindsWhenSafe() throws Exception {
        String slowSound = "http://127.0.0.1/slow.mp3";
        // A 1000 ms preparation delay means the sound becomes prepared only once the looper's
        // clock passes one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slowSound), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        MainActivity activity = launch(brokerUri, slowSound);
        // EMULATE reports calls made in the wrong state through the error listener instead of
        // ignoring them.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device

        // This danger reading arrives while the sound is still preparing. Only the later reading
        // at 650, after the clock has moved, is expected to start playback.
        publishUntil(activity, "sensor/mq2", "620", () -> text(activity, R.id.mq2Value).equals("620.0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the sound is prepared only now
        publishUntil(activity, "sensor/mq2", "650", () -> player.isPlaying());
        assertTrue(player.isLooping());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Another danger reading while playing must not restart the sound, so the position stays
        // at or past the 500 ms just played.
        publishUntil(activity, "sensor/mq2", "700", () -> text(activity, R.id.mq2Value).equals("700.0"));
        assertTrue(player.getCurrentPosition() >= 500);

        // A safe reading pauses the player and seeks back to 0, rather than stopping it.
        publishUntil(activity, "sensor/mq2", "100", () -> !player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void audioErrorIsLogged() {
        // No media info is registered for this URL, so the shadow player fails on it and the app
        // logs the failure.
        MainActivity activity = launch(null, "http://127.0.0.1/missing.mp3");

        assertTrue(log(activity).contains("Audio error"));
    }

    @Test
    public void closeReleasesPlayer() throws Exception {
        MainActivity activity = launch(brokerUri, SOUND);
        await(() -> log(activity).contains("Connected successfully"));

        // pause, stop and destroy run the activity's closing callbacks in order. END means the
        // player was released.
        controller.pause().stop().destroy();
        for (int i = 0; i < 50; i++) idle(); // the disconnect runs on after the screen has closed

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** Opens MainActivity with the given settings, SOUND being known media; with no broker, Paho's service stays unbound. */
    private MainActivity launch(String broker, String sound) {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are already stored when onCreate reads them.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("brokerUri", broker).putString("soundUrl", sound).commit();
        ComponentName service = new ComponentName(app, MqttService.class);
        if (broker == null) {
            // With the component declared unbindable, bindService fails and no MQTT connection is
            // made.
            shadowOf(app).declareComponentUnbindable(service);
        } else {
            // Binding is routed to the binder of a real MqttService that Robolectric builds, so
            // Paho's service layer runs in the test.
            shadowOf(app).setComponentNameAndServiceForBindService(service,
                    Robolectric.setupService(MqttService.class).onBind(new Intent()));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // setup runs create, start, postCreate, resume and visible, so views are laid out before
        // gaugePixel reads their size.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Publishes, again each second until the screen shows it: the app subscribes without waiting for the broker. */
    private void publishUntil(MainActivity activity, String topic, String payload, BooleanSupplier shown)
            throws Exception {
        // Up to 15 publishes, each followed by up to 50 idles of about 20 ms, which gives roughly
        // 1 s per publish and 15 s in all. The messages are not retained, so one sent before the
        // app has subscribed is lost and must be sent again.
        for (int i = 0; i < 15 && !shown.getAsBoolean(); i++) {
            publisher.publish(topic, payload.getBytes(), 1, false);
            for (int j = 0; j < 50 && !shown.getAsBoolean(); j++) idle();
        }
        assertTrue(topic + " " + payload + " not shown; log:\n" + log(activity), shown.getAsBoolean());
    }

    private static void await(BooleanSupplier condition) {
        // 750 idles of about 20 ms give a wait of roughly 15 s.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) idle();
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // Runs the tasks queued on the main looper. The sleep then gives other threads time to
        // deliver the next message.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure instead of swallowing it.
            throw new AssertionError(e);
        }
    }

    private static String text(MainActivity activity, int id) {
        // The id must belong to a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String log(MainActivity activity) {
        return text(activity, R.id.debugText);
    }

    private static void assertStatus(MainActivity activity, String status, String color) {
        TextView statusText = activity.findViewById(R.id.statusText);
        assertEquals(status, statusText.getText().toString());
        assertEquals(Color.parseColor(color), statusText.getCurrentTextColor());
    }

    /** The colour drawn in the middle of the gauge's ring at the given angle, clockwise from three o'clock. */
    private static int gaugePixel(MainActivity activity, double degrees) {
        View gauge = activity.findViewById(R.id.gaugeChart);
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(bitmap));
        float radius = 0.9f * Math.min(gauge.getWidth(), gauge.getHeight()) / 2f;
        double angle = Math.toRadians(degrees);
        // The y axis grows downward, so positive angles go clockwise, as in Canvas.drawArc. For a
        // 200 by 100 view the radius is 0.9 × 50 = 45, and 270 degrees gives the pixel (100, 5).
        return bitmap.getPixel((int) (gauge.getWidth() / 2f + radius * Math.cos(angle)),
                (int) (gauge.getHeight() / 2f + radius * Math.sin(angle)));
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port. The socket is closed on return so
        // mosquitto can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts Debian's mosquitto with a WebSocket listener on loopback and waits until it listens. */
    private static Process mosquitto(int port) throws Exception {
        File conf = File.createTempFile("mosquitto", ".conf");
        // The config file is deleted when the JVM exits.
        conf.deleteOnExit();
        // mosquitto 2.0.11 counts no WebSocket listener as started: a unix socket listener beside it
        Files.writeString(conf.toPath(), "listener 0 " + conf.getPath() + ".sock\nlistener " + port
                + " 127.0.0.1\nsocket_domain ipv4\nprotocol websockets\nallow_anonymous true\n");
        // Output is discarded so a full pipe cannot block the broker.
        Process process = new ProcessBuilder("mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times at 50 ms, about 5 s, until a TCP connect to the port succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        // Kills the broker before failing so no stray process remains.
        process.destroy();
        throw new AssertionError("mosquitto did not listen on " + port);
    }
}
