/*
 * Obtains a headset's battery level over a Bluetooth RFCOMM link by acting as the phone side of a
 * hands-free AT command exchange. connect opens the socket on a background thread and starts
 * ReaderLoop, which reads one line at a time and passes it to handleCommand. handleCommand answers
 * each query with fixed replies and OK until the headset sends a CSRBATT or IPHONEACCEV report;
 * reportBatteryLevel turns that into a percentage for the listener and the link is closed.
 * closeConnection ends every path, reporting idle or a failure code. Static flags, together with a
 * flag on MainActivity, gate new connections and arm timers, so they are shared by all clients.
 */
package com.lordevo.huawei.btmusic.batt.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.device.BluetoothDeviceState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HfpClient {
    /**
     * Static, so it is shared by all instances; connect() does nothing until a failed connect
     * or an ERROR, IPHONEACCEV or CSRBATT line sets it true again.
     */
    public static boolean connectAllowed = true;
    /**
     * Set while the 5000 ms connect timeout may still fire; cleared when the socket connects or
     * when the timeout runs, so that timer acts at most once.
     */
    private static boolean timeoutArmed = true;
    /**
     * Stays true until the connect thread has found an adapter; write sends nothing while it is
     * true.
     */
    public boolean disconnected = true;
    Thread readerThread = null;
    /**
     * Built while the client itself is constructed, so ReaderLoop's constructor runs at this
     * point; every connect wraps this same task in a new Thread.
     */
    Runnable readerTask = new HfpClient.ReaderLoop(this);
    Runnable timeoutTask;
    /**
     * Set when the latest line was AT+VGM= and cleared by the next non-null line; a check 3500 ms
     * later closes the link if it is still set.
     */
    static boolean vgmPending;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothSocket socket = null;
    private InputStream inputStream;
    private OutputStream outputStream = null;
    private Looper mainLooper;
    private Handler handler;
    private BluetoothDeviceState device;
    private String deviceName;
    private LevelListener listener;

    /**
     * Stores only the listener; the device is set later by connect.
     */
    HfpClient(Context context, boolean reg, LevelListener listener) {
        this.listener = listener;
    }

    /**
     * Collects the runs of decimal digits in order, reads the one at position as a level from 0
     * to 9, and reports level*10+10. For example, "AT+IPHONEACCEV=2,1,7" at position 2 yields 2, 1, 7
     * and reports 80, and "AT+CSRBATT=5" at position 0 reports 60. Without a number at position,
     * level stays 0 and 10 is reported.
     */
    private int reportBatteryLevel(String command, int position) {
        // Room for 16 runs of digits; a command with more would index past the array, and the scan
        // runs before the try below.
        int[] numbers = new int[16];
        byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
        int index = 0;
        int started = 0;

        for (int i = 0; i < bytes.length; ++i) {
            int dig = bytes[i];
            boolean hasDigit = dig >= 48 & dig <= 57;
            if (hasDigit) {
                // A digit that continues a run steps index back to the current slot and appends
                // itself. For "12,3": '1' stores 1 in slot 0, '2' steps back and makes it 12, ','
                // ends the run, and '3' stores 3 in slot 1, leaving index at 2.
                if (started != 0) {
                    dig -= 48;
                    --index;
                    numbers[index] = numbers[index] * 10 + dig;
                } else {
                    dig -= 48;
                    numbers[index] = dig;
                }

                ++index;
                started = 1;
            } else {
                started = 0;
            }
        }

        int level = 0;

        try {
            // the level is the number at position in the command
            for (int h = 0; h < index; ++h) {
                // position is zero-based; if index is not above position, level stays 0.
                if (h == position) {
                    level = numbers[h];
                }
            }

            int value = level * 10 + 10;
            listener.onLevelChanged(device, value);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return 99;
        }
    }

    /**
     * Ends the link with code 0, so the listener hears onDeviceIdle rather than a failure.
     */
    public void disconnect() {
        this.closeConnection(0);
    }

    /**
     * Code 0 ends with onDeviceIdle and leaves connectAllowed as it is, so callers that want a
     * later connect set it themselves; any other code re-enables connect and reports onFailed.
     * connect uses 6 for no adapter, 7 for an adapter that is off or not on, 8 for an unbonded
     * device and 9 for socket, stream or thread failures. Synchronized, so the reader thread, the
     * timers and the connect thread never run it at the same time on one client.
     */
    public synchronized void closeConnection(int code) {
        this.disconnected = true;
        if (this.outputStream != null) {
            try {
                this.outputStream.flush();
            } catch (Throwable ignored) {
            }

            try {
                this.outputStream.close();
            } catch (Throwable ignored) {
            }

            this.outputStream = null;
        }

        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Throwable ignored) {
            }

            try {
                this.inputStream.close();
            } catch (Throwable ignored) {
            }

            this.inputStream = null;
        }

        // The interrupt lets ReaderLoop leave its loop at its next interrupt check.
        if (this.readerThread != null) {
            try {
                this.readerThread.interrupt();
                this.readerThread = null;
            } catch (Throwable ignored) {
            }
        }

        if (this.socket != null) {
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }

                SystemClock.sleep(100L);
                this.socket.close();
                this.inputStream = null;
            } catch (Throwable ignored) {
            }
        }

        if (code != 0) {
            connectAllowed = true;
            this.listener.onFailed(device, code);
        } else {
            // The socket may already be null here; the resulting exception is swallowed and the
            // idle report still follows.
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }

                SystemClock.sleep(100L);
                this.socket.close();
                this.socket = null;
                this.inputStream = null;
            } catch (Throwable ignored) {
            }

            this.listener.onDeviceIdle(device);
        }
    }

    @SuppressLint("NewApi")
    public synchronized void connect(final BluetoothDeviceState device, final UUID uuid) {
        // Runs before device is replaced, so this onDeviceIdle goes to the previous device, or to
        // null on the first call.
        this.closeConnection(0);
        this.device = device;

        // Raises the priority of the calling thread, not of the worker thread started below.
        android.os.Process.setThreadPriority(-19);
        // Allows one attempt at a time across all clients; the flag is set again by a failed
        // connect, by closeConnection with a non-zero code, and by handleCommand on ERROR or a
        // battery report.
        if (connectAllowed) {
            connectAllowed = false;
            try {
                (new Thread(new Runnable() {
                    public void run() {
                        try {
                            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            if (bluetoothAdapter == null) {
                                closeConnection(6);
                                return;
                            }
                            disconnected = false;
                            listener.onProgress(device, 20);
                            if (!bluetoothAdapter.isEnabled()) {
                                closeConnection(7);
                                return;
                            } else {
                                int state = bluetoothAdapter.getState();

                                // The condition amounts to requiring STATE_ON; any other state
                                // falls through to code 7 below.
                                if (state != BluetoothAdapter.STATE_TURNING_ON && state == BluetoothAdapter.STATE_ON) {
                                    deviceName = device.getDisplayName();

                                    if (device.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                                        closeConnection(8);
                                        return;
                                    }
                                    try {

                                        try {
                                            // The secure socket is tried first and the insecure
                                            // one only if that call returns null; an exception
                                            // leaves socket null, which ends with code 9.
                                            socket = device.getDevice().createRfcommSocketToServiceRecord(uuid);
                                            if (socket == null)
                                                socket = device.getDevice().createInsecureRfcommSocketToServiceRecord(uuid);

                                        } catch (Exception ignored) {
                                            socket = null;
                                        }

                                        SystemClock.sleep(100L);
                                        if (socket != null) {
                                            listener.onProgress(device, 25);
                                            try {

                                                // Posts a 5000 ms timeout to the main thread: if
                                                // connect() is still blocking by then, it closes the
                                                // socket so connect() gives up, and closes the
                                                // client as idle.
                                                timeoutArmed = true;
                                                Handler h = new Handler(Looper.getMainLooper());
                                                h.postDelayed(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            if (timeoutArmed) {
                                                                timeoutArmed = false;
                                                                socket.close();
                                                                socket = null;
                                                                closeConnection(0);
                                                            }
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                }, 5000);

                                                try {
                                                    SystemClock.sleep(50L);
                                                    if (socket.isConnected()) {
                                                        socket.close();
                                                    }

                                                    // Blocks until the link is up or fails.
                                                    socket.connect();
                                                } catch (Exception e) {
                                                    // A failed connect ends as idle (code 0), not as a
                                                    // failure, but it frees connectAllowed for the next
                                                    // attempt.
                                                    if (socket != null)
                                                        socket.close();

                                                    connectAllowed = true;
                                                    closeConnection(0);
                                                    return;
                                                }

                                                // Disarms the timeout once the socket is connected.
                                                timeoutArmed = false;

                                                try {
                                                    // The streams must be in place before the reader
                                                    // thread starts, since ReaderLoop wraps inputStream
                                                    // as soon as it runs.
                                                    inputStream = socket.getInputStream();
                                                    outputStream = socket.getOutputStream();
                                                } catch (Throwable ignored) {
                                                    closeConnection(9);
                                                    return;
                                                }

                                                if (readerThread != null) {
                                                    try {
                                                        readerThread.interrupt();
                                                    } catch (Throwable ignored) {
                                                    }
                                                }

                                                try {
                                                    // Each connect runs the same ReaderLoop task in a
                                                    // fresh thread.
                                                    readerThread = new Thread(readerTask);
                                                    if (readerThread != null) {
                                                        readerThread.start();
                                                    }
                                                } catch (Throwable ignored) {
                                                    closeConnection(9);

                                                }
                                            } catch (Throwable ignored) {
                                                try {
                                                    socket.close();
                                                    closeConnection(9);
                                                } catch (Throwable ignored1) {
                                                    closeConnection(9);
                                                }
                                            }
                                        } else {
                                            closeConnection(9);
                                        }
                                        return;
                                    } catch (Throwable ignored) {
                                        closeConnection(9);
                                        return;
                                    }
                                }

                                closeConnection(7);
                            }
                        } catch (Throwable ignored) {
                            closeConnection(9);
                        }
                    }
                })).start();
            } catch (Throwable ignored) {
                closeConnection(9);
            }

        }

    }

    /**
     * Answers one AT line from the headset, on the reader thread. Most lines get a fixed reply, if
     * any, followed by OK; ERROR and the two battery reports end the exchange instead.
     */
    public void handleCommand(String line) {

        // Empty lines get no reply and do not arm the watchdog.
        if (line.equals(""))
            return;

        String command = "";

        // The first line after MainActivity.hfpWatchdogArmed is cleared arms a 14000 ms watchdog. It closes
        // the link if no battery report has cleared it by then.
        if (!MainActivity.hfpWatchdogArmed) {
            MainActivity.hfpWatchdogArmed = true;
            mainLooper = Looper.getMainLooper();
            handler = new Handler(mainLooper);

            timeoutTask = new Runnable() {
                public void run() {
                    // Acts only if no battery report or ERROR has cleared the flag in the
                    // meantime; it answers OK before closing as idle.
                    if (MainActivity.hfpWatchdogArmed) {
                        mainLooper = null;
                        writeLine("OK");
                        MainActivity.hfpWatchdogArmed = false;
                        closeConnection(0);
                    }
                }
            };

            handler.postDelayed(timeoutTask, 14000);
        }


        if (line.contains("BRSF")) {
            // Progress 70 marks the start of the handshake; +BRSF:0 is sent as the reply.
            listener.onProgress(device, 70);
            command = "+BRSF:0";
        } else if (line.contains("ERROR")) {
            // ERROR frees connectAllowed, cancels the watchdog, sends AT+RESET and OK, closes as
            // idle and reports progress -1.
            connectAllowed = true;
            mainLooper = null;
            cancelWatchdog();
            handler = null;
            writeLine("AT+RESET");
            writeLine("OK");
            closeConnection(0);
            listener.onProgress(device, -1);
            return;
        } else if (line.contains("CIND=?")) {
            // Fixed indicator list for the test query; battchg is the fifth entry, with range 0-5.
            command = "+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3)),(\"battchg\",(0-5)),(\"signal\",(0-5)),(\"roam\",(0-1))";
        } else if (line.contains("CIND?")) {
            // Reports 0 for each of the seven indicators, in the same order as the list above.
            command = "+CIND:0,0,0,0,0,0,0";
        } else if (line.contains("CMER")) {
            // answered with OK only
        } else if (line.contains("CHLD=?")) {
            command = "+CHLD:0";
        } else if (line.contains("AT+APLSIRI?")) {
            command = "+APLSIRI:0";
        } else if (line.contains("BTRH=?") || line.contains("BTRH?")) {
        } else if (line.contains("CLCC")) {
        } else if (line.contains("CLIP")) {
        } else if (line.contains("BIA")) {
            // Indicator 2 is sent as 1 and then as 0, before the final OK.
            writeLine("+CIEV: 2,1");
            command = "+CIEV: 2,0";

        } else if (line.contains("XAPL")) {
            command = "+XAPL=iPhone,7";
        } else if (line.contains("XEVENT")) {
        } else if (line.contains("VGS")) {
        } else if (line.contains("VGM")) {
        } else if (line.contains("NREC=")) {
            command = "+NREC:0";
        } else if (line.contains("CCWA=")) {
        } else if (line.contains("CSRSF")) {
            // Echoes the value after the first '=', then asks for the battery report with
            // +CSRBATT?; a CSRSF line without '=' throws here, and the reader loop answers that by
            // disconnecting.
            writeLine("+CSRSF:" + line.split("=")[1]);
            command = "+CSRBATT?";
        } else if (line.contains("CSRBATT")) {

            // The first number is the level, so "AT+CSRBATT=5" reports 60; the link is closed as
            // idle and connect is allowed again.
            listener.onProgress(device, 90);
            writeLine("OK");
            reportBatteryLevel(line, 0);
            closeConnection(0);
            cancelWatchdog();
            connectAllowed = true;
            return;

        } else if (line.contains("IPHONEACCEV")) {

            // The third number is the level, so "AT+IPHONEACCEV=2,1,7" reports 80; afterwards the
            // streams and socket are dropped as well.
            listener.onProgress(device, 90);

            writeLine("OK");

            reportBatteryLevel(line, 2);
            closeConnection(0);

            cancelWatchdog();
            closeConnection(0);

            connectAllowed = true;
            try {
                inputStream = null;
                outputStream = null;
                socket.close();
                socket = null;
            } catch (Exception ignored) {
            }

            return;
        }

        // Branches that set no command, such as CMER, CLCC or VGS, send only OK.
        if (!command.equals("")) {
            writeLine(command);
        }
        writeLine("OK");
    }

    /**
     * Sends data only while connected and with an open output stream; otherwise it is dropped
     * without notice. Any failure, including a null socket, marks the client disconnected and
     * closes it as idle. getBytes uses the platform's default charset.
     */
    public void write(String data, boolean asLine) {
        try {

            if (!disconnected) {
                if (socket.isConnected()) {
                    if (outputStream != null) {
                        // When true, the data is wrapped in CRLF as AT responses require.
                        if (asLine)
                            data = "\r\n" + data + "\r\n";

                        try {
                            outputStream.write(data.getBytes());
                        } catch (Throwable ignored) {
                            disconnected = true;
                            disconnect();
                        }

                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
            disconnected = true;
            disconnect();
        }

    }

    /**
     * Cancels the pending 14000 ms watchdog, so the next line arms a new one.
     */
    private void cancelWatchdog() {
        // handler is null until the first watchdog is armed, and again after ERROR.
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
        MainActivity.hfpWatchdogArmed = false;
    }

    public void writeLine(String data) {
        write(data, true);
    }

    /**
     * Reads lines from the headset and hands each to handleCommand until it is interrupted or a
     * failure ends it.
     */
    class ReaderLoop implements Runnable {
        final HfpClient client;

        ReaderLoop(HfpClient hfpClient) {
            // Runs during the client's own construction, so the priority change applies to the
            // constructing thread and the three fields start out null.
            android.os.Process.setThreadPriority(-19);
            client = hfpClient;
            inputStream = null;
            outputStream = null;
            socket = null;
        }

        public void run() {
            try {
                // Wraps whatever inputStream holds when the thread starts.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                while (true) {
                    // Pauses 20 ms before each read.
                    SystemClock.sleep(20L);

                    try {
                        String line;

                        try {
                            line = reader.readLine();
                        } catch (Exception e) {
                            // A failed read closes the link and is then handled as an ERROR line,
                            // which frees connectAllowed.
                            line = "ERROR";
                            client.closeConnection(0);
                        }

                        if (line != null) {
                            // Any line received cancels a pending VGM check, since the headset is
                            // still talking.
                            vgmPending = false;
                            if (line.contains("AT+VGM=")) {
                                vgmPending = true;
                                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                    public void run() {
                                        if (vgmPending) {
                                            HfpClient.this.closeConnection(0);
                                        }

                                    }
                                }, 3500L);
                            }

                            client.handleCommand(line);
                        } else {
                            // End of stream arrives as null and is handled as OK, so an OK is sent
                            // back and the loop keeps reading.
                            client.handleCommand("OK");
                        }
                    } catch (Throwable e) {
                        // An interrupt seen while handling a line closes as idle; any other
                        // failure disconnects.
                        if (Thread.interrupted()) {
                            client.closeConnection(0);
                            return;
                        }
                        client.disconnected = true;
                        client.disconnect();
                        return;
                    }

                    // Checked after each line, so the interrupt from closeConnection stops the
                    // loop here and the link is closed as idle once more.
                    if (Thread.interrupted()) {
                        break;
                    }
                }

                client.closeConnection(0);
            } catch (Throwable e) {
                client.disconnected = true;
                client.disconnect();
            }

        }

    }
}
