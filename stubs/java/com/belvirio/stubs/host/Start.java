// The start command's program: the phone (Robolectric) with the API server replacement. It starts
// MainActivity, prints the page it shows, then takes a user's actions, one a line, from standard
// input and prints the page after each:
//   show | type <id> <text> | click <id> | menu <item id> | row <n> [<id in row>] | yes | no
//   tap <serial> <mg/dL> [<history mg/dL> ...] | tap-other | scan <code> | back | wait <s> | quit
package com.belvirio.stubs.host;

import com.belvirio.stubs.camera.FakeCameraFrame;
import com.belvirio.stubs.meter.MeterTag;
import com.belvirio.stubs.server.ApiServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long HOUR = 3600 * 1000L;

    public static void main(String[] args) {
        // Retrofit and OkHttp pick their Android behaviour (callbacks on the main looper) from it.
        System.setProperty("java.vm.name", "Dalvik");
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start(System.getProperty("seed", "stubs/server-seed.json"));
        System.setProperty("terumo.base_url", server.getBaseUrl());
        System.out.println("API server replacement at " + server.getBaseUrl());
        Host host = Host.launch();
        System.out.print(host.page());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "": continue;
                    case "show": break;
                    case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "click": host.click(w[1]); break;
                    case "menu": host.menu(w[1]); break;
                    case "row": host.row(Integer.parseInt(w[1]), w.length > 2 ? w[2] : null); break;
                    case "yes": host.dialog(true); break;
                    case "no": host.dialog(false); break;
                    case "tap": host.tap(meter(line.trim().split("\\s+")).getTag()); break;
                    case "tap-other": host.tap(MeterTag.otherMakerTag()); break;
                    case "scan":
                        host.click("scan_button");
                        host.frame(FakeCameraFrame.withBarcode(w[1], 1280, 720));
                        break;
                    case "back": host.top().onBackPressed(); host.settle(); break;
                    case "wait": host.advance(Duration.ofSeconds(Long.parseLong(w[1]))); break;
                    default: System.out.println("? unknown command " + w[0]); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            for (String toast : host.toasts()) {
                System.out.println("toast: " + toast);
            }
            System.out.print(host.page());
        }
        server.stop();
    }

    /** tap SERIAL VALUE [HISTORY...]: the latest reading now, the history an hour apart before it. */
    private static MeterTag meter(String[] w) {
        long now = System.currentTimeMillis() / 60000 * 60000;
        MeterTag meter = new MeterTag(w[1], Integer.parseInt(w[2]), new Date(now));
        String[] history = Arrays.copyOfRange(w, 3, w.length);
        for (int i = 0; i < history.length; i++) {
            meter.addHistory(Integer.parseInt(history[i]), new Date(now - (history.length - i) * HOUR));
        }
        return meter;
    }
}
