/*
 * Lets pages from ORIGIN stream a file into the app cache in base64 chunks and then hand it to the
 * Android share chooser. A single export at a time lives in the stream, active, token, expected,
 * written, started and mime fields: begin creates the file and token, chunk appends bytes, finish
 * closes it and launches the chooser, and cancel tears everything down. A main-looper timer calls
 * cancel 60 seconds after begin, and navigation or plugin destruction also cancel. Every reply
 * goes back through the same message proxy with the request id and either a value or an error
 * text.
 */
package de.lanrito.huelle;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeFiles")
public class NativeFilesPlugin extends Plugin {
  private static final String ORIGIN = "https://suite.example";
  /**
   * 64 MiB, that is 67108864 bytes, the largest size begin accepts.
   */
  private static final long LIMIT = 64L * 1024 * 1024;
  private FileOutputStream stream;
  private File active;
  private String token;
  private long expected;
  private long written;
  private long started;
  private String mime;
  private final Handler timer = new Handler(Looper.getMainLooper());
  /**
   * One shared Runnable instance is used so removeCallbacks can withdraw exactly the pending
   * expiry.
   */
  private final Runnable expire = this::cancel;

  public void navigationStarted() {
    cancel();
  }

  /**
   * Every step checks for null, so this may run with no export open; it removes the partial file
   * but leaves its UUID folder for the stale sweep.
   */
  private void cancel() {
    timer.removeCallbacks(expire);
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (Exception ignored) {
    }
    stream = null;
    if (active != null) {
      active.delete();
    }
    active = null;
    token = null;
  }

  @Override
  public void load() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
      || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      return;
    }
    try {
      String script;
      try (var input = getContext().getAssets().open("native-files/bridge.js")) {
        var output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        script = output.toString("UTF-8");
      }
      WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeFiles", Collections.singleton(ORIGIN), (view, message, sourceOrigin, isMain, proxy) -> {
        // Requests failing the frame or origin checks return with no reply at all.
        if (!isMain || !AppAuthRules.origin(sourceOrigin.toString(), ORIGIN) || !AppAuthRules.origin(view.getUrl(), ORIGIN)) return;
        JSONObject response = new JSONObject();
        // Rejected or malformed requests must not abort an export that is still running.
        boolean accepted = false;
        try {
          JSONObject payload = new JSONObject(message.getData());
          String id = payload.getString("id");
          // An id other than one to twelve digits also gets no reply, since there is no id to
          // attach to a response.
          if (!id.matches("[0-9]{1,12}")) return;
          response.put("id", id);
          String command = payload.getString("action");
          if (command.equals("begin")) {
            // A second begin within 60 seconds of a live export is refused; accepted is still
            // false, so the catch block leaves the running export intact.
            if (token != null && System.currentTimeMillis() - started < 60000) throw new Exception("busy");
            // Reaching here means any earlier export is older than 60 seconds or absent, so it is
            // discarded before the new one starts.
            cancel();
            accepted = true;
            String name = payload.getString("name");
            long size = payload.getLong("size");
            if (!ExportRules.validName(name) || size < 0 || size > LIMIT) throw new Exception("file");
            File root = new File(getContext().getCacheDir(), "exports");
            root.mkdirs();
            // Remove export folders older than a day.
            File[] stale = root.listFiles();
            // Each folder older than 86400000 ms, one day, is emptied one level deep and then
            // deleted; nested subfolders would keep it from being deleted.
            if (stale != null) for (File old : stale) if (old.lastModified() < System.currentTimeMillis() - 86400000L) {
              File[] children = old.listFiles();
              if (children != null) for (File child : children) child.delete();
              old.delete();
            }
            File folder = new File(root, UUID.randomUUID().toString());
            folder.mkdirs();
            active = new File(folder, name);
            stream = new FileOutputStream(active);
            token = UUID.randomUUID().toString();
            expected = size;
            written = 0;
            started = System.currentTimeMillis();
            // Timestamp and timer both start here; the chunk path also compares against started,
            // so an expired token is refused even before the timer fires.
            timer.postDelayed(expire, 60000);
            mime = payload.optString("type", "application/octet-stream");
            // A type outside plain type/subtype characters, such as one with parameters like
            // "text/plain; charset=x", falls back to octet-stream.
            if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) mime = "application/octet-stream";
            response.put("value", token);
          } else {
            // From here on, accepted is true, so any failure in cancel, chunk or finish discards
            // the export.
            if (token == null || !token.equals(payload.optString("token")) || System.currentTimeMillis() - started > 60000) {
              throw new Exception("expired");
            }
            accepted = true;
            if (command.equals("cancel")) {
              cancel();
              response.put("value", true);
            } else if (command.equals("chunk")) {
              String chunk = payload.getString("data");
              // The limit applies to base64 text: 262144 characters decode to at most 196608 bytes
              // per chunk.
              if (chunk.length() > 262144) throw new Exception("chunk");
              byte[] data = Base64.decode(chunk, Base64.NO_WRAP);
              // With expected 10 and written 6, a 5-byte chunk gives 11 > 10, so it throws and the
              // accepted path cancels and deletes the file.
              if (written + data.length > expected) throw new Exception("size");
              stream.write(data);
              written += data.length;
              response.put("value", true);
            } else if (command.equals("finish")) {
              if (written != expected) throw new Exception("incomplete");
              stream.close();
              stream = null;
              Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", active);
              Intent intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              intent.setClipData(ClipData.newRawUri("Export", uri));
              getActivity().startActivity(Intent.createChooser(intent, "Datei speichern oder teilen"));
              // Clearing active before any later cancel keeps the shared file from being deleted
              // while the chooser target reads it; the stale sweep removes it a day later.
              active = null;
              token = null;
              timer.removeCallbacks(expire);
              response.put("value", true);
            } else throw new Exception("action");
          }
        } catch (Exception ignored) {
          // Only requests that held a valid token, or a begin that got past the busy check, reset
          // the export.
          if (accepted) cancel();
          try {
            response.put("error", "Datei konnte nicht exportiert werden. Bitte erneut versuchen.");
          } catch (Exception ignoredAgain) {
          }
        }
        // A reply is posted for every request that passed the id check, including failed ones.
        proxy.postMessage(response.toString());
      });
      JSONObject config = new JSONObject().put("origin", ORIGIN);
      WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script + "(" + config + ");", Collections.singleton(ORIGIN));
    } catch (Exception ignored) {
      // Setup failure also resets any export state, though none can exist before the listener is
      // registered.
      cancel();
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Closes the stream and deletes an unfinished file when the plugin is torn down.
    cancel();
  }
}
