package lib.android.paypal.com.magnessdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

import lib.android.paypal.com.magnessdk.Constants.Key;
import lib.android.paypal.com.magnessdk.Constants.SensorKind;
import lib.android.paypal.com.magnessdk.log.MagnesLogger;
import lib.android.paypal.com.magnessdk.network.base.NetworkRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to collect the hardware sensor data
 */
public class SensorDataCollector extends NetworkRequest implements SensorEventListener {
    // Minimum time in ms between two stored samples
    private static final int SENSOR_DATA_INTERVAL = 25;
    private static final int THRESHOLD_TIME_LIMIT = 120; /* a safe bound for the maximum number of sensorType being allowed */
    //Keeps track of sensors being used
    public static AtomicInteger activeSensorCount = new AtomicInteger(0);

    public int sensorType;
    public Sensor sensor = null;
    public SensorManager sensorManager = null;
    public long lastSampleTime = 0;
    private boolean counted = false;
    public Handler handler;
    //Holds metadata of sensor
    public JSONObject sensorJson;
    //Holds the sensor data points
    public JSONArray parsedSensorData;

    //Holds all sensors
    public JSONArray sensorData;

    public final void registerSensor(SensorManager sensorManager) {
        try {
            //Check for sensor avail,we dont want to create a sensor json if it is not available
            if ((sensor != null) && (activeSensorCount != null)) {
                //Ensuring the number of sensors being registered are not too many
                int count = activeSensorCount.get();
                if (count < THRESHOLD_TIME_LIMIT) {
                    // Sampling period in microseconds
                    sensorManager.registerListener(
                            this,
                            sensor,
                            50000,
                            handler);
                    // Counted only after a successful registerListener call, and only while below
                    // the 120 limit.
                    activeSensorCount.getAndIncrement();
                    counted = true;

                    // Tags are written after the merge so the type tag replaces any from the
                    // description; other types get no tag.
                    sensorJson = SensorJson.merge(sensorJson, SensorJson.describe(sensor));
                    if (sensorType == Sensor.TYPE_ACCELEROMETER)
                        sensorJson.put(Key.SENSOR_TYPE.value, SensorKind.AC.value);
                    if (sensorType == Sensor.TYPE_GYROSCOPE)
                        sensorJson.put(Key.SENSOR_TYPE.value, SensorKind.GY.value);

                    if (sensorType == Sensor.TYPE_MAGNETIC_FIELD)
                        sensorJson.put(Key.SENSOR_TYPE.value, SensorKind.MG.value);
                }
            }
        } catch (JSONException exception) {
            MagnesLogger.log(SensorDataCollector.class, 3, exception);
        }
    }

    public final void unregisterSensor(SensorManager sensorManager) {
        sensorManager.unregisterListener(this, sensor);

        // Release this sensor from the shared count
        if (counted && activeSensorCount != null && activeSensorCount.get() > 0) {
            // The count never drops below zero, even if a sensor is unregistered twice.
            activeSensorCount.getAndDecrement();
            counted = false;
        }
    }

    public final void appendPayload() {
        try {
            sensorJson.put(Key.SENSOR_PAYLOAD.value, parsedSensorData);
            sensorData.put(sensorJson);
        } catch (JSONException exception) {
            MagnesLogger.log(SensorDataCollector.class, 3, exception);
        }
    }

    @Override
    public void onSuccess() {
        // These buffers must exist before any sensor event arrives, because onSensorChanged and
        // appendPayload use them without null checks.
        sensorJson = new JSONObject();
        parsedSensorData = new JSONArray();
        sensorData = new JSONArray();
        enqueue();
    }

    /**
     * This method is used to initialize the Sensor Data Collector instance
     * @param context
     * @param handler
     * @param sensorType
     */
    public SensorDataCollector(
            Context context,
            Handler handler,
            int sensorType) {

        this.handler = handler;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensorType = sensorType;
        this.sensor = sensorManager.getDefaultSensor(sensorType);
    }

    /**
     * This method is used to stop the Sensor Data Collector
     *
     * @return sensor data collected
     */
    public JSONObject stop() {
        // getDefaultSensor returns null when the device has no sensor of this type; nothing was
        // registered, so an empty object is returned.
        if (sensor == null)
            return new JSONObject();

        // Unregistering before attaching the payload stops further samples for this collector.
        unregisterSensor(sensorManager);
        appendPayload();
        return sensorJson;
    }

    public final void start(SensorManager sensorManager) {
        registerSensor(sensorManager);
    }

    @Override
    public void run() {
        //Nothing to do without a handler
        if (handler == null)
            return;
        // Registration happens through onFailure, so a run with a handler always starts the
        // sensor.
        onFailure();
    }

    @Override
    public void onFailure() {
        start(sensorManager);
    }

    /**
     * This method stores the x, y and z values of the event together with the current time,
     * at most one sample per interval and up to 150 samples
     *
     * @param event raw sensor data
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        JSONArray xyz;
        long now = System.currentTimeMillis();

        //Check to see if sensor data is not being gathered faster than the interval limit
        if (((now - lastSampleTime) > SENSOR_DATA_INTERVAL) && (parsedSensorData.length() < 150)) {
            xyz = new JSONArray();
            xyz.put(String.valueOf((double) event.values[0]));
            xyz.put(String.valueOf((double) event.values[1]));
            xyz.put(String.valueOf((double) event.values[2]));
            xyz.put(now);

            parsedSensorData.put(xyz);
            // A sample at 1000 ms blocks events at up to 1025 ms, since the gap must exceed 25 ms;
            // 1026 ms is stored.
            lastSampleTime = now;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }
}
