/*
 * Maps presentation menu selections to the next slide, previous slide and slideshow values of the
 * POWER_POINT operation, and ignores other ids.
 */
package com.renbeno.lazymouse2.Tools.Controllers;

import android.view.MenuItem;

import com.renbeno.lazymouse2.Connection.Operation;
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
    switch (item.getItemId()) {
      case R.id.powerNext:
        sendOperation(Operation.Types.POWER_POINT, Operation.Values.NEXT_SLIDE);
        break;
      case R.id.powerPrev:
        sendOperation(Operation.Types.POWER_POINT, Operation.Values.PREV_SLIDE);
        break;
      case R.id.powerStart:
        // The constant is used under its existing name.
        sendOperation(Operation.Types.POWER_POINT, Operation.Values.SlIDE_SHIOW);
        break;
    }
  }
}
