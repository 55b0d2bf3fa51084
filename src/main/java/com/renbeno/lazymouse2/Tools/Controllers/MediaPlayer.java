/*
 * Maps media menu selections to integer actions that Controller hex-encodes and queues to its
 * sending thread; ids not listed send nothing.
 */
package com.renbeno.lazymouse2.Tools.Controllers;

import android.view.MenuItem;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.R;

/**
 * The media player menu handler
 */
public class MediaPlayer extends Controller {
  public MediaPlayer(String ip) {
    super(ip);
  }

  @Override
  public void itemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Play and pause share one action, so both send the same code.
      case R.id.play:
      case R.id.pause:
        // Sent as the hex string "b3", because 179 becomes b3.
        sendOperation(Operation.Types.MEDIA_PLAYER, 179);
        break;
      case R.id.Stop:
        sendOperation(Operation.Types.MEDIA_PLAYER, 178);
        break;
      case R.id.mute:
        sendOperation(Operation.Types.MEDIA_PLAYER, 173);
        break;
      case R.id.next:
        sendOperation(Operation.Types.MEDIA_PLAYER, 176);
        break;
      case R.id.previous:
        sendOperation(Operation.Types.MEDIA_PLAYER, 177);
        break;
      case R.id.volUp:
        sendOperation(Operation.Types.MEDIA_PLAYER, 175);
        break;
      case R.id.volDown:
        sendOperation(Operation.Types.MEDIA_PLAYER, 174);
        break;
    }
  }
}
