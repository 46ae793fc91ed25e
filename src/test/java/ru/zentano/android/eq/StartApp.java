/*
 * Starts the app against the dispatch replacement as a user would. It then prints each main-screen
 * section field by field under its resource name, followed by the messages. Finally it draws the
 * whole window into a bitmap and writes it out as a PNG. The screen size comes from the
 * w400dp-h700dp qualifiers, and native graphics mode makes the drawing produce real pixels.
 */
package ru.zentano.android.eq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start outside the test suite (README): the dispatch server's replacement, then
 * MainActivity as Android would launch it for driver dev-1001; prints the main screen and saves
 * it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        // The replacement has to be listening before launch, because launch waits for the app's
        // first server requests.
        startReplacement();
        MainActivity activity = launch(DRIVER);
        System.out.println("\n=== Главный экран ===\n" + text(R.id.textView3));
        print("Сектор", R.id.txtSectorCheckValue, R.id.txtSectorNumValue);
        print("Заказ", R.id.orderDtValue, R.id.orderSectorValue, R.id.orderAdresValue,
                R.id.dtOrderGetValue, R.id.dtOrderMoveToValue, R.id.dtOrderSitValue);
        print("Таксометр", R.id.txtLatValue, R.id.txtMySectorValue, R.id.txtSpeedValue,
                R.id.txtPathValue, R.id.txtMoneyValue, R.id.txtProstoiValue, R.id.txtSumValue);
        System.out.println("--- Сообщения");
        ListView messages = (ListView) activity.findViewById(R.id.messagesContainer);
        for (int i = 0; i < messages.getCount(); i++) {
            // Each message row is a map; its dt and text entries are printed.
            Map<?, ?> m = (Map<?, ?>) messages.getItemAtPosition(i);
            System.out.println("  " + m.get("dt") + "  " + m.get("text"));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist in the
        // working directory.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Снимок экрана: target/main-screen.png");
    }

    private void print(String tab, int... ids) {
        System.out.println("--- " + tab);
        for (int id : ids) {
            // getResourceEntryName turns an id into its name, e.g. txtSumValue.
            System.out.println("  " + main.get().getResources().getResourceEntryName(id) + ": " + text(id));
        }
    }
}
