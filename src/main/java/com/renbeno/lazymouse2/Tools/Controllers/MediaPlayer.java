package com.renbeno.lazymouse2.Tools.Controllers;

import android.view.MenuItem;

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
    // Play and pause share one action value, so the pc side toggles; all media actions use
    // operation 20.
    switch (item.getItemId()) {
      case R.id.play:
      case R.id.pause:
        sendOperation(20, 179);
        break;
      case R.id.Stop:
        sendOperation(20, 178);
        break;
      case R.id.mute:
        sendOperation(20, 173);
        break;
      case R.id.next:
        sendOperation(20, 176);
        break;
      case R.id.previous:
        sendOperation(20, 177);
        break;
      case R.id.volUp:
        sendOperation(20, 175);
        break;
      case R.id.volDown:
        sendOperation(20, 174);
        break;
    }
  }
}
