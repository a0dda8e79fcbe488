/*
 * Stand-in for the Z1 RMB heating-circuit controller, a device that is not rebuilt here. It sits
 * on the far end of the RFCOMM socket, reads the request frames the app writes, keeps the device's
 * state and answers every request type from that state; saves change the state, so the next read
 * shows them. A run reads and sets the state through the fields, as a user does at the device.
 */
package fenvedex.de.gertesteuerung.stubs;

import fenvedex.de.gertesteuerung.CRCModbus;
import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.bluetooth.requests.RequestType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Z1RmbDevice {
    public static final int STATUS_REMOTE_MAINTENANCE = 1 << 1;
    public static final int STATUS_HEATER_ON = 1 << 2;
    public static final int STATUS_LIMITER_PRE_ALARM = 1 << 5;
    public static final int STATUS_HAS_LIMITER = 1 << 7;
    /** Holding registers are read at their address with this bit set, and written without it. */
    public static final int HOLDING = 0x8000;
    /** Input register of the soft limiter: bit 0 on, 2 smart reset ready, 4 pre-alarm, 5 triggered, 6 smart reset. */
    public static final int SOFT_LIMITER_STATUS = 100;
    public static final int SOFT_LIMITER_WAIT_TIME = 102;
    private static final byte ERROR_CHECKSUM = 0x00, ERROR_MALFORMED = 0x01, ERROR_WRONG_PINS = 0x02;

    public final String mac = "A4C138F0E1D2";
    public volatile byte deviceType = 0x42;
    public volatile byte[] firmware = {4, 0, 0};
    public volatile int hardwareVersion = 0x0102;

    public volatile String pin, name;
    public volatile int modbusAddress;
    private volatile String temporaryPin;
    public volatile int reboots;

    // The settings block that ALL_DATA reports and SAVE_ALL_DATA writes; currents in tenths of A.
    public volatile int controllerTarget, sensorCount, controllerMode, standstillMonitoringTime,
            standstillTestTime, standstillMinAlarm, alarmEnrollmentTime, hysteresis, minAlarmSensor1,
            minAlarmSensor2, minAlarmLoadCurrent, preAlarmSensor1, preAlarmSensor2, preAlarmLoadCurrent,
            preAlarmDifferentialCurrent, preAlarmLimiter, maxAlarmSensor1, maxAlarmSensor2,
            maxAlarmLoadCurrent, maxAlarmDifferentialCurrent, temperatureUnit;

    // Status word, the error (warning) flag and the fault bits (bit n is fault code n).
    public volatile int status;
    public volatile boolean error;
    public volatile long faultBits;

    public volatile boolean limiterTriggered, limiterResettable;
    public volatile int limiterTarget, limiterActual;

    // Live values: sensors, load current (tenths of A), differential current (mA), heater voltage.
    public volatile int sensor1, sensor2, loadCurrent, differentialCurrent, heaterVoltage;
    public volatile boolean heaterOn;
    /** While set, frames reach the device garbled, so it answers each with a checksum error. */
    public volatile boolean noisyLink;
    /** Modbus registers whose reads reach the device garbled, so it answers each with a checksum error. */
    public final Set<Integer> noisyRegisters = ConcurrentHashMap.newKeySet();

    public final Map<Integer, Integer> holdingRegisters = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> inputRegisters = new ConcurrentHashMap<>();

    /** The request types received, in order; a run may clear it. */
    public final List<RequestType> received = new CopyOnWriteArrayList<>();
    /** Makes the temporary PINs; a run may seed it. */
    public final Random random = new Random();
    private volatile Thread thread;

    public Z1RmbDevice() {
        factoryReset();
    }

    /** The state the device leaves the factory with; the MAC stays. */
    public synchronized void factoryReset() {
        pin = "123456";
        name = "Z1 RMB 4711";
        modbusAddress = 1;
        temporaryPin = null;
        controllerTarget = 25;
        sensorCount = 2;
        controllerMode = 0;
        standstillMonitoringTime = 1440;
        standstillTestTime = 10;
        standstillMinAlarm = 50;
        alarmEnrollmentTime = 10;
        hysteresis = 3;
        minAlarmSensor1 = 5;
        minAlarmSensor2 = 5;
        minAlarmLoadCurrent = 10;
        preAlarmSensor1 = 60;
        preAlarmSensor2 = 60;
        preAlarmLoadCurrent = 150;
        preAlarmDifferentialCurrent = 20;
        preAlarmLimiter = 80;
        maxAlarmSensor1 = 70;
        maxAlarmSensor2 = 70;
        maxAlarmLoadCurrent = 200;
        maxAlarmDifferentialCurrent = 30;
        temperatureUnit = 0;
        status = STATUS_HAS_LIMITER | STATUS_HEATER_ON;
        error = false;
        faultBits = 0;
        limiterTriggered = false;
        limiterResettable = false;
        limiterTarget = 90;
        limiterActual = 30;
        sensor1 = 22;
        sensor2 = 24;
        loadCurrent = 85;
        differentialCurrent = 12;
        heaterVoltage = 230;
        heaterOn = true;
        holdingRegisters.clear();
        holdingRegisters.put(100, 85);  // soft limiter target
        holdingRegisters.put(101, 5);   // soft limiter hysteresis
        holdingRegisters.put(102, 80);  // soft limiter pre-alarm
        holdingRegisters.put(103, 300); // soft limiter delay, s
        inputRegisters.clear();
        inputRegisters.put(SOFT_LIMITER_STATUS, 1);
        inputRegisters.put(SOFT_LIMITER_WAIT_TIME, 0);
        inputRegisters.put((int) '0', 1500); // run time in minutes, low and high word
        inputRegisters.put((int) '1', 0);
        inputRegisters.put((int) 'I', 83);   // load current at the last AHC, tenths of A
        inputRegisters.put((int) 'J', 11);   // differential current at the last AHC, mA
        inputRegisters.put((int) 'K', 1200); // run time at the last AHC, low and high word
        inputRegisters.put((int) 'L', 0);
        inputRegisters.put((int) 'M', 1450); // run time at the last heater start, low and high word
        inputRegisters.put((int) 'N', 0);
        // Alarm history: five fault words (0xA1..0xAA, low then high word), five run times
        // (0xAB..0xB4) and five status words (0xB5..0xB9); the first entry is a tripped limiter.
        for (int address = 0xA1; address <= 0xB9; address++) inputRegisters.put(address, 0);
        inputRegisters.put(0xA1, 1 << 1);
        inputRegisters.put(0xAB, 1100);
        inputRegisters.put(0xB5, STATUS_HAS_LIMITER);
    }

    /** The temporary PIN the device shows on its display after a TEMPORARY_PIN request. */
    public String displayedPin() {
        return temporaryPin;
    }

    /** Serves requests read from the app until detached; one long-lived thread reads and writes. */
    public synchronized void attach(InputStream fromApp, OutputStream toApp) {
        detach();
        Thread serving = new Thread(() -> serve(fromApp, toApp), "Z1 RMB stand-in");
        serving.setDaemon(true);
        thread = serving;
        serving.start();
    }

    public synchronized void detach() {
        Thread serving = thread;
        thread = null;
        if (serving != null) serving.interrupt();
    }

    private void serve(InputStream fromApp, OutputStream toApp) {
        byte[] buffer = new byte[0];
        try {
            while (thread == Thread.currentThread()) {
                int available = fromApp.available();
                if (available == 0) {
                    Thread.sleep(2);
                    continue;
                }
                byte[] read = new byte[available];
                int count = fromApp.read(read);
                buffer = concat(buffer, Arrays.copyOf(read, count));
                while (buffer.length >= 5) {
                    int size = (buffer[1] & 0xFF) | (buffer[2] & 0xFF) << 8;
                    if (buffer.length < 5 + size) break;
                    int checksum = (buffer[3] & 0xFF) | (buffer[4] & 0xFF) << 8;
                    byte type = buffer[0];
                    byte[] body = Arrays.copyOfRange(buffer, 5, 5 + size);
                    buffer = Arrays.copyOfRange(buffer, 5 + size, buffer.length);
                    byte[] reply = CRCModbus.crcModbus(body) == checksum ? answer(type, body) : error(type, ERROR_CHECKSUM);
                    if (reply != null) {
                        toApp.write(reply);
                        toApp.flush();
                    }
                }
            }
        } catch (IOException | InterruptedException ended) {
            // The link is gone or the device was detached.
        }
    }

    private synchronized byte[] answer(byte type, byte[] body) {
        RequestType request = null;
        for (RequestType t : RequestType.values()) if (t.getType() == type) request = t;
        if (noisyLink) return error(type, ERROR_CHECKSUM);
        if (request == null) return null;
        received.add(request);
        try {
            switch (request) {
                case TYPE_AND_VERSION:
                    return frame(type, new byte[]{deviceType, firmware[0], firmware[1], firmware[2],
                            (byte) (hardwareVersion >> 8), (byte) hardwareVersion});
                case TEMPORARY_PIN:
                    temporaryPin = String.format("%03X", random.nextInt(0x1000));
                    return frame(type);
                case ALL_DATA:
                    return frame(type, allData());
                case SYSTEM_DATA:
                    return frame(type, concat(new byte[]{(byte) modbusAddress}, ascii(mac), ascii(name)));
                case STATUS_FAULTS:
                    return frame(type, words(status), longWord(faultBits), flag(error));
                case CONTROLLER_DATA:
                    return frame(type, new byte[]{(byte) sensorCount}, words(sensor1, sensor2, controllerTarget,
                            hysteresis, minAlarmSensor1, maxAlarmSensor1, minAlarmSensor2, maxAlarmSensor2,
                            temperatureUnit), flag(error), longWord(faultBits));
                case LIMITER_DATA:
                    return frame(type, flag(limiterTriggered), flag(limiterResettable), words(limiterTarget,
                            limiterActual, preAlarmLimiter, temperatureUnit), flag(error), longWord(faultBits));
                case CURRENT_DATA:
                    return frame(type, words(differentialCurrent), longWord(loadCurrent), words(heaterVoltage),
                            flag(heaterOn), flag(error), longWord(faultBits));
                case SENSOR_DATA:
                    return frame(type, flag(sensorCount == 2), new byte[]{(byte) controllerMode},
                            words(temperatureUnit), flag(error), longWord(faultBits));
                case OVERVIEW:
                    return frame(type, words(controllerTarget, minAlarmSensor1, minAlarmSensor2, sensor1, sensor2,
                            maxAlarmSensor1, maxAlarmSensor2, limiterTarget), new byte[]{(byte) sensorCount,
                            (byte) controllerMode}, flag(limiterTriggered), words(limiterActual), flag(heaterOn),
                            words(temperatureUnit), flag(error), longWord(faultBits));
                case MODBUS_READ: {
                    int address = (body[0] & 0xFF) | (body[1] & 0xFF) << 8;
                    return noisyRegisters.contains(address) ? error(type, ERROR_CHECKSUM) : frame(type, readRegister(address));
                }
                case FACTORY_RESET:
                    if (!ascii(body, 0, 12).equalsIgnoreCase(mac) || !temporaryPinMatches(body, 12)) {
                        return error(type, ERROR_WRONG_PINS);
                    }
                    factoryReset();
                    return frame(type);
                default:
                    if (body.length < 9) return error(type, ERROR_MALFORMED);
                    if (!ascii(body, 0, 6).equals(pin) || !temporaryPinMatches(body, 6)) {
                        return error(type, ERROR_WRONG_PINS);
                    }
                    return save(request, type, Arrays.copyOfRange(body, 9, body.length));
            }
        } catch (IndexOutOfBoundsException e) {
            return error(type, ERROR_MALFORMED);
        }
    }

    /** Requests that carry the device PIN and the temporary PIN in their first nine bytes. */
    private byte[] save(RequestType request, byte type, byte[] data) {
        switch (request) {
            case LIMITER_RESET:
                boolean reset = limiterTriggered && limiterResettable;
                if (reset) limiterTriggered = limiterResettable = false;
                return frame(type, flag(reset));
            case SAVE_CONTROLLER_SETTINGS:
                controllerTarget = Util.toInt16(data, 0);
                hysteresis = Util.toInt16(data, 2);
                minAlarmSensor1 = Util.toInt16(data, 4);
                maxAlarmSensor1 = Util.toInt16(data, 6);
                minAlarmSensor2 = Util.toInt16(data, 8);
                maxAlarmSensor2 = Util.toInt16(data, 10);
                return frame(type);
            case SAVE_LIMITER_SETTINGS:
                preAlarmLimiter = Util.toInt16(data, 0);
                return frame(type);
            case SAVE_SYSTEM_DATA:
                modbusAddress = data[0] & 0xFF;
                name = ascii(data, 1, data.length - 1);
                return frame(type);
            case SAVE_SENSOR_DATA:
                sensorCount = data[0] != 0 ? 2 : 1;
                controllerMode = data[1] & 0xFF;
                temperatureUnit = Util.toInt16(data, 2);
                return frame(type);
            case SAVE_ALL_DATA:
                saveAllData(data);
                return frame(type);
            case CHANGE_DEVICE_PINCODE:
                pin = ascii(data, 0, 6);
                return frame(type);
            case JUMP_TO_BOOTLOADER:
                reboots++;
                return frame(type);
            case MODBUS_WRITE:
                for (int i = 0; i + 3 < data.length; i += 4) {
                    holdingRegisters.put((data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8,
                            (data[i + 2] & 0xFF) | (data[i + 3] & 0xFF) << 8);
                }
                return frame(type, new byte[]{1});
            case MODBUS_WRITE_COILS:
                return frame(type, flag(writeCoil((data[0] & 0xFF) | (data[1] & 0xFF) << 8,
                        (data[2] & 0xFF) | (data[3] & 0xFF) << 8)));
            default:
                return error(type, ERROR_MALFORMED);
        }
    }

    /** Coil 4 resets a tripped soft limiter, coil 5 switches its smart reset. */
    private boolean writeCoil(int coil, int value) {
        int softLimiter = inputRegisters.get(SOFT_LIMITER_STATUS);
        if (coil == 4) {
            if (value != 0) inputRegisters.put(SOFT_LIMITER_STATUS, softLimiter & ~(1 << 5));
            return true;
        }
        if (coil == 5) {
            inputRegisters.put(SOFT_LIMITER_STATUS, value != 0 ? softLimiter | 1 << 6 : softLimiter & ~(1 << 6));
            return true;
        }
        return false;
    }

    private byte[] readRegister(int address) {
        Integer value = (address & HOLDING) != 0 ? holdingRegisters.get(address & ~HOLDING) : inputRegisters.get(address);
        if (value == null) return new byte[]{0};
        return new byte[]{1, (byte) (int) value, (byte) (value >> 8)};
    }

    private byte[] allData() {
        return concat(words(controllerTarget), new byte[]{(byte) sensorCount, (byte) controllerMode},
                words(standstillMonitoringTime, standstillTestTime, standstillMinAlarm, alarmEnrollmentTime,
                        hysteresis, minAlarmSensor1, minAlarmSensor2, minAlarmLoadCurrent, preAlarmSensor1,
                        preAlarmSensor2, preAlarmLoadCurrent, preAlarmDifferentialCurrent, preAlarmLimiter,
                        maxAlarmSensor1, maxAlarmSensor2, maxAlarmLoadCurrent, maxAlarmDifferentialCurrent,
                        temperatureUnit),
                flag(error), longWord(faultBits), flag(limiterTriggered), flag(limiterResettable),
                words(limiterTarget, limiterActual, sensor1, sensor2, status, differentialCurrent),
                longWord(loadCurrent), words(heaterVoltage), new byte[]{(byte) modbusAddress}, ascii(mac),
                ascii(name));
    }

    private void saveAllData(byte[] data) {
        controllerTarget = Util.toInt16(data, 0);
        sensorCount = data[2] & 0xFF;
        controllerMode = data[3] & 0xFF;
        standstillMonitoringTime = Util.toInt16(data, 4);
        standstillTestTime = Util.toInt16(data, 6);
        standstillMinAlarm = Util.toInt16(data, 8);
        alarmEnrollmentTime = Util.toInt16(data, 10);
        hysteresis = Util.toInt16(data, 12);
        minAlarmSensor1 = Util.toInt16(data, 14);
        minAlarmSensor2 = Util.toInt16(data, 16);
        minAlarmLoadCurrent = Util.toInt16(data, 18);
        preAlarmSensor1 = Util.toInt16(data, 20);
        preAlarmSensor2 = Util.toInt16(data, 22);
        preAlarmLoadCurrent = Util.toInt16(data, 24);
        preAlarmDifferentialCurrent = Util.toInt16(data, 26);
        preAlarmLimiter = Util.toInt16(data, 28);
        maxAlarmSensor1 = Util.toInt16(data, 30);
        maxAlarmSensor2 = Util.toInt16(data, 32);
        maxAlarmLoadCurrent = Util.toInt16(data, 34);
        maxAlarmDifferentialCurrent = Util.toInt16(data, 36);
        temperatureUnit = Util.toInt16(data, 38);
        status = data[40] != 0 ? status | STATUS_REMOTE_MAINTENANCE : status & ~STATUS_REMOTE_MAINTENANCE;
    }

    private boolean temporaryPinMatches(byte[] body, int offset) {
        return temporaryPin != null && ascii(body, offset, 3).equalsIgnoreCase(temporaryPin);
    }

    private static byte[] frame(byte type, byte[]... parts) {
        byte[] body = concat(parts);
        int crc = CRCModbus.crcModbus(body);
        return concat(new byte[]{type, (byte) body.length, (byte) (body.length >> 8), (byte) crc, (byte) (crc >> 8)}, body);
    }

    private static byte[] error(byte type, byte code) {
        return frame((byte) (type | 0x80), new byte[]{code});
    }

    private static byte[] words(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = (byte) (values[i] >> 8);
            bytes[2 * i + 1] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] longWord(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] flag(boolean value) {
        return new byte[]{(byte) (value ? 1 : 0)};
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static String ascii(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
