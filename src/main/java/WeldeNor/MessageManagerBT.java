package WeldeNor;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads lines from the reader and forwards each one to the handler as what=1 with the key "nmea".
 */
public class MessageManagerBT extends Thread {

  // Inizializzo le variabili di connessione (IO)
  private BluetoothSocket btConnectedSocket;
  private OutputStream outStream;
  private InputStream inStream;
  private EditText txtLog;
  private static final String TAG = "MessageListener thread";
  private BufferedReader inputBR;
  private volatile boolean run = true;
  private Handler handler;

  public MessageManagerBT(BufferedReader inBuffer, Handler msgHandler) throws IOException {
  	inputBR = inBuffer;
  	handler = msgHandler;
  }

  private void log(String msg) {
  	System.out.print(msg);
  }

  public void run() {
  	// cancel() is seen only after the current blocking readLine returns.
  	while (run) {
  	  try
  	  {
  		String nmea = inputBR.readLine();
  		// End of stream: the remote device has disconnected.
  		if (nmea == null) break;
  		log(nmea);
        Bundle b = new Bundle(4); // creo un bundle di 4 elementi
        b.putString("nmea", nmea);
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.setData(b);
        handler.sendMessage(msg);
  	  } 
  	  catch(IOException e)
      {
        // A read error means the socket is broken or closed, so the loop ends.
        log("error while reading from bt socket");
        run = false;
      }
  	}
  }

  public void cancel() {
  	run = false;
  }
}
