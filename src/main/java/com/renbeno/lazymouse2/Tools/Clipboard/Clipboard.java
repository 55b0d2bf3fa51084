/*
 * Fetches the paired computer's clipboard and shows it on the phone. getClipboard runs
 * GetClipboard in the background. That task sends a CLIPBOARD request over the inherited UDP
 * connection, waits for the computer to connect back over TCP, and reads a first line naming the
 * kind of content, followed by the content lines. Text and image results go through
 * clipBoardStringArrived, which switches on the shared type field to show a copy/share dialog or
 * open the capture screen. File lists open the file explorer tool. The type field is written by
 * setType and by the reader, and it is reset after display.
 */
package com.renbeno.lazymouse2.Tools.Clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Connection.UdpConnection;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.FilesAdapter;
import com.renbeno.lazymouse2.Tools.Image.CaptureDialogActivity;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handle Clipboard Operations.
 */
public class Clipboard extends UdpConnection {
  private static final String TAG = "CPB";
  private static final String TEXT_EVENT = "clipboard_text";
  private static final String FILE_EVENT = "clipboard_file";
  private static final String IMAGE = "image";
  private static final String TEXT = "text";
  private static final String FILES = "files";
  private boolean isGettingClipboard;
  /**
   * Kind of pending content: TEXT, IMAGE or FILES. Null means nothing was received or set yet, and
   * an empty string means the last content was already shown.
   */
  private String type;
  private Context context;
  private Device device;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * this object.
   */
  private Handler handler;
  private FirebaseAnalytics firebaseAnalytics;

  public Clipboard(Context context, Device device) {
    super(device.getIp(), false);
    this.context = context;
    this.device = device;
    this.handler = new Handler();
    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }

  /**
   * Shows the received text
   *
   * @param text the value from pc
   */
  private void showText(final String text) {
    Answers.getInstance().logCustom(new CustomEvent("Clipboard").putCustomAttribute("Type", "Text")
        .putCustomAttribute("Text Length", text.length()));
    Bundle bundle = new Bundle();
    bundle.putInt("length", text.length());
    com.renbeno.lazymouse2.Helper.logEvent(firebaseAnalytics, "clip_text", bundle);
    new MaterialDialog.Builder(context).title(R.string.text_found).titleGravity
        (GravityEnum.CENTER).content(text).positiveText(R.string.copy).onPositive(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService
            (Context.CLIPBOARD_SERVICE);
        ClipData clip = new ClipData("Lazy Mouse", new String[]{"text/*"}, new ClipData.Item(text));
        clipboard.setPrimaryClip(clip);// Set the clipboard
        Toast.makeText(context, R.string.cpd, Toast.LENGTH_LONG).show();
      }
    }).negativeText(R.string.share).onNegative(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // Shares the text through a chooser instead of the clipboard.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.setType("text/*");
        context.startActivity(Intent.createChooser(i, context.getString(R.string
            .choose_app)));
      }
    }).cancelable(true).canceledOnTouchOutside(true).show();
  }

  /**
   * Shows the received image bitmap
   *
   * @param resolution the value from server
   */
  private void showImage(final String resolution) {
    Answers.getInstance().logCustom(new CustomEvent("Clipboard").putCustomAttribute("Type",
        "Image"));
    Bundle bundle = new Bundle();
    bundle.putString("resolution", resolution);
    com.renbeno.lazymouse2.Helper.logEvent(firebaseAnalytics, "clip_image", bundle);
    // The resolution only feeds analytics; the activity gets the device and a type_key of 3 rather
    // than any image data.
    Intent showImageIntent = new Intent(context, CaptureDialogActivity.class);
    showImageIntent.putExtra("device_key", device);
    showImageIntent.putExtra("type_key", 3);
    context.startActivity(showImageIntent);
  }

  /**
   * Opens the received files in the file explorer tool
   *
   * @param files list of files received from server
   */
  private void showFiles(List<FilesAdapter.PcFile> files) {
    // An empty list opens nothing and logs nothing.
    if (files.size() > 0) {
      Answers.getInstance().logCustom(new CustomEvent("Clipboard").putCustomAttribute("Type",
          "Files").putCustomAttribute("Files Count", files.size()));
      Bundle bundle = new Bundle();
      bundle.putInt("count", files.size());
      com.renbeno.lazymouse2.Helper.logEvent(firebaseAnalytics, "clip_files", bundle);
      Intent clipboardEx = new Intent(context, ToolActivity.class);
      clipboardEx.putExtra("device_key", device);
      clipboardEx.putExtra("tool_tag_key", "clipboard_files");
      clipboardEx.putExtra("tool_title_key", context.getString(R.string.file_explorer));
      // The list reaches ToolActivity through this static field rather than the intent, so it must
      // be set before startActivity.
      ToolActivity.clipboardFiles = files;
      context.startActivity(clipboardEx);
    }
  }

  /**
   * Set the type of the data gonna received
   *
   * @param type one of the constants([TEXT,IMAGE,FILES])
   */
  public void setType(String type) {
    this.type = type;
    Helper.log(Log.ERROR, "Type", type);
  }

  /**
   * Called when the clipboard values arrives and shows it
   *
   * @param value the value that we got from server
   */
  public void clipBoardStringArrived(final String value) {
    // Display is posted to the handler, so the dialog runs on the handler's thread whichever
    // thread calls this; the log line below may run first.
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          if (type != null) {
            switch (type) {
              case TEXT:
                showText(value);
                break;
              case IMAGE:
                showImage(value);
                break;
            }
            // Resetting to an empty string matches neither case, so a repeated arrival without a
            // new setType shows nothing and skips the null toast.
            type = "";
          } else {
            Toast.makeText(context, R.string.plz_copy_any_thing_first, Toast
                .LENGTH_LONG).show();
          }
        } catch (WindowManager.BadTokenException ignored) {
        }
      }
    });
    Helper.log(Log.ERROR, "DataArrived", value);
  }

  public void getClipboard() {
    // A fresh task each call, because an AsyncTask instance can execute only once.
    new GetClipboard().execute();
  }

  /**
   * Gets the clipboard data from the pc while showing a progress dialog
   */
  private class GetClipboard extends AsyncTask<Void, String, Boolean> {
    private SweetAlertDialog progressDialog;
    /**
     * Created only when the first line names FILES, and it stays null otherwise.
     */
    private List<FilesAdapter.PcFile> files;
    private BufferedReader reader;
    /**
     * Collects text or image content across lines before it is handed to clipBoardStringArrived.
     */
    private StringBuilder finalValue = new StringBuilder();

    /**
     * On success, leaves reader attached to a TCP connection from the device's IP. It returns
     * early with reader unset if the task is cancelled, which the caller's loop handles by
     * checking isCancelled first.
     */
    private void setUpNetwork(AsyncTask asyncTask) throws IOException {
      if (asyncTask.isCancelled()) {
        return;
      }
      // Sent again on every retry, so the computer is asked anew each time a wait times out.
      write(Operation.Types.CLIPBOARD, "");
      InetAddress pcAddress = InetAddress.getByName(device.getIp());
      ServerSocket serverSocket = null;
      try {
        // Each accept below waits at most 5000 ms, and a timeout lands in the catch that triggers
        // a retry.
        serverSocket = new ServerSocket(19998);
        try {
          serverSocket.setSoTimeout(5000);
          Socket socket = serverSocket.accept();
          // Only the paired pc may deliver the clipboard content
          while (!pcAddress.equals(socket.getInetAddress())) {
            // Connections from other addresses are closed and the wait continues, with a cancel
            // check between accepts.
            socket.close();
            if (asyncTask.isCancelled()) {
              serverSocket.close();
              return;
            }
            socket = serverSocket.accept();
          }
          socket.setTcpNoDelay(true);
          reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          // Closing the listener leaves the accepted socket and reader open.
          serverSocket.close();
          return;
        } catch (SocketTimeoutException ignored) {
        }
      } catch (SocketTimeoutException ignored1) {
      }
      // No connection from the pc yet, ask again; an error of the retry reaches the caller
      if (serverSocket != null) {
        // Closed before retrying so the next call can bind the same port again.
        serverSocket.close();
      }
      setUpNetwork(asyncTask);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
      progressDialog.getProgressHelper().setBarColor(Helper.getColor(context, R
          .color.colorAccent));
      progressDialog.setCancelable(true);
      progressDialog.setCanceledOnTouchOutside(true);
      progressDialog.setTitleText(context.getResources().getString(R.string.loading));
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // cancel(false) does not interrupt; the accept loop and the read loop notice it through
          // isCancelled, so a cancel during a wait takes effect within one timeout.
          GetClipboard.this.cancel(false);
        }
      });
      progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        setUpNetwork(this);
        String humanValue;
        // Starts at -1 so the first line read becomes index 0, the type header.
        int counter = -1;
        while (!isCancelled() && (humanValue = reader.readLine()) != null) {
          counter++;
          // Example: lines "text", "hello", "world" set type to text and leave finalValue as
          // "hello\nworld\n".
          if (counter == 0) {
            type = humanValue;
            if (type.equals(FILES)) {
              files = new ArrayList<>();
            }
            continue;
          }
          if (!type.equals(FILES)) {
            if (type.equals(TEXT)) {
              humanValue += "\n";
            }
            // Image content, the resolution value, is appended without an added newline.
            finalValue.append(humanValue);
          } else {
            // Each later line describes one file and is parsed into a PcFile.
            files.add(FilesAdapter.PcFile.getPcFileFromValues(humanValue));
          }
        }
        // Returns true whenever a header was read, even with no content lines after it.
        if (type != null) {
          return true;
        } else {
          return false;
        }
      } catch (IOException e) {
        e.printStackTrace();
        // Any network failure, including a failed bind, ends as false and shows the
        // copy_some_first toast.
        return false;
      }
    }

    @Override
    protected void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean resultIsNotEmpty) {
      super.onPostExecute(resultIsNotEmpty);
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      if (resultIsNotEmpty) {
        // Text and image go through the shared type dispatch; file lists open directly.
        if (!type.equals(FILES) && finalValue != null) {
          clipBoardStringArrived(finalValue.toString());
        } else if (files != null) {
          showFiles(files);
        }
      } else {
        Toast.makeText(context, R.string.copy_some_first, Toast.LENGTH_LONG)
            .show();
      }
    }
  }
}
