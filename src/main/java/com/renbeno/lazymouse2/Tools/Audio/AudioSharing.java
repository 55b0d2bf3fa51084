/*
 * Plays live audio streamed from the PC and lets the user pick which PC audio source to use. Both
 * jobs follow the same handshake: a request is sent through the inherited write, then a
 * ServerSocket on PORT waits up to 5 s for the PC to connect back over TCP, and on a timeout it
 * closes and repeats the request and the wait. startSharing blocks its thread in a read-and-play
 * loop until stopSharing, the end of the stream or an error, then always reports closed().
 * loadSources runs GetSources, which reads one source name per line and shows a choice dialog
 * whose pick goes to deviceChoose.
 */
package com.renbeno.lazymouse2.Tools.Audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class AudioSharing extends UdpConnection {

    /**
     * Source kinds passed to loadSources; with ALL a local "Speaker" entry is put first in the
     * list and the chosen index is shifted down by one.
     */
    public static final int MIC = 0;
    public static final int ALL = 1;
    public static final int RUNNING_AUDIO = -1;
    /**
     * Streaming and source listing both listen on this port, so only one of their setups can hold
     * it at a time.
     */
    private static final short PORT = 1398;
    private static String TAG = "AudioSharing";
    /**
     * Taken from the accepted socket's receive buffer size in setUpNetwork, which startSharing
     * calls before it sizes its byte array from this value.
     */
    private int bufferSize;
    /**
     * Read by the loop in startSharing and cleared by stopSharing, which is meant to be called
     * from another thread while the loop runs.
     */
    private volatile boolean isSharing;
    private int sampleRate;
    private int type;
    private IAudioSharing iAudioSharing;
    private Context context;
    /**
     * Created in the constructor, so it posts to the constructing thread's Looper; the streaming
     * thread uses it to show its error toast.
     */
    private Handler handler;
    /**
     * Input side of the accepted TCP socket; closing it in stopSharing makes a blocked read fail
     * with an IOException, which ends the streaming loop.
     */
    private InputStream reader;

    public AudioSharing(Context context, IAudioSharing iAudioSharing, String pcAdress) {
        super(pcAdress, false);
        this.context = context;
        this.iAudioSharing = iAudioSharing;
        this.handler = new Handler();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Either step alone ends startSharing: the close breaks a pending read, and the cleared flag
     * stops the wait loop before the next read.
     */
    public void stopSharing() {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        isSharing = false;
    }

    private void setUpNetwork(int source) throws IOException {
        //send request
        Helper.log(Log.DEBUG, TAG, "Sending Request Result: " + write(Operation.Types.AUDIO_SHARING_START, source + ""));

        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(PORT);
            // Waits at most 5 s for the PC to connect; the SocketTimeoutException catch below
            // closes the listener and runs the whole request and wait again, unless stopSharing
            // was called meanwhile.
            serverSocket.setSoTimeout(5000);
            Socket socket = serverSocket.accept();
            //speed
            socket.setTcpNoDelay(true);
            // Reads that block longer than 2.5 s throw SocketTimeoutException, which startSharing
            // handles by restarting the session.
            socket.setSoTimeout(2500);
            //setup buffer size and input stream
            bufferSize = socket.getReceiveBufferSize();
            reader = socket.getInputStream();
            // The listener is closed after its single accept so the port is free for the next
            // setup.
            serverSocket.close();
            Helper.log(Log.INFO, TAG, "Connection Created");
        } catch (SocketTimeoutException e) {
            if (serverSocket != null)
                serverSocket.close();
            // Stopped while waiting: the setup ends as a failed connection, which is not
            // restarted.
            if (!isSharing)
                throw new IOException("Stopped");
            Helper.log(Log.ERROR, TAG, "Time Out, Trying again");
            setUpNetwork(source);
        }
    }

    /**
     * Blocks on network I/O and sleeps, so it runs off the main thread; bufferReceived and closed
     * are called on that same thread.
     */
    public void startSharing(int source) {
        // A time out ends a session like any other exit, and the loop then starts a new one.
        boolean restart;
        do {
            restart = false;
            isSharing = true;
            Helper.log(Log.INFO, TAG, "Starts");
            AudioTrack audio = null;
            byte[] buffer;
            try {
                setUpNetwork(source);
                buffer = new byte[bufferSize];
                // The stream is played as 44100 Hz mono 16-bit PCM, so getSampleRate reports 44100
                // once sharing has started.
                sampleRate = 44100;
                Helper.log(Log.INFO, TAG, "Sample Rate: " + sampleRate);
                // The smallest buffer the AudioTrack accepts is also the chunk size of each read
                // below.
                int minBuffer = AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Helper.log(Log.INFO, TAG, "MinBuffer: " + minBuffer);
                audio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO
                        , AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);
                audio.play();
                int bytes;
                Helper.log(Log.INFO, TAG, "Receiving Bytes....");
                while (true) {
                    int counting = 0;
                    // Polls every 100 ms until a whole chunk is buffered; counting reaches 26 after 26
                    // sleeps, about 2.6 s, and the next check throws the timeout that restarts
                    // sharing.
                    while (reader.available() < minBuffer && isSharing) {
                        try {
                            if (counting > 25) {
                                Helper.log(Log.ERROR, TAG, "Throw time out ex");
                                throw new SocketTimeoutException("Time out");
                            }
                            Helper.log(Log.ERROR, TAG, "Going to sleep 100ms");
                            Thread.sleep(100);
                            counting++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Checked after the wait so a stop exits without one more read.
                    if (!isSharing)
                        break;
                    // May return fewer than minBuffer bytes; only the bytes actually read are played
                    // and passed on.
                    bytes = reader.read(buffer, 0, minBuffer);
                    if (bytes == -1)
                        break;
                    audio.write(buffer, 0, bytes);
                    // The same array is reused on the next pass, so a listener that keeps the data
                    // must copy it.
                    iAudioSharing.bufferReceived(buffer, 0, bytes);
                    Helper.log(Log.DEBUG, TAG, "Bytes Received: " + bytes);
                }
            } catch (IllegalStateException e) {
                // Toasts are shown through the handler because this code runs on the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.some_thing_wrong_happened), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (SocketTimeoutException e) {
                //restart the sharing after a time out
                stopSharing();
                // The new session starts once this one is cleaned up below; closed() is told
                // only when the last one ends.
                restart = true;
                Helper.log(Log.ERROR, TAG, "Time Out");
            } catch (IOException e) {
                //connection failed, cleaned up below
            } finally {
                // stop() throws IllegalStateException on a track that never initialised; that case is
                // ignored so the stream still gets closed.
                if (audio != null)
                    try {
                        audio.stop();
                    } catch (IllegalStateException ignored) {
                    } finally {
                        audio.release();
                    }
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        } while (restart);
        // Runs on every exit path, normal end or caught error, so the owner is always told the
        // session is over.
        isSharing = false;
        iAudioSharing.closed();
    }

    /**
     * The argument is the source type (MIC or ALL), which GetSources reads as params[0].
     */
    public void loadSources(int type) {
        new GetSources().execute(type);
    }


    //show the audio tips unless the user chose not to see them again
    public static void showTips(final Context context) {
        // The dialog is shown on every call until the user ticks the prompt and dismisses it; any
        // button stores the tick state under "audio_tips".
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_tips", false)) {
            new MaterialDialog.Builder(context)
                    .title(R.string.tips)
                    .content(R.string.audio_tips)
                    .checkBoxPrompt(context.getString(R.string.dont_ask_me_again), false, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        }
                    })
                    .positiveText(context.getString(R.string.ok))
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putBoolean("audio_tips", dialog.isPromptCheckBoxChecked())
                                    .apply();
                        }
                    }).show();

        }
    }

    /**
     * bufferReceived and closed come from the streaming thread; deviceChoose comes from the source
     * dialog on the UI thread.
     */
    public interface IAudioSharing {
        void bufferReceived(byte[] bytes, int offset, int length);

        void closed();

        void deviceChoose(int position);
    }

    /**
     * Its reader and type fields are separate from the outer class's fields of the same names.
     */
    private class GetSources extends AsyncTask<Integer, String, Void> {
        private List<String> names;
        private SweetAlertDialog progressDialog;
        private BufferedReader reader;
        private int type;

        /**
         * Same handshake as the outer setUpNetwork, without a read timeout, so readLine waits
         * until the PC sends a line or closes.
         */
        private void setUpNetwork() throws IOException {
            //send request
            AudioSharing.this.write(Operation.Types.AUDIO_SHARING, Operation.Values.LOAD_AUDIO_SOURCES);
            ServerSocket serverSocket = null;
            try {
                serverSocket = new ServerSocket(PORT);
                serverSocket.setSoTimeout(5000);
                Socket socket = serverSocket.accept();
                //speed
                socket.setTcpNoDelay(true);
                //setup buffer reader
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                serverSocket.close();
            } catch (SocketTimeoutException e) {
                if (serverSocket != null)
                    serverSocket.close();
                setUpNetwork();
            }
        }


        private void showSources() {
            new MaterialDialog.Builder(context)
                    .title(type == ALL ? R.string.choose_audio : R.string.choose_mic)
                    .items(names)
                    .iconRes(type == ALL ? R.mipmap.ic_audio : R.mipmap.record_mic)
                    .limitIconToDefaultSize()
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            int newWhich = which;
                            // With ALL, item 0 is the local "Speaker" entry, so it becomes -1 and
                            // the PC's names map from 0; picking item 2 sends 1.
                            if (type == ALL)
                                newWhich += -1;
                            iAudioSharing.deviceChoose(newWhich);
                        }
                    })
                    .show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before doInBackground starts, so it is ready for the
            // "Speaker" entry and the progress updates.
            names = new ArrayList<>();
            progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.getProgressHelper().setBarColor(Helper.getColor(context, R.color.colorAccent));
            progressDialog.setTitleText(context.getString(R.string.getting_audio_sources));
            progressDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // cancel(true) interrupts the background work, and a cancelled task skips
                    // onPostExecute, so no list dialog follows.
                    GetSources.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            type = params[0];
            try {
                setUpNetwork();
                // Added before any line is read, so "Speaker" is always the first item.
                if (type == AudioSharing.ALL)
                    names.add("Speaker");
                String line;
                // Each line is one source name; the loop ends when the PC closes the connection.
                while ((line = reader.readLine()) != null) {
                    // Names are handed to onProgressUpdate so the list grows on the UI thread.
                    publishProgress(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            names.add(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // The dialog is shown even after an IOException, with only the names received so far.
            showSources();
        }
    }

}
