/*
 * Robolectric tests that drive the app from login through starting, signing, finishing, previewing
 * and sending a parte, then poll the server's database snapshot from `serverDb()` for the uploaded
 * parte, signature file, link and report mail. A final test simulates a boot broadcast with the
 * static `Session`, `Ajax`, `BootReceiver` and `AlarmReceiver` fields reset. It then fires the
 * scheduled alarm to re-upload a failed signature and photo, the photo going through a local relay
 * that fails one chunk. Helpers find list rows by text, draw on the signature pad with touch
 * events, capture the `ResumenActivity` launch intent and accept the likesend dialog.
 * `openResumen` stores the intent in `lastResumen`, which `enviar` hands back to `MainActivity`,
 * so each `enviar` opens its own preview first.
 */
package com.ixtavan.aqtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ixtavan.aqtask.fragments.FragmentForm;
import com.ixtavan.aqtask.fragments.form.FragmentFirma;
import com.ixtavan.aqtask.model.FirmasDB;
import com.ixtavan.aqtask.model.ImagesDB;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.FileUtils;
import com.ixtavan.aqtask.utils.Notifications;
import com.ixtavan.aqtask.utils.Session;
import com.ixtavan.aqtask.views.SignatureViewSc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.function.Predicate;

/** Issue 7: sign and finish a parte, preview and send it, and the uploads that follow. */
public class SendJobsTest extends AppTestBase {

    /**
     * Walks parte 1001 through Iniciar, signing, clearing and re-signing, recipient fields,
     * status, Terminar and Send. It checks the draft's end time and coordinates, and that the
     * services list still shows its items after sending.
     */
    @Test
    public void firmaSignsFinishesAndShowsSend() throws Exception {
        MainActivity main = loginToMain();
        // Fine location is granted before the form opens, so the fix delivered after Iniciar can
        // be recorded.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FragmentForm form = openParte(main, main.findViewById(R.id.flContent), "1001");
        FragmentFirma firma = startAndShowFirma(form);
        fix(main, 40.4168, -3.7038);
        // optDouble defaults to 0, so a non-zero ltstart means the start fix has reached the
        // draft.
        idleUntil(() -> draft("1001").optDouble("ltstart", 0) != 0);
        View v = firma.getView();
        SignatureViewSc pad = v.findViewById(R.id.signature_view);
        sign(pad);
        assertFalse(pad.isBitmapEmpty());
        // Clear must empty the pad, and a second stroke must then yield a non-null signature from
        // getfirma.
        v.findViewById(R.id.clear).performClick();
        assertTrue(pad.isBitmapEmpty());
        sign(pad);
        assertTrue(firma.getfirma() != null);

        ((EditText) v.findViewById(R.id.receptor)).setText("Pedro Ruiz");
        ((EditText) v.findViewById(R.id.nif)).setText("12345678Z");
        CheckBox chmail = v.findViewById(R.id.chmail);
        // Ticking chmail reveals the contact field that takes the report mail address.
        chmail.performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.contacto).getVisibility());
        ((EditText) v.findViewById(R.id.contacto)).setText("pedro.ruiz@example.com");
        Spinner estado = v.findViewById(R.id.estado);
        // The status spinner's adapter is filled later, so selecting before it exists would have
        // no effect.
        idleUntil(() -> estado.getAdapter() != null);
        // Index 2 is the entry the assertions below expect to map to StatusCode "C".
        estado.setSelection(2);
        // Idling lets the selection listener run and write into Session.parte before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        JSONObject p = Session.parte.getJSONObject("p");
        assertEquals("Pedro Ruiz", p.getString("ContactPerson"));
        assertEquals("12345678Z", p.getString("ContactVATNumber"));
        assertEquals("C", p.getString("StatusCode"));
        // The mail lands on the top level of Session.parte as "ml", not inside "p" with the other
        // fields.
        assertEquals("pedro.ruiz@example.com", Session.parte.getString("ml"));

        assertEquals(View.VISIBLE, v.findViewById(R.id.finish).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.send).getVisibility());
        // The draft's timeend is later required to be at least 60000 ms past this moment.
        long before = System.currentTimeMillis();
        // the phone has its network location on too, and no fix cached for the tracker Terminar starts
        LocationManager lm = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        v.findViewById(R.id.finish).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.finish).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.send).getVisibility());
        // The tracker Terminar starts first reads the last known fix on a pool thread; the new fix
        // comes after it, as it would on a device.
        long settle = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settle);
        // An accurate GPS fix and a coarse network one whose update tasks both run before either
        // result reaches the main thread: the form keeps the accepted fix.
        java.util.List<Runnable> pool = new java.util.ArrayList<>();
        // Every AsyncTask submitted now goes into this list unrun, so both location updates are
        // queued before either completes.
        ShadowPausedAsyncTask.overrideExecutor(pool::add);
        fix(main, 40.4168, -3.7038);
        Location coarse = new Location(LocationManager.NETWORK_PROVIDER);
        coarse.setLatitude(41.0);
        coarse.setLongitude(-4.0);
        // 3000 m accuracy against the 5 m of the GPS fix; the draft must end up with the GPS
        // coordinates, not 41.0, -4.0.
        coarse.setAccuracy(3000);
        coarse.setTime(System.currentTimeMillis());
        coarse.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(coarse);
        shadowOf(Looper.getMainLooper()).idle();
        // Passing null restores the default executor for the rest of the run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Exactly two tasks were captured, one per simulated fix.
        assertEquals(2, pool.size());
        // The tasks run in order on the test thread, GPS first, then network.
        pool.forEach(Runnable::run);
        idleUntil(() -> draft("1001").optDouble("ltend", 0) != 0);
        JSONObject d = draft("1001");
        assertTrue(d.getLong("timeend") >= before + 60000L);
        assertEquals(40.4168, d.getDouble("ltend"), 1e-6);
        assertEquals(-3.7038, d.getDouble("lgend"), 1e-6);
        // The report mail entered on the Firma page is stored in the draft under "mails".
        assertEquals("pedro.ruiz@example.com", d.getString("mails"));
        // once sent, the services page still lists the parte's fixed services
        RecyclerView srv = find(form.getView().findViewById(R.id.tableresume), RecyclerView.class::isInstance);
        enviar(main, v);
        idleUntil(() -> main.getString(R.string.oksave).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, srv.getAdapter().getItemCount());
        // A link with tipo -1 for the parte shows the signature upload finished; the signature
        // goes up in many chunks, so the longer wait is used.
        idleLong(() -> link("1001", -1) != null);
    }


    /**
     * Finishes parte 1003, checks the preview's client, description, evaluations, materials and
     * notice time, backs out once with no dialog, then sends and checks the stored parte,
     * signature file, report mail and the return to the main list.
     */
    @Test
    public void resumenPreviewsThenEnviarSendsParteSignatureAndMail() throws Exception {
        MainActivity main = loginToMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FragmentForm form = openParte(main, main.findViewById(R.id.flContent), "1003");
        View v = signAndFinish(form);

        // One-element array used as an out-parameter for the intent that launched the preview.
        Intent[] asked = new Intent[1];
        ResumenActivity resumen = openResumen(main, v, asked);
        assertEquals("Hospital Central", text(resumen, R.id.cliente));
        assertEquals("Evaluar climatizador y bomba de calor", text(resumen, R.id.desctrabajo));
        ViewGroup evals = resumen.findViewById(R.id.evaluaciones);
        // Evaluation rows are added after setup, so their count is awaited.
        idleUntil(() -> evals.getChildCount() == 2);
        assertNotNull(find(evals, x -> x instanceof TextView && ((TextView) x).getText().toString().startsWith("Revisión general (")));
        assertNotNull(find(evals, x -> x instanceof TextView && ((TextView) x).getText().toString().startsWith("Ruidos anómalos:")));
        // A material row reads quantity then name, e.g. "2 Filtro de aire F7".
        assertNotNull(find(resumen.findViewById(R.id.materiales), x -> x instanceof TextView && "2 Filtro de aire F7".equals(((TextView) x).getText().toString())));
        // A notice time with a negative zone offset is shifted back by it.
        JSONObject west = new JSONObject(asked[0].getStringExtra("p"));
        // The /Date(ms-0500)/ form carries milliseconds and a zone offset of minus five hours.
        west.getJSONObject("p").put("NoticeTime", "/Date(1700000000000-0500)/");
        ResumenActivity r = Robolectric.buildActivity(ResumenActivity.class, new Intent(asked[0]).putExtra("p", west.toString())).setup().get();
        // Expected text is 1700000000000 minus 5 × 3,600,000 = 18,000,000 ms, formatted as HH:mm
        // in the default zone.
        assertEquals(new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(1700000000000L - 5 * 3600000L)), text(r, R.id.horaaviso));
        // volver returns without sending
        int dialogs = ShadowDialog.getShownDialogs().size();
        resumen.findViewById(R.id.volver).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(resumen).getResultCode());
        // The cancelled result is delivered to MainActivity as a real return from the preview
        // would be.
        shadowOf(main).receiveResult(asked[0], Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        enviar(main, v);
        idleUntil(() -> main.getString(R.string.oksave).equals(ShadowToast.getTextOfLatestToast()));
        // Both the signature link and the reportmail outbox entry must exist before the server
        // snapshot is read.
        idleLong(() -> link("1003", -1) != null && outbox("1003", "reportmail") != null);
        JSONObject db = serverDb();
        JSONObject stored = db.getJSONObject("partes").getJSONObject("1003");
        assertEquals("Pedro Ruiz", stored.getJSONObject("p").getString("ContactPerson"));
        assertFalse(stored.isNull("ff"));
        // The link's "f" value is the key of the uploaded file in the server's "files" map.
        JSONObject file = db.getJSONObject("files").getJSONObject(String.valueOf(link("1003", -1).getInt("f")));
        assertEquals("image.signature", file.getString("internal_type"));
        assertEquals("Firma de Pedro Ruiz", file.getString("label"));
        assertEquals("pedro.ruiz@example.com", outbox("1003", "reportmail").getString("to"));
        assertTrue(current(main) instanceof com.ixtavan.aqtask.fragments.FragmentMainList);
        // Local firmas rows for the parte are removed once uploaded; noFirma tolerates a closed
        // database while polling.
        idleUntil(() -> noFirma("1003"));
    }

    /**
     * Same send path, but the parte is opened from machine SN-0012's sheet in the machinery
     * section instead of the main list.
     */
    @Test
    public void parteFromMachineSheetIsSentByEnviar() throws Exception {
        MainActivity main = loginToMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavigationView nav = main.findViewById(R.id.nvView);
        nav.getMenu().performIdentifierAction(R.id.maquinaria, 0);
        View root = main.findViewById(R.id.flContent);
        idleUntil(() -> findRow(root, "SN-0012") != null);
        findRow(root, "SN-0012").performClick();
        idleUntil(() -> current(main) instanceof com.ixtavan.aqtask.fragments.FragmentMaquina);
        // The row is searched inside the machine fragment's own view, not the main content frame.
        FragmentForm form = openParte(main, current(main).getView(), "1003");
        View v = signAndFinish(form);
        // This preview is left without a result; enviar opens another one and answers that.
        openResumen(main, v, new Intent[1]);
        enviar(main, v);
        idleLong(() -> link("1003", -1) != null);
        assertEquals("Pedro Ruiz", serverDb().getJSONObject("partes").getJSONObject("1003").getJSONObject("p").getString("ContactPerson"));
    }

    /**
     * NATIVE graphics makes Bitmap compress and BitmapFactory decode real PNG data, so pixel
     * content and decoded sizes matter.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void bootAlarmResendsSignatureThenGalleryToConfiguredServer() throws Exception {
        // Login runs first so the database and storage exist before the app's statics are reset as
        // if in a new process.
        loginToMain();
        Context ctx = context();
        // A signature whose upload failed after the send, and a photo whose upload failed.
        Bitmap bm = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        // a photo's pixels vary, so its PNG takes several 8 KB chunks
        bm.setPixels(new java.util.Random(7).ints(120 * 60).map(c -> c | 0xff000000).toArray(), 0, 120, 0, 0, 120, 60);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteArrayOutputStream sig = new ByteArrayOutputStream();
        // A blank 800×400 bitmap stands as the signature.
        Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, sig);
        FirmasDB.save(ctx, "1001", sig.toByteArray(), "partestrabajo", "1001");
        // sendstatus=1 and a contact name are set before markerror, as after a send whose upload
        // then failed.
        DataBase.getInstance(ctx).mod("update firmas set sendstatus=1,contacto='Pedro Ruiz' where parte='1001'");
        FirmasDB.markerror(ctx, "1001");
        ContentValues cv = new ContentValues();
        cv.put("p", "1001");
        cv.put("tp", 2);
        // saveFile stores the PNG bytes under partes/1001 as 77_0.jpg, and the row points at that
        // path with sended 0.
        cv.put("im", FileUtils.saveFile(ctx, "partes/1001", "77_0.jpg", png.toByteArray()));
        cv.put("sended", 0);
        DataBase.getInstance(ctx).insert("galseria", cv);
        ImagesDB.markerror(ctx, "1001", "partes/1001/77_0.jpg");

        // A new process started by the boot broadcast: no session, no server URL loaded.
        Session.info = null;
        Session.url = Session.DEFAULT_URL;
        Ajax.base = "https://app.example/";
        Ajax.src = Ajax.base + "api/";
        // Cleared so the boot receiver schedules its alarm again, with AlarmReceiver's currenttime
        // zeroed as a fresh process would have it.
        BootReceiver.alarmstarted = false;
        setStatic(AlarmReceiver.class, "currenttime", 0L);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Any alarm left from login is cancelled, so the next peek returns the one the boot
        // broadcast sets.
        ShadowAlarmManager.ScheduledAlarm before = shadowOf(am).peekNextScheduledAlarm();
        if (before != null) {
            am.cancel(before.operation);
        }
        // Logs are cleared so the final check of "url" entries sees only requests from this boot
        // run.
        ShadowLog.clear();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The boot alarm repeats every 60000 ms.
        assertEquals(60000L, alarm.getIntervalMs());

        // Sending the PendingIntent delivers the alarm without waiting for its trigger time.
        alarm.operation.send();
        idleLong(() -> link("1001", -1) != null && noFirma("1001"));
        JSONObject file = serverDb().getJSONObject("files").getJSONObject(String.valueOf(link("1001", -1).getInt("f")));
        assertEquals("Firma de Pedro Ruiz", file.getString("label"));
        // The 800x400 signature goes up scaled to about 300,000 pixels, each side by the same ratio.
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Uploaded files are read back from the test server's data directory under files/<id>.
        android.graphics.BitmapFactory.decodeFile(new java.io.File(data, "files/" + file.getInt("id")).getPath(), size);
        // 800×400 = 320,000 pixels; scaling both sides by sqrt(300000/320000) ≈ 0.968 gives about
        // 774.6 × 387.3, expected as 775 × 388.
        assertEquals(775, size.outWidth);
        assertEquals(388, size.outHeight);

        // A pending signature whose blob is no image does not hold back the photo's requeue.
        FirmasDB.save(ctx, "1002", new byte[]{1, 2, 3}, "partestrabajo", "1002");
        // A three-byte blob that cannot be decoded as an image, marked failed like the first
        // signature.
        FirmasDB.markerror(ctx, "1002");
        // The next run, a minute later, requeues the photo. Its second chunk meets a failed
        // request once (a relay in front of the server answers 503), and the app sends it again.
        int[] chunks = {0};
        // Port 0 lets the system choose a free port, read back with getAddress.
        com.sun.net.httpserver.HttpServer relay = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Only the second uploadBytes.php request is answered 503 with no body, -1 meaning no
            // response length.
            if (ex.getRequestURI().getPath().endsWith("uploadBytes.php") && ++chunks[0] == 2) {
                ex.sendResponseHeaders(503, -1);
                ex.close();
                return;
            }
            // Other requests are forwarded to the real server with the same path, query, content
            // type and body; its status and body are copied back.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url + ex.getRequestURI()).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
            c.getOutputStream().write(body);
            byte[] out = c.getInputStream().readAllBytes();
            ex.sendResponseHeaders(c.getResponseCode(), out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        relay.start();
        // Ajax is pointed at the relay, so the requeued photo's requests pass through it.
        Ajax.base = "http://127.0.0.1:" + relay.getAddress().getPort() + "/";
        Ajax.src = Ajax.base + "api/";
        // Both timers are zeroed again so the second firing does not count as coming too soon
        // after the first.
        setStatic(AlarmReceiver.class, "currenttime", 0L);
        Notifications.currentime = 0;
        try {
            alarm.operation.send();
            // the retry waits a second on the main looper's clock
            idleUntil(() -> {
                // Each poll advances the main looper's clock by 100 ms so the one-second retry
                // delay can elapse.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return fileNamed("77_0.jpg") != null;
            });
        } finally {
            // Stopping in finally frees the port even if the wait fails.
            relay.stop(0);
        }
        assertEquals("1001", fileNamed("77_0.jpg").getString("iddata"));
        // More than two chunk requests shows the upload went on after the failed second chunk.
        assertTrue(chunks[0] > 2);
        // The declared length matching the stored length shows the retried chunk left the file
        // complete.
        assertEquals(fileNamed("77_0.jpg").getString("declared_length"), "" + fileNamed("77_0.jpg").getInt("length"));
        // firmas keeps no mail, so the re-send asks for no report mail.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("url")) {
            // No logged request may mention reportmail, because the firmas row keeps no mail
            // address.
            assertFalse(item.msg, item.msg.contains("reportmail"));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** idleUntil with a longer limit: the signature goes up in many sequential 8 KB chunks. */
    private void idleLong(java.util.function.BooleanSupplier condition) {
        // Retries idleUntil up to six times, rethrowing the AssertionError of the sixth attempt.
        for (int i = 0; ; i++) {
            try {
                idleUntil(condition);
                return;
            } catch (AssertionError e) {
                if (i == 5) throw e;
            }
        }
    }

    /** The app closes its shared database from other threads, so a read here may meet a closed pool. */
    private boolean noFirma(String parte) {
        try {
            return FirmasDB.list(context(), parte).isEmpty();
        } catch (IllegalStateException e) {
            // A closed pool counts as "not yet empty", so the caller keeps polling.
            return false;
        }
    }


    /**
     * Returns the first server link for the parte with type tipo. Any failure, such as no snapshot
     * yet or a missing key, yields null so callers can poll.
     */
    private JSONObject link(String parte, int tipo) {
        try {
            JSONArray links = serverDb().getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject k = links.getJSONObject(i);
                if (parte.equals(k.getString("p")) && k.getInt("t") == tipo) return k;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same polling scheme as link, matching outbox entries on parte and via.
     */
    private JSONObject outbox(String parte, String via) {
        try {
            JSONArray out = serverDb().getJSONArray("outbox");
            for (int i = 0; i < out.length(); i++) {
                JSONObject o = out.getJSONObject(i);
                if (parte.equals(o.getString("parte")) && via.equals(o.getString("via"))) return o;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Matches a file whose label ends with the given text; with several matches, the first in key
     * iteration order is returned.
     */
    private JSONObject fileNamed(String end) {
        try {
            JSONObject files = serverDb().getJSONObject("files");
            for (java.util.Iterator<String> it = files.keys(); it.hasNext(); ) {
                JSONObject f = files.getJSONObject(it.next());
                if (f.optString("label").endsWith(end)) return f;
            }
        } catch (Exception e) {
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the parte, signs as Pedro Ruiz with a report mail, presses Terminar; returns the Firma page. */
    private View signAndFinish(FragmentForm form) {
        // Starts the parte and opens the Firma tab before drawing the signature.
        View v = startAndShowFirma(form).getView();
        sign(v.findViewById(R.id.signature_view));
        ((EditText) v.findViewById(R.id.receptor)).setText("Pedro Ruiz");
        v.findViewById(R.id.chmail).performClick();
        ((EditText) v.findViewById(R.id.contacto)).setText("pedro.ruiz@example.com");
        v.findViewById(R.id.finish).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.send).getVisibility());
        return v;
    }

    /** Presses Send and opens the report preview it asks for. */
    private ResumenActivity openResumen(MainActivity main, View firma, Intent[] asked) {
        // Send starts activities through MainActivity; the loop skips any that are not
        // ResumenActivity.
        firma.findViewById(R.id.send).performClick();
        Intent i;
        do {
            i = shadowOf(main).getNextStartedActivity();
        } while (!ResumenActivity.class.getName().equals(i.getComponent().getClassName()));
        asked[0] = i;
        // Robolectric only records the launch, so the preview is built from the captured intent.
        ResumenActivity r = Robolectric.buildActivity(ResumenActivity.class, i).setup().get();
        // Kept so enviar can return the preview's result against the same intent.
        lastResumen = i;
        return r;
    }

    /**
     * Intent of the most recent preview, written by openResumen and read by enviar.
     */
    private Intent lastResumen;

    /** Presses enviar on a new preview, hands its result back and confirms likesend. */
    private void enviar(MainActivity main, View firma) {
        ResumenActivity r = openResumen(main, firma, new Intent[1]);
        r.findViewById(R.id.enviar).performClick();
        // Pressing enviar must finish the preview with RESULT_OK; its result intent is then
        // delivered to MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        shadowOf(main).receiveResult(lastResumen, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        // The confirmation dialog appears after the result is handled, so the wait is for a
        // showing AlertDialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.likesend), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Accepting the likesend confirmation starts the actual send.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A fresh, accurate GPS fix, as the tracker MainActivity starts waits for. */
    private static void fix(MainActivity main, double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Accuracy of 5 m with current wall and elapsed times makes the fix both accurate and
        // fresh.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Taps the list row showing the given text and waits for the parte form to load. */
    private FragmentForm openParte(MainActivity main, View root, String text) {
        idleUntil(() -> findRow(root, text) != null);
        findRow(root, text).performClick();
        // Both a loaded Session.parte and the form fragment in the content frame are required.
        idleUntil(() -> Session.parte != null && current(main) instanceof FragmentForm);
        FragmentForm form = (FragmentForm) current(main);
        // The Firma child fragment and its view must exist before callers use it.
        idleUntil(() -> firma(form) != null && firma(form).getView() != null);
        return form;
    }

    private Fragment current(MainActivity main) {
        // Pending transactions are executed so a just-committed fragment is returned.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static FragmentFirma firma(FragmentForm form) {
        // Scans the form's child fragments and returns the first FragmentFirma, or null.
        for (Fragment f : form.getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentFirma) return (FragmentFirma) f;
        }
        return null;
    }

    /** Presses Iniciar on the Resumen page, then opens the Firma tab. */
    private FragmentFirma startAndShowFirma(FragmentForm form) {
        View iniciar = form.getView().findViewById(R.id.iniciar);
        iniciar.performClick();
        // Idling lets the Iniciar click take effect before switching tabs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TabLayout tabs = form.getView().findViewById(R.id.tabs);
        // Tab index 3 is the one this test treats as the Firma page.
        tabs.getTabAt(3).view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return firma(form);
    }

    private static void sign(SignatureViewSc pad) {
        // One stroke from (20,20) to (120,60), with events at t, t+10 and t+20 ms sharing down
        // time t.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 60, 0));
    }

    private static View findRow(View root, String text) {
        // Without a RecyclerView under root there is nothing to search, so null.
        RecyclerView rv = find(root, RecyclerView.class::isInstance);
        if (rv == null) return null;
        // Up to ten passes, each scrolling half the list's height so later rows get laid out; null
        // if the text never shows.
        for (int tries = 0; tries < 10; tries++) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                if (find(row, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(text)) != null) {
                    return row;
                }
            }
            rv.scrollBy(0, rv.getHeight() / 2);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Predicate<View> p) {
        // Depth-first, pre-order search that tests the view itself first and returns the first
        // match or null.
        if (p.test(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), p);
                if (r != null) return r;
            }
        }
        return null;
    }
}
