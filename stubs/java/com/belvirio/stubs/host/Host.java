// Stands in for the phone that hosts the app, under Robolectric: it starts MainActivity as the
// launcher does, starts the activities the app asks for and hands their results back, delivers a
// meter tap as Android's NFC dispatch does (EXTRA_TAG to the resumed activity's onNewIntent), and
// lets a user read the page and act on it by view id names.
package com.belvirio.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkManager;

import com.belvirio.terumoapp.BarcodeScannerActivity;
import com.belvirio.terumoapp.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {
    private static final String PACKAGE = "com.belvirio.terumoapp";

    private final ActivityController<MainActivity> mMain;
    private ActivityController<? extends Activity> mTop;
    private ShadowActivity.IntentForResult mTopRequest;
    private int mToastsSeen = 0;
    private final List<String> mNewToasts = new ArrayList<>();

    private Host() {
        // Robolectric starts no manifest <provider>: WorkManager's start-up runs here as Android
        // would run it, unless a test set WorkManager up itself.
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // A validated network, as WorkManager's network constraint asks for.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class, PACKAGE + ".androidx-startup");
        }
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    public static Host launch() {
        return new Host();
    }

    public MainActivity main() {
        return mMain.get();
    }

    /** The resumed activity: a dialog or the scanner over the main page, else MainActivity. */
    public Activity top() {
        return mTop != null ? mTop.get() : mMain.get();
    }

    public void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        settle();
    }

    public void click(String idName) {
        View v = view(idName);
        if (!v.isShown()) {
            throw new IllegalStateException(idName + " is not shown");
        }
        v.performClick();
        settle();
    }

    /** Opens the top bar's menu and picks the item, as a finger would. */
    public void menu(String itemIdName) {
        click("menu_button");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(id(itemIdName)));
        settle();
    }

    /** Taps row n of the list on the page, or the view idName inside that row. */
    public void row(int n, String idName) {
        RecyclerView list = findList(top().getWindow().getDecorView());
        RecyclerView.ViewHolder holder = bindRow(list, n);
        View target = idName == null ? holder.itemView : holder.itemView.findViewById(id(idName));
        target.performClick();
        settle();
    }

    /** Presses the positive (yes) or negative button of the dialog on top. */
    public void dialog(boolean positive) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(positive ? android.R.id.button1 : android.R.id.button2).performClick();
        settle();
    }

    /** A meter held to the phone: Android hands the tag to the resumed activity's onNewIntent. */
    public void tap(Tag tag) {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        (mTop != null ? mTop : mMain).newIntent(intent);
        settle();
    }

    /** The camera hands a frame to the analyzer of the scanner on top. */
    public void frame(ImageProxy frame) throws Exception {
        // What CameraX would do for a bound ImageAnalysis: hand the frame to its analyzer.
        Field f = BarcodeScannerActivity.class.getDeclaredField("mAnalyzer");
        f.setAccessible(true);
        ((ImageAnalysis.Analyzer) f.get(top())).analyze(frame);
        settle();
    }

    /** Lets time pass on the main thread, e.g. for a dialog that closes after 3 s. */
    public void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        settle();
    }

    /** Runs the main thread until cond holds, while requests and readings finish elsewhere. */
    public void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; page:\n" + page());
            }
            pause(20);
            settle();
        }
    }

    /** Runs the main thread until nothing has come to it for a while. */
    public void settle() {
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 8; i++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= switchActivities() || working();
            if (ShadowToast.shownToastCount() > mToastsSeen) {
                mToastsSeen = ShadowToast.shownToastCount();
                mNewToasts.add(ShadowToast.getTextOfLatestToast());
            }
            quiet = busy ? 0 : quiet + 1;
            pause(25);
        }
    }

    /** Toasts shown since the last call. */
    public List<String> toasts() {
        List<String> t = new ArrayList<>(mNewToasts);
        mNewToasts.clear();
        return t;
    }

    /** The texts of the visible views of the page on top, and of a dialog over it, one a line. */
    public String page() {
        StringBuilder b = new StringBuilder();
        b.append("== ").append(top().getClass().getSimpleName()).append('\n');
        collect(top().getWindow().getDecorView(), b);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            b.append("== dialog\n");
            collect(d.getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    private void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                b.append("  [").append(i).append("]");
                collectRow(bindRow(list, i).itemView, b);
                b.append('\n');
            }
        } else if (v instanceof ExpandableListView) {
            ExpandableListAdapter a = ((ExpandableListView) v).getExpandableListAdapter();
            for (int g = 0; g < a.getGroupCount(); g++) {
                b.append("  [").append(g).append("]");
                collectRow(a.getGroupView(g, true, null, (ViewGroup) v), b);
                b.append('\n');
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    b.append("     -");
                    collectRow(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, (ViewGroup) v), b);
                    b.append('\n');
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String name = v.getId() > 0 && v.getId() >> 24 == 0x7f
                    ? v.getResources().getResourceEntryName(v.getId()) : "";
            if (t.length() > 0 || v instanceof EditText) {
                b.append(name).append(": ").append(t.getText())
                        .append(t.length() == 0 && t.getHint() != null ? "(" + t.getHint() + ")" : "")
                        .append('\n');
            }
        }
    }

    private void collectRow(View v, StringBuilder b) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectRow(((ViewGroup) v).getChildAt(i), b);
            }
        } else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            b.append(' ').append(((TextView) v).getText());
        }
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bindRow(RecyclerView list, int n) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = list.getAdapter();
        RecyclerView.ViewHolder holder = a.createViewHolder(list, a.getItemViewType(n));
        a.bindViewHolder(holder, n);
        return holder;
    }

    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView && v.isShown()) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findList(((ViewGroup) v).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private View view(String idName) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id(idName)) : null;
        if (v == null) {
            v = top().findViewById(id(idName));
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on the page");
        }
        return v;
    }

    private int id(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", PACKAGE);
        if (id == 0) {
            throw new IllegalArgumentException("no id " + idName);
        }
        return id;
    }

    /** Starts an activity that the one on top asked for, and closes one that finished. */
    private boolean switchActivities() {
        ShadowActivity shadow = shadowOf(top());
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        // A permission request (no component) stays open: nobody answers it here.
        if (next != null && next.intent.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                mMain.pause();
                mTopRequest = next;
                mTop = Robolectric.buildActivity(cls, next.intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
        if (mTop != null && mTop.get().isFinishing()) {
            ShadowActivity top = shadowOf(mTop.get());
            int code = top.getResultCode();
            Intent data = top.getResultIntent();
            mTop.pause().stop().destroy();
            mTop = null;
            mMain.resume();
            if (mTopRequest.requestCode >= 0) {
                shadowOf(mMain.get()).receiveResult(mTopRequest.intent, code, data);
            }
            return true;
        }
        return false;
    }

    /** A request under way, or a meter being read on the app's own thread. */
    private static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http") || t.getName().startsWith("Thread-")) {
                return true;
            }
        }
        return false;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
