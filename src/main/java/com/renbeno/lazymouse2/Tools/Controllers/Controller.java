package com.renbeno.lazymouse2.Tools.Controllers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;

/**
 * The controller that will be used from Power, PowerPoint , WebBrowser and MediaPlayer
 */
public abstract class Controller extends UdpConnection {
  private SendingThread sendingThread;

  public Controller(String ip) {
    super(ip, false);
  }

  /**
   * Runs the sending thread
   */
  public void start() {
    sendingThread = new SendingThread();
    sendingThread.start();
  }

  /**
   * Stops the sending thread
   */
  public void stop() {
    // Quits the looper once the operations sent before are out, which ends the thread; it is a
    // no-op before start.
    if (sendingThread != null && sendingThread.isAlive() && sendingThread.handler != null)
      sendingThread.handler.post(new Runnable() {
        @Override
        public void run() {
          Looper.myLooper().quit();
        }
      });
  }

  /**
   * Implemented in each controller class to send the specific operations
   *
   * @param item the selected menu item in this Ui
   */
  public abstract void itemSelected(MenuItem item);

  /**
   * Sends an operation with constants
   *
   * @param operation the main operation id
   * @param action    the action inside the main operation
   */
  protected void sendOperation(int operation, int action) {
    // The action is sent as lowercase hex, e.g. 179 becomes "b3".
    sendOperation(new Operation(operation, Integer.toHexString(action)));
  }

  /**
   * Sends an operation with custom values
   *
   * @param operation the main operation id
   * @param values    the values that the server needs
   */
  protected void sendOperation(int operation, String values) {
    sendOperation(new Operation(operation, values));
  }

  /**
   * The main operation that takes an operation and send it to pc
   *
   * @param operation the operation to send
   */
  protected void sendOperation(Operation operation) {
    // Operations sent before start, after the thread dies, or before its handler exists are
    // silently dropped.
    if (sendingThread != null && sendingThread.isAlive() && sendingThread.handler != null) {
      Message message = Message.obtain(sendingThread.handler);
      message.obj = operation;
      message.sendToTarget();
    }
  }

  /**
   * Sending thread that use handler to get the sent value from the view
   * and send it to the server
   */
  private class SendingThread extends Thread {
    /**
     * Assigned on the sending thread after Looper.prepare, so other threads may briefly see null.
     */
    public Handler handler;

    @Override
    public void run() {
      super.run();
      Looper.prepare();
      handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          Operation op = (Operation) msg.obj;
          // Messages are handled one at a time in arrival order on this thread.
          write(op);
        }
      };
      Looper.loop();
    }
  }
}
