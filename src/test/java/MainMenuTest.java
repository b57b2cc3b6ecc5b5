/*
 * Signs up a new phone and checks the main menu it lands on: two rows, with All files subtitled by
 * a file count of 4, then the options menu and its settings submenu, each compared through
 * localized strings.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Issue: the main menu after activation, its rows and options. */
public class MainMenuTest {

    @Test
    public void rowsShowTheirCountsAndOptionsHoldTheSettings() throws Exception {
        Phone phone = new Phone().signUp();
        // The cast relies on signUp ending on the main menu.
        MainMenuScreen menu = (MainMenuScreen) phone.screen();
        assertEquals(Arrays.asList(new String[] {
                ShoZu.localizer.getString("allfiles"), ShoZu.localizer.getString("destinations") }), phone.rows());
        assertEquals(ShoZu.localizer.format("files", new String[0], new int[] { 4 }), menu.getItem(0).getSubtitle());

        // menu() with no path opens the options list, and choose replaces those rows with the
        // three settings rows.
        phone.menu();
        phone.waitFor(MenuScreen.class);
        assertEquals(Arrays.asList(new String[] {
                ShoZu.localizer.getString("open"), ShoZu.localizer.getString("settings"),
                ShoZu.localizer.getString("about"), ShoZu.localizer.getString("help"),
                ShoZu.localizer.getString("exit") }), phone.rows());
        phone.choose("settings");
        assertEquals(Arrays.asList(new String[] {
                ShoZu.localizer.getString("transfers"), ShoZu.localizer.getString("ping"),
                ShoZu.localizer.getString("accountdetails") }), phone.rows());
    }
}
