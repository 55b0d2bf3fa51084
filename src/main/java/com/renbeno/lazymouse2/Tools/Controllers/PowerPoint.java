package com.renbeno.lazymouse2.Tools.Controllers;

import android.view.MenuItem;

import com.renbeno.lazymouse2.R;

/**
 * PowerPoint Menu handler
 */
public class PowerPoint extends Controller {
  public PowerPoint(String ip) {
    super(ip);
  }

  @Override
  public void itemSelected(MenuItem item) {
    // Slide actions are operation 26 with literal string values; next, previous and start map to
    // "0", "1" and "2".
    switch (item.getItemId()) {
      case R.id.powerNext:
        sendOperation(26, "0");
        break;
      case R.id.powerPrev:
        sendOperation(26, "1");
        break;
      case R.id.powerStart:
        sendOperation(26, "2");
        break;
    }
  }
}
