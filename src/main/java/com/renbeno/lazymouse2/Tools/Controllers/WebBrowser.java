/*
 * Maps browser menu selections to integer actions sent under WEB_BROWSER, hex-encoded by
 * Controller; unlisted ids send nothing.
 */
package com.renbeno.lazymouse2.Tools.Controllers;

import android.view.MenuItem;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.R;

/**
 * WebBrowser Menu handler
 */
public class WebBrowser extends Controller {
  public WebBrowser(String ip) {
    super(ip);
  }

  @Override
  public void itemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.webBack:
        // Example: 166 is sent as "a6".
        sendOperation(Operation.Types.WEB_BROWSER, 166);
        break;
      case R.id.webFroward:
        sendOperation(Operation.Types.WEB_BROWSER, 167);
        break;
      case R.id.webRefresh:
        sendOperation(Operation.Types.WEB_BROWSER, 168);
        break;
      // The same Stop id sends a different code here than in MediaPlayer, because each controller
      // reads only its own menu.
      case R.id.Stop:
        sendOperation(Operation.Types.WEB_BROWSER, 169);
        break;
      case R.id.fav:
        sendOperation(Operation.Types.WEB_BROWSER, 171);
        break;
      case R.id.home:
        sendOperation(Operation.Types.WEB_BROWSER, 172);
        break;
    }
  }
}
