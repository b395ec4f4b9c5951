/*
 * Robolectric tests of NotificationParams, which the tests build from many kinds of object and
 * check in each role. They cover reading push payload values from a Bundle, including parsing and
 * the fallback to long keys, and parsing light settings, vibrate timings and localized strings.
 * They also cover the event flag and analytics extras, the one-time reset of restored push-ID
 * preferences, and menu, toolbar and hover callbacks. The rest cover profile-install results, a
 * view-model factory, failing a pending result, emoji handling, WebView provider adaptation and
 * flushing pending fragment work.
 */
package app.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.widget.ActionMenuView;
import androidx.emoji2.text.TypefaceEmojiRasterizer;
import androidx.fragment.app.FragmentHost;
import androidx.fragment.app.FragmentMenuProvider;
import androidx.fragment.app.MenuItemHandler;
import androidx.lifecycle.ViewModel;
import androidx.profileinstaller.ProfileInstallReceiver;

import concurrent.Failure;

import futures.PendingResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import menu.CascadingPopup;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.PresenterCallback;
import menu.ShownMenuInfo;
import menu.SubMenuModel;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import viewmodel.Extras;
import viewmodel.Initializer;

import widget.MenuPresenterImpl;
import widget.ToolbarCallbacks;
import widget.ToolbarHost;

@RunWith(RobolectricTestRunner.class)
public class NotificationParamsTest {

    /**
     * Builds a payload from alternating key and value arguments; an odd count would read past the
     * end of the array, so arguments must come in pairs.
     */
    private static NotificationParams payload(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new NotificationParams(bundle);
    }

    @Test
    public void valuesFallBackToTheLongKeyAndParseOrGiveNull() {
        // The title exists only under the long gcm.notification. key, so getValue must fall back
        // to it. The body exists under both keys, and the short gcm.n. value wins.
        NotificationParams params = payload("gcm.notification.title", "Bonus", "gcm.n.body", "Short",
                "gcm.notification.body", "Long", "gcm.n.sticky", "1", "gcm.n.local_only", "TRUE", "gcm.n.notification_count", "12",
                "gcm.n.notification_priority", "1.5", "gcm.notification.event_time", "abc");
        assertEquals("Bonus", params.getValue("gcm.n.title"));
        assertEquals("Short", params.getValue("gcm.n.body"));
        assertNull(params.getValue("gcm.n.image"));
        // Both 1 and TRUE are expected to read as true, and a missing key as false.
        assertTrue(params.getBoolean("gcm.n.sticky"));
        assertTrue(params.getBoolean("gcm.n.local_only"));
        assertFalse(params.getBoolean("gcm.n.missing"));
        assertEquals(Integer.valueOf(12), params.getInteger("gcm.n.notification_count"));
        // 1.5 is not an integer, so the result is null rather than a truncated 1; the event time
        // abc likewise gives null.
        assertNull(params.getInteger("gcm.n.notification_priority"));
        assertNull(params.getEventTime());
        assertEquals(Long.valueOf(1700000000000L), payload("gcm.n.event_time", "1700000000000").getEventTime());
        assertEquals("title", NotificationParams.stripPrefix("gcm.n.title"));
    }

    @Test
    public void lightSettingsAndVibrateTimingsAreCheckedForShape() {
        // The colour #FF0000 becomes 0xFFFF0000, with full alpha added, followed by the two
        // timings; an array with only two entries gives null.
        assertArrayEquals(new int[]{0xFFFF0000, 100, 200}, payload("gcm.n.light_settings", "[\"#FF0000\",100,200]").getLightSettings());
        assertNull(payload("gcm.n.light_settings", "[\"#FF0000\",100]").getLightSettings());
        // A black colour, an unparsable colour and malformed JSON are each expected to give null.
        assertNull(payload("gcm.n.light_settings", "[\"#000000\",100,200]").getLightSettings());
        assertNull(payload("gcm.n.light_settings", "[\"nocolor\",100,200]").getLightSettings());
        assertNull(payload("gcm.n.light_settings", "{bad").getLightSettings());
        // The non-numeric entry x reads as 0 instead of failing the whole array, while a one-entry
        // array gives null.
        assertArrayEquals(new long[]{0, 300, 0}, payload("gcm.n.vibrate_timings", "[0,300,\"x\"]").getVibrateTimings());
        assertNull(payload("gcm.n.vibrate_timings", "[300]").getVibrateTimings());
    }

    @Test
    public void localizedStringComesFromLiteralOrLocKeyWithArgs() {
        // Package android points lookups at the framework's own strings inside Robolectric's
        // resources.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("Won", payload("gcm.n.body", "Won").getLocalizedString(resources, "android", "gcm.n.body"));
        // Without a literal, the loc key names a string resource: ok resolves to OK.
        assertEquals("OK", payload("gcm.n.body_loc_key", "ok").getLocalizedString(resources, "android", "gcm.n.body"));
        // The loc args fill the format, so 12 and MB give 12 MB. With only 12 supplied, the result
        // is null and no exception is thrown.
        assertEquals("12 MB", payload("gcm.n.body_loc_key", "fileSizeSuffix", "gcm.n.body_loc_args", "[12,\"MB\"]")
                .getLocalizedString(resources, "android", "gcm.n.body"));
        assertNull(payload("gcm.n.body_loc_key", "fileSizeSuffix", "gcm.n.body_loc_args", "[12]")
                .getLocalizedString(resources, "android", "gcm.n.body"));
        assertNull(payload("gcm.n.body_loc_key", "no_such_string").getLocalizedString(resources, "android", "gcm.n.body"));
        assertNull(payload().getLocalizedString(resources, "android", "gcm.n.body"));
    }

    @Test
    public void eventFlagAndAnalyticsExtras() {
        // The flag is read from either key, but only the string 1 sets it; true does not.
        assertTrue(NotificationParams.hasEventFlag(bundleOf("gcm.notification.e", "1")));
        assertTrue(NotificationParams.hasEventFlag(bundleOf("gcm.n.e", "1")));
        assertFalse(NotificationParams.hasEventFlag(bundleOf("gcm.n.e", "true")));

        // filterExtras keeps from and the google.c.a. analytics key, and drops the gcm.n. title
        // and the message id.
        Bundle kept = payload("from", "sender", "google.c.a.c_id", "7", "gcm.n.title", "Hi", "google.message_id", "m").filterExtras();
        assertEquals(2, kept.size());
        assertEquals("sender", kept.getString("from"));
        assertEquals("7", kept.getString("google.c.a.c_id"));
    }

    private static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void restoreClearsPushIdPrefsOnceWhenTheMarkerIsNew() {
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the constructor below sees the
        // stored token.
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", 0);
        prefs.edit().putString("token", "restored").commit();
        // With no marker file yet, construction empties the appid prefs and creates the marker in
        // the no-backup directory.
        new NotificationParams(context);
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").exists());

        // Now that the marker exists, a second construction leaves the newly written token alone,
        // so the reset happens only once.
        prefs.edit().putString("token", "fresh").commit();
        new NotificationParams(context);
        assertEquals("fresh", prefs.getString("token", null));
    }

    @Test
    public void menuCallbacksCloseForwardAndSelect() {
        // root sits two SubMenuModel levels above sub, so getRootMenu walks through both parents
        // to reach it.
        MenuModel root = new MenuModel();
        SubMenuModel sub = new SubMenuModel(new SubMenuModel(root, new MenuItemModel()), new MenuItemModel());
        MenuPresenterImpl presenter = new MenuPresenterImpl(new MenuModel());
        AtomicReference<MenuModel> closed = new AtomicReference<>();
        presenter.callback = new PresenterCallback() {
            public void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
                closed.set(menu);
            }

            public boolean onOpenSubMenu(MenuModel subMenu) {
                return true;
            }
        };
        // onCloseMenu is expected to close the root menu and pass the original submenu on to the
        // presenter's callback.
        NotificationParams presenterParams = new NotificationParams(presenter);
        presenterParams.onCloseMenu(sub, true);
        assertTrue(root.closed);
        assertSame(sub, closed.get());
        // The callback's true is passed through for a SubMenuModel, but a plain MenuModel gives
        // false even though the callback would say true.
        assertTrue(presenterParams.onOpenSubMenu(sub));
        assertFalse(presenterParams.onOpenSubMenu(presenter.menu));

        ActionMenuView menuView = new ActionMenuView();
        ToolbarCallbacks toolbarCallbacks = new ToolbarCallbacks(new ToolbarHost());
        menuView.menuBuilderCallback = toolbarCallbacks;
        NotificationParams menuParams = new NotificationParams(menuView);
        menuParams.onMenuModeChange(root);
        assertSame(root, toolbarCallbacks.modeChangedMenu);

        // With no click listener set, the selection is not handled.
        assertFalse(menuParams.onMenuItemSelected(root, null));
        menuView.onMenuItemClickListener = toolbarCallbacks;
        // The providers are asked in turn: one returning false leaves the result false, and adding
        // one that returns true makes it true.
        toolbarCallbacks.toolbar.menuProviders.providers.add(new FragmentMenuProvider(new MenuItemHandler(() -> false)));
        assertFalse(menuParams.onMenuItemSelected(root, null));
        toolbarCallbacks.toolbar.menuProviders.providers.add(new FragmentMenuProvider(new MenuItemHandler(() -> true)));
        assertTrue(menuParams.onMenuItemSelected(root, null));
    }

    @Test
    public void hoverShowsTheSubmenuAfter200msUnlessThePointerLeaves() {
        CascadingPopup popup = new CascadingPopup();
        MenuModel hovered = new MenuModel();
        MenuModel next = new MenuModel();
        popup.showingMenus.add(new ShownMenuInfo(hovered));
        popup.showingMenus.add(new ShownMenuInfo(next));
        NotificationParams params = new NotificationParams(popup);

        params.onItemHoverEnter(hovered, new MenuItemModel());
        // At 199 ms nothing has run; the extra 1 ms reaches the 200 ms delay, and the task closes
        // the menu after the hovered one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertFalse(next.closed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(next.closed);

        next.closed = false;
        // Leaving the item before the delay cancels the pending task, so next stays open even 500
        // ms later.
        params.onItemHoverEnter(hovered, new MenuItemModel());
        params.onItemHoverExit(hovered, new MenuItemModel());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(next.closed);

        // Hovering over a menu that the popup does not show schedules nothing.
        params.onItemHoverEnter(new MenuModel(), new MenuItemModel());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(hovered.closed || next.closed);
    }

    @Test
    public void profileInstallResultSetsTheReceiversResultCodeAndDiagnosticLogs() {
        Context context = RuntimeEnvironment.getApplication();
        // The result is reported while the receiver handles an ordered broadcast, where setting a
        // result code is allowed.
        BroadcastReceiver receiver = new ProfileInstallReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                new NotificationParams(this).onResultReceived(7, new IOException("disk full"));
            }
        };
        context.registerReceiver(receiver, new IntentFilter("test.PROFILE"), Context.RECEIVER_NOT_EXPORTED);
        AtomicInteger resultCode = new AtomicInteger();
        // The final receiver starts from RESULT_CANCELED and reads whatever result code the first
        // receiver left behind.
        context.sendOrderedBroadcast(new Intent("test.PROFILE").setPackage(context.getPackageName()), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                resultCode.set(getResultCode());
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, resultCode.get());
        // Code 7 with an IOException is expected to be logged as RESULT_IO_EXCEPTION, as an error
        // under the ProfileInstaller tag.
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("ProfileInstaller").get(0);
        assertEquals(Log.ERROR, error.type);
        assertEquals("RESULT_IO_EXCEPTION", error.msg);

        // The diagnostic becomes the second ProfileInstaller log entry, after the result logged
        // above.
        new NotificationParams().onDiagnosticReceived();
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", ShadowLog.getLogsForTag("ProfileInstaller").get(1).msg);
    }

    @Test
    public void viewModelFactoryCreatesOnlyClassesWithAnInitializer() {
        // The factory knows only ViewModel, so asking it for String throws
        // IllegalArgumentException.
        NotificationParams factory = new NotificationParams(new Initializer[]{new Initializer(ViewModel.class)});
        assertTrue(factory.create(ViewModel.class, new Extras()) instanceof ViewModel);
        assertThrows(IllegalArgumentException.class, () -> factory.create(String.class, new Extras()));
    }

    @Test
    public void setExceptionFailsAPendingResultOnlyOnce() {
        PendingResult result = new PendingResult();
        IOException first = new IOException("first");
        // The second failure is ignored: the value set by the first call stays, in line with
        // BaseFuture's set-once value.
        new NotificationParams(result).setException(first);
        new NotificationParams(result).setException(new IOException("second"));
        assertSame(first, ((Failure) result.value).exception);
    }

    @Test
    public void emojiMatchingTheExclusionIsMarkedAndStopsProcessing() {
        NotificationParams callback = new NotificationParams("\u263A");
        TypefaceEmojiRasterizer rasterizer = new TypefaceEmojiRasterizer();
        rasterizer.cache = 1;
        // A different emoji is expected to give true and leave the cache at 1; the excluded emoji
        // gives false and changes the cache to 5.
        assertTrue(callback.handleEmoji("a\u2605b", 1, 2, rasterizer));
        assertEquals(1, rasterizer.cache);
        assertFalse(callback.handleEmoji("a\u263Ab", 1, 2, rasterizer));
        assertEquals(5, rasterizer.cache);
    }

    @Test
    public void webViewProviderAnswersAreCastToBoundaryInterfaces() {
        // answers returns TRUE for boolean methods and the method's name for any other, so each
        // call shows which method ran.
        InvocationHandler answers = (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : method.getName();
        // The factory proxy returns a feature array for getSupportedFeatures and the answers
        // handler for every other call.
        WebViewProviderFactoryBoundaryInterface factory = (WebViewProviderFactoryBoundaryInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewProviderFactoryBoundaryInterface.class},
                (proxy, method, args) -> method.getName().equals("getSupportedFeatures") ? new String[]{"DOCUMENT_START_SCRIPT"} : answers);
        // The adapter is expected to cast each returned handler to the matching boundary
        // interface, so calls on the statics and on the provider reach answers.
        NotificationParams adapter = new NotificationParams(factory);
        assertEquals("getVariationsHeader", adapter.getStatics().getVariationsHeader());
        assertTrue(adapter.createWebView(null).isAudioMuted());
        // The converter proxy's handler is the very answers instance the factory returned.
        assertSame(answers, Proxy.getInvocationHandler(adapter.getWebkitToCompatConverter()));
        assertArrayEquals(new String[]{"DOCUMENT_START_SCRIPT"}, adapter.getWebViewFeatures());
    }

    @Test
    public void flushPendingRunsThePendingWork() {
        FragmentHost host = new FragmentHost();
        AtomicInteger runs = new AtomicInteger();
        host.pendingActions.add(runs::incrementAndGet);
        host.pendingActions.add(runs::incrementAndGet);
        // flushPending is expected to run both queued actions once each and leave the queue empty.
        new NotificationParams(host).flushPending();
        assertEquals(2, runs.get());
        assertTrue(host.pendingActions.isEmpty());
    }
}
