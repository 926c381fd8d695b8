// The host that starts the app here: it stands in for Android's launcher and window system, under Robolectric.
// It starts the stand-in servers, launches a MAIN/LAUNCHER activity as Android would (the program's own classes,
// manifest and resources), runs the main looper in real time, starts each activity the app asks for, prints each
// activity, dialog and toast as it shows, and at the end writes a PNG of the front window to target/screens/.
// Usage (README): mvn -q test-compile exec:exec -Dlaunch.args="[seconds] [JingleiCouldActivity] [stand-in options]"
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("launch.args", String.join(" ", args));
        org.junit.runner.Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("launch.args", "").trim().split("\\s+")));
        args.remove("");
        int seconds = !args.isEmpty() && args.get(0).matches("\\d+") ? Integer.parseInt(args.remove(0)) : 15;
        String entry = !args.isEmpty() && !args.get(0).startsWith("--") ? args.remove(0) : "MainActivity";
        standin.StandIns.start(args.toArray(new String[0]));
        Application app = RuntimeEnvironment.getApplication();
        List<Activity> stack = new ArrayList<>();
        stack.add(start(new Intent(Intent.ACTION_MAIN).setClassName(app, app.getPackageName() + "." + entry)));
        Dialog shownDialog = null;
        int toasts = 0;
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            // Android starts every activity it is asked for and resolves intents that name no
            // component; here at most one started intent is taken per 50 ms pass, and one without
            // a component is dropped.
            if (next != null && next.getComponent() != null) stack.add(start(next));
            while (stack.size() > 1 && stack.get(stack.size() - 1).isFinishing()) stack.remove(stack.size() - 1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("[app] dialog: " + texts(dialog.getWindow().getDecorView()));
            }
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++) System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
        }
        Activity front = stack.get(stack.size() - 1);
        View window = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (shownDialog != null && shownDialog.isShowing()) {
            View dialogView = shownDialog.getWindow().getDecorView();
            canvas.translate((window.getWidth() - dialogView.getWidth()) / 2f, (window.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/screens/" + front.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] screen: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) {
        System.out.println("[app] activity started: " + intent.getComponent().getClassName());
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the new activity through create, start and resume, but unlike Android
            // the activity below it is never paused or stopped.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).length() > 0 ? ((TextView) view).getText() + " | " : "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
