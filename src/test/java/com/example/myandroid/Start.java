package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.CellServer;

/**
 * The app's start on its host here: Robolectric builds the launcher activity from the manifest,
 * with the manifest's permissions granted as the phone's user would, the stand-in server running
 * with its example table and the app pointed at it. Prints the screen's lines, the menu and the
 * logs, and saves the screen as target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions from the manifest, so the grant follows the
        // manifest rather than Phone.ALL.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        CellServer server = new CellServer(0, Paths.get("stubs/cells.csv"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        CellTracker activity = Robolectric.buildActivity(CellTracker.class).setup().get();
        // Set after setup(), as Phone.start() does.
        activity.mmap_url = "http://127.0.0.1:" + server.getPort() + "/glm/mmap";
        TextView line8 = activity.findViewById(R.id.txt_message_8);
        for (int i = 0; i < 100 && !line8.getText().toString().contains("127.0.0.1"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder out = new StringBuilder("== Screen\n");
        for (int i = 1; i <= 11; i++) {
            int id = activity.getResources().getIdentifier("txt_message_" + i, "id", app.getPackageName());
            out.append(String.format("%2d  %s%n", i, ((TextView) activity.findViewById(id)).getText()));
        }
        activity.invalidateOptionsMenu();
        // Idling lets the activity rebuild its menu, which it keeps in menuHandler.
        shadowOf(Looper.getMainLooper()).idle();
        out.append("== Menu\n");
        Menu menu = activity.menuHandler;
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items, such as Debug before it is unlocked, are left out.
            if (menu.getItem(i).isVisible()) out.append("    ").append(menu.getItem(i).getTitle()).append('\n');
        }
        out.append("== Logs\n");
        for (File dir : new File[]{CellTracker.fCellDir, CellTracker.fGpsDir}) {
            // listFiles gives no set order, so log files may print in any order.
            for (File log : dir.listFiles()) {
                out.append(log.getPath()).append('\n')
                        .append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
        }
        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; a width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, as FileOutputStream creates no folders.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 plays no part.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.append("== Screen saved as target/screen.png\n");
        System.out.print(out);
        server.stop();
    }
}
