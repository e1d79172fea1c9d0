/*
 * Opens the home screen and clicks its drawer and toolbar entries. It then checks which intent
 * each click starts. start() opens home and drains the starts home made on its own, so each later
 * read of the next started activity returns only what one click produced. Every read consumes one
 * intent, so the order of the calls matters.
 */
package com.quavitec.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.quavitec.privacy.activities.AboutAppActivity;
import com.quavitec.privacy.activities.FreemiumMySettingsActivity;
import com.quavitec.privacy.activities.HomeScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen's drawer (settings, contact, terms, privacy, help, about) and its toolbar menu
 * (share, language), clicked as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    /**
     * Set by start(); the helpers that use it need start() to have run first.
     */
    private HomeScreenActivity home;

    // what the manifest's WorkManager initializer does as the app starts
    @Before
    public void openHome() {
        AppHost.start();
    }

    @After
    public void closeScreens() {
        AppHost.closeAll();
    }

    private HomeScreenActivity start() {
        home = AppHost.open(HomeScreenActivity.class);
        // Empties the started-activity queue; the loop body is left empty on purpose.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop what the home screen started on its own
        }
        return home;
    }

    private Intent drawer(int itemId) {
        // performIdentifierAction runs the item through the navigation view's listener as a tap
        // would; 0 means no extra flags.
        home.mNavigationView.getMenu().performIdentifierAction(itemId, 0);
        // Work the listener posted to the main looper runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void drawerOpensSettingsWebPagesAndAbout() {
        start();
        assertEquals(FreemiumMySettingsActivity.class.getName(), drawer(R.id.menu_nav_settings).getComponent().getClassName());
        // Terms and privacy lead to the same page.
        assertEquals(Uri.parse("https://vendor.example/product#terms-privacy"), drawer(R.id.menu_nav_terms_conditions).getData());
        assertEquals(Uri.parse("https://vendor.example/product#terms-privacy"), drawer(R.id.menu_nav_privacy_policy).getData());
        Intent help = drawer(R.id.menu_nav_help);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("https://vendor.example/product/#explained"), help.getData());

        Intent about = drawer(R.id.menu_nav_about_app);
        assertEquals(AboutAppActivity.class.getName(), about.getComponent().getClassName());
        // The about screen is opened with the drawer's own intent, so the extras it carries reach
        // the screen.
        AboutAppActivity aboutScreen = AppHost.open(AboutAppActivity.class, about);
        assertEquals(aboutScreen.getString(R.string.about_version, "1.1.2"),
                ((TextView) aboutScreen.findViewById(R.id.text_aboutVersion)).getText().toString());
    }

    @Test
    public void contactUsWritesAnEmailToSupport() throws Exception {
        start();
        // This start does not come at once: the loop polls up to 250 times, sleeping 20 ms real
        // time and idling the main looper each round, so about five seconds; if nothing comes,
        // mail stays null and the next line throws.
        home.mNavigationView.getMenu().performIdentifierAction(R.id.menu_nav_contact_us, 0);
        Intent mail = null;
        for (int i = 0; i < 250 && mail == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Either a chooser wrapping the email or the email itself is accepted.
        Intent email = Intent.ACTION_CHOOSER.equals(mail.getAction()) ? mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // For a mailto URI the address is the scheme-specific part.
        assertEquals("support@company.example", email.getData().getSchemeSpecificPart());
        assertEquals(home.getString(R.string.mail_subject_text_homescreen), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void toolbarMenuSharesTheAppAndOpensLanguageSettings() {
        // A fake share activity with a text/plain SEND filter is registered before home opens, so
        // the share submenu has an entry; item 0 of that submenu is expected to be it.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType declares a checked exception; a bad type would be a test bug, so it is
            // rethrown as an AssertionError.
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsapp, send);
        start();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();

        MenuItem shareVia = item(menu, home.getString(R.string.option_menu_title_share_via));
        assertTrue(shareVia.hasSubMenu());
        click(shareVia.getSubMenu(), shareVia.getSubMenu().getItem(0));
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        // The shared text carries a store link for the app.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));

        click(menu, item(menu, home.getString(R.string.option_menu_title_language)));
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.LanguageSettings"),
                shadowOf(home).getNextStartedActivity().getComponent());
    }

    /**
     * Items are found by their resource title, so the lookup follows the test's locale; a missing
     * title fails with its name.
     */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * The cast needs the toolbar menu to be AppCompat's MenuBuilder; performItemAction runs the
     * item's click handling, opening nothing on screen.
     */
    private static void click(Menu menu, MenuItem item) {
        ((MenuBuilder) menu).performItemAction(item, 0);
    }
}
