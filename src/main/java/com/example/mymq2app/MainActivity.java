/*
 * Shows numeric readings from the MQTT topics "sensor/mq2" and "sensor/volt" on screen and sounds
 * a looping alarm while the MQ2 value is high. onCreate binds the views and then runs setupChart,
 * setupMQTT and setupAudio. Incoming messages are passed to the UI thread and parsed; MQ2 values
 * go through updateStatus, which sets the status text, the gauge colour and fill, and starts or
 * stops the alarm. onDestroy disconnects the client and releases the player.
 */
package com.example.mymq2app;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MainActivity extends AppCompatActivity {

    private TextView mq2Value, voltValue, statusText, debugText;
    private PieChart gaugeChart;

    private MqttAndroidClient mqttClient;
    private MediaPlayer dangerSound;
    /**
     * isPrepared becomes true only in the player's prepared listener, so danger readings that
     * arrive before async preparation finishes cannot start the sound; isPlaying stops start from
     * being called again for repeated danger readings.
     */
    private boolean isPlaying = false;
    private boolean isPrepared = false;

    /**
     * Used only when the "settings" preferences hold no "brokerUri" entry.
     */
    private final String brokerUri =
            "ws://203.0.113.10:9001"; // WebSocket

    /**
     * These strings are both the subscribed topics and the values compared with equals in
     * messageArrived, so they must stay identical.
     */
    private final String topicMQ2 = "sensor/mq2";
    private final String topicVolt = "sensor/volt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or every lookup below returns null.
        setContentView(R.layout.activity_main);

        // 🔹 BIND VIEW
        mq2Value = findViewById(R.id.mq2Value);
        voltValue = findViewById(R.id.voltValue);
        statusText = findViewById(R.id.statusText);
        gaugeChart = findViewById(R.id.gaugeChart);
        debugText = findViewById(R.id.debugText);

        setupChart();
        setupMQTT();
        setupAudio();
    }

    // ================= GAUGE =================
    private void setupChart() {
        gaugeChart.setDrawHoleEnabled(true);
        gaugeChart.setHoleRadius(80f);
        gaugeChart.setTransparentCircleRadius(0f);
        // The first slice starts at 180 degrees; the two slices always sum to 100, so together
        // they fill a full ring around the hole.
        gaugeChart.setRotationAngle(180);
        gaugeChart.setRotationEnabled(false);
        gaugeChart.setUsePercentValues(false);
        gaugeChart.setDrawEntryLabels(false);

        Description desc = new Description();
        desc.setText("");
        gaugeChart.setDescription(desc);

        // Draws an empty green gauge before any reading arrives.
        updateChart(0, "#00ff00");
    }

    private void updateChart(float value, String colorHex) {
        // Readings are divided by 10 and capped at 100. For example, 450 gives 45, with a
        // remainder slice of 55; 1500 gives 150, which is capped to 100 and fills the ring.
        float safeVal = Math.min(value / 10f, 100f);

        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(safeVal));
        entries.add(new PieEntry(100 - safeVal));

        PieDataSet dataSet = new PieDataSet(entries, "");
        // Colours apply in entry order: the reading slice gets colorHex and the remainder gets the
        // fixed dark colour.
        dataSet.setColors(new int[]{
                Color.parseColor(colorHex),
                Color.parseColor("#303e57")
        });
        dataSet.setDrawValues(false);

        PieData data = new PieData(dataSet);

        gaugeChart.setData(data);
        // invalidate forces a redraw with the new data.
        gaugeChart.invalidate();
    }

    // ================= AUDIO =================
    private void setupAudio() {
        dangerSound = new MediaPlayer();

        try {
            // The sound URL can be overridden by the "soundUrl" preference; errors raised by
            // setDataSource or setLooping are caught below.
            dangerSound.setDataSource(getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("soundUrl", "http://203.0.113.10/danger.mp3"));
            dangerSound.setLooping(true);
            dangerSound.setOnPreparedListener(mp -> isPrepared = true);
            // Returns at once; the player is usable only after the prepared listener has set
            // isPrepared.
            dangerSound.prepareAsync();
        } catch (Exception e) {
            Log.e("AUDIO", "Error: " + e.getMessage());
            runOnUiThread(() ->
                    debugText.append("Audio error: " + e.getMessage() + "\n"));
        }
    }

    // ================= MQTT =================
    private void setupMQTT() {
        // The current time in milliseconds makes the client id differ between launches.
        String clientId = "android_mq2_" + System.currentTimeMillis();

        mqttClient = new MqttAndroidClient(getApplicationContext(),
                getSharedPreferences("settings", MODE_PRIVATE).getString("brokerUri", brokerUri), clientId);

        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                runOnUiThread(() ->
                        debugText.append("MQTT connected (callback)\n"));
            }

            @Override
            public void connectionLost(Throwable cause) {
                if (cause == null) return; // Paho's word for the disconnect that onDestroy asks for
                Log.e("MQTT", "Disconnected: " + cause.getMessage());
                runOnUiThread(() ->
                        debugText.append("MQTT lost: " + cause.getMessage() + "\n"));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = message.toString();

                // View updates must run on the main thread, so parsing and display both happen
                // inside this runnable.
                runOnUiThread(() -> {
                    debugText.append("Msg on " + topic + ": " + payload + "\n");

                    if (topic.equals(topicMQ2)) {
                        try {
                            // A non-numeric payload throws NumberFormatException, which is logged
                            // and shown; the text, gauge and alarm keep their previous state.
                            float val = Float.parseFloat(payload);
                            mq2Value.setText(String.valueOf(val));
                            updateStatus(val);
                        } catch (Exception e) {
                            Log.e("MQTT", "Parse error: " + e.getMessage());
                            debugText.append("MQ2 parse error: " + e.getMessage() + "\n");
                        }
                    }

                    if (topic.equals(topicVolt)) {
                        try {
                            float volt = Float.parseFloat(payload);
                            // Formats to two decimals, so 3.3 shows as "3.30 V"; the decimal
                            // separator follows the device's default locale.
                            voltValue.setText(String.format("%.2f V", volt));
                        } catch (Exception e) {
                            Log.e("MQTT", "Volt parse error: " + e.getMessage());
                            debugText.append("Volt parse error: " + e.getMessage() + "\n");
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {}
        });

        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions, which is why the topics are
        // subscribed in onSuccess.
        options.setCleanSession(true);

        try {
            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    runOnUiThread(() ->
                            debugText.append("Connected successfully\n"));

                    try {
                        // QoS 1 means at-least-once delivery, so a reading may arrive twice;
                        // updateStatus gives the same result for a repeat.
                        mqttClient.subscribe(topicMQ2, 1);
                        mqttClient.subscribe(topicVolt, 1);

                        runOnUiThread(() ->
                                debugText.append("Subscribed to topics\n"));
                    } catch (MqttException e) {
                        Log.e("MQTT", "Subscribe error: " + e.getMessage());
                        runOnUiThread(() ->
                                debugText.append("Subscribe error: " + e.getMessage() + "\n"));
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    String err = (exception.getMessage() != null)
                            ? exception.getMessage()
                            : "Unknown error";

                    runOnUiThread(() ->
                            debugText.append("Connection failed: " + err + "\n"));
                    Log.e("MQTT", "Connect failed", exception);
                }
            });

            // connect is asynchronous, so this line normally appears before the success or failure
            // message.
            runOnUiThread(() ->
                    debugText.append("Connecting to broker...\n"));

        } catch (MqttException e) {
            Log.e("MQTT", "Connect exception: " + e.getMessage());
            runOnUiThread(() ->
                    debugText.append("MQTT connect exception: " + e.getMessage() + "\n"));
        }
    }

    // ================= LOGIC =================
    private void updateStatus(float value) {
        String status, color;

        // The boundaries are half-open: 299.9 gives "AMAN", 300 gives "WASPADA", and 600 or more
        // gives "BAHAYA!".
        if (value < 300) {
            status = "AMAN";
            color = "#00ff00";
        } else if (value < 600) {
            status = "WASPADA";
            color = "#ffa500";
        } else {
            status = "BAHAYA!";
            color = "#ff0000";
        }

        statusText.setText(status);
        statusText.setTextColor(Color.parseColor(color));

        // The colour chosen for the status text also colours the gauge's reading slice.
        updateChart(value, color);

        if (status.equals("BAHAYA!")) {
            if (!isPlaying && isPrepared) {
                dangerSound.start();
                isPlaying = true;
            }
        } else {
            if (isPlaying) {
                // Pausing and rewinding to zero makes the next danger reading play the sound from
                // its beginning.
                dangerSound.pause();
                dangerSound.seekTo(0);
                isPlaying = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The exception is caught here so that unregisterResources and release still run when
            // disconnect fails.
            mqttClient.disconnect();
        } catch (Exception e) {
            Log.e("CLEANUP", e.getMessage());
        }
        mqttClient.unregisterResources();
        // Frees the player; no MediaPlayer call may follow on this instance.
        dangerSound.release();
    }
}
