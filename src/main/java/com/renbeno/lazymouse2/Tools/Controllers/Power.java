/*
 * Maps power menu selections to the shutdown, restart and sleep values of the POWER operation; any
 * other id sends nothing.
 */
package com.renbeno.lazymouse2.Tools.Controllers;

import android.view.MenuItem;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.R;

/**
 * The Power Menu Handler
 */
public class Power extends Controller {
  public Power(String ip) {
    super(ip);
  }

  @Override
  public void itemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.shutDown:
        // Nothing is sent unless the controller's sending thread was started.
        sendOperation(Operation.Types.POWER, Operation.Values.SHUT_DOWN);
        break;
      case R.id.restart:
        sendOperation(Operation.Types.POWER, Operation.Values.RESTART);
        break;
      case R.id.sleep:
        sendOperation(Operation.Types.POWER, Operation.Values.SLEEP);
        break;
    }
  }
}
