/*
 * Checks the main screen when no dispatch server is listening: no replacement is started here. The
 * status line then shows the failure text in grey, and the tab host holds four tabs with tag2
 * selected.
 */
package ru.zentano.android.eq;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHarness {

    @Test
    public void unreachableServerShowsFailureLineGreyedAndFourTabs() {
        MainActivity activity = launch(DRIVER);

        // The manifest's application class is in use, so the app object is AppOrders.
        assertEquals(AppOrders.class, activity.getApplication().getClass());
        TextView line = (TextView) activity.findViewById(R.id.textView3);
        assertEquals("(Не установлен)Не определено", line.getText().toString());
        assertEquals(Color.rgb(200, 200, 200), line.getCurrentTextColor());
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals("tag2", tabs.getCurrentTabTag());
    }
}
