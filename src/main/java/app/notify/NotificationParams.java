/*
 * Wraps a single delegate object and implements many unrelated callback interfaces, and each
 * method casts delegate to the type it needs. The constructor therefore decides which methods can
 * be called, and any other call fails with a ClassCastException. With a Bundle delegate, the
 * notification getters read keys through getValue, which also accepts the long "gcm.notification."
 * form of a "gcm.n." key. They parse the value as a boolean, integer, long, JSON array, light
 * settings, vibrate timings or a localized string, and return null for missing or bad input. The
 * remaining methods pass menu, toolbar, popup-hover, profile-installer, view-model, future, emoji
 * and WebView-provider calls through to the delegate.
 */
package app.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.emoji2.text.EmojiProcessCallback;
import androidx.emoji2.text.TypefaceEmojiRasterizer;
import androidx.fragment.app.FragmentHost;
import androidx.fragment.app.FragmentMenuProvider;
import androidx.lifecycle.ModelCreators;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelFactory;
import androidx.profileinstaller.ProfileInstallReceiver;

import compat.ContextDirs;

import concurrent.BaseFuture;
import concurrent.Failure;

import futures.PendingResult;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.MissingFormatArgumentException;
import java.util.concurrent.CopyOnWriteArrayList;

import listener.ScrollListener;

import menu.CascadingPopup;
import menu.MenuCallback;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.PresenterCallback;
import menu.ShownMenuInfo;
import menu.SubMenuModel;
import menu.SubmenuShowTask;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONException;

import profile.InstallCallback;

import provider.ValueSupplier;

import viewmodel.Extras;
import viewmodel.Initializer;

import webkit.BoundaryReflection;

import widget.FactoryAdapter;
import widget.ItemHoverListener;
import widget.MenuItemClickListener;
import widget.MenuPresenterImpl;
import widget.ToolbarCallbacks;

public class NotificationParams implements ViewModelFactory, ValueSupplier, ScrollListener, EmojiProcessCallback, InstallCallback, ItemHoverListener, PresenterCallback, MenuCallback, FactoryAdapter {
    /**
     * volatile makes a value written by one thread visible to readers on other threads.
     */
    public static volatile NotificationParams instance;
    /**
     * A Bundle, SharedPreferences, menu presenter, popup, receiver, array, future, string or
     * WebView provider factory, depending on the constructor used.
     */
    public Object delegate;

    /**
     * Boolean.parseBoolean ignores case, so "1", "true" and "TRUE" give true, while a missing key
     * gives null and then false.
     */
    public boolean getBoolean(String str) {
        String value = getValue(str);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    /**
     * "12" gives 12; "1.5" or "abc" is logged and gives null, as does an empty or missing value.
     */
    public Integer getInteger(String str) {
        String value = getValue(str);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.valueOf(Integer.parseInt(value));
        } catch (NumberFormatException unused) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix(str) + "(" + value + ") into an int");
            return null;
        }
    }

    /**
     * Returns null for both missing and malformed values, so callers cannot tell them apart and
     * must use their own default.
     */
    public JSONArray getJsonArray(String str) {
        String value = getValue(str);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONArray(value);
        } catch (JSONException unused) {
            Log.w("NotificationParams", "Malformed JSON for key " + stripPrefix(str) + ": " + value + ", falling back to default");
            return null;
        }
    }

    /**
     * Expects [color, int, int]: ["#FF0000", 100, 200] gives {-65536, 100, 200}, while a
     * two-element array or an unparsable color is logged and gives null.
     */
    public int[] getLightSettings() {
        JSONArray jsonArray = getJsonArray("gcm.n.light_settings");
        if (jsonArray == null) {
            return null;
        }
        int[] iArr = new int[3];
        try {
            if (jsonArray.length() != 3) {
                throw new JSONException("lightSettings don't have all three fields");
            }
            int parseColor = Color.parseColor(jsonArray.optString(0));
            // This parsed value is rejected through the IllegalArgumentException catch below, just
            // like an unknown color string.
            if (parseColor == -16777216) {
                throw new IllegalArgumentException("Transparent color is invalid");
            }
            iArr[0] = parseColor;
            // optInt turns a non-numeric entry into 0 instead of rejecting the whole setting.
            iArr[1] = jsonArray.optInt(1);
            iArr[2] = jsonArray.optInt(2);
            return iArr;
        } catch (JSONException unused) {
            Log.w("NotificationParams", "LightSettings is invalid: " + jsonArray + ". Skipping setting LightSettings");
            return null;
        } catch (IllegalArgumentException e) {
            Log.w("NotificationParams", "LightSettings is invalid: " + jsonArray + ". " + e.getMessage() + ". Skipping setting LightSettings");
            return null;
        }
    }

    /**
     * Reads key + "_loc_args" and turns every entry into a string with optString, so [1, "a"]
     * gives {"1", "a"}.
     */
    public Object[] getLocArgs(String str) {
        JSONArray jsonArray = getJsonArray(str.concat("_loc_args"));
        if (jsonArray == null) {
            return null;
        }
        int length = jsonArray.length();
        String[] strArr = new String[length];
        for (int i = 0; i < length; i++) {
            strArr[i] = jsonArray.optString(i);
        }
        return strArr;
    }

    /**
     * For example, "gcm.n.title" reads "gcm.n.title_loc_key".
     */
    public String getLocKey(String str) {
        return getValue(str.concat("_loc_key"));
    }

    /**
     * Returns null for a missing, empty or non-numeric value, logging only the non-numeric case.
     */
    public Long getEventTime() {
        String value = getValue("gcm.n.event_time");
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Long.valueOf(Long.parseLong(value));
        } catch (NumberFormatException unused) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix("gcm.n.event_time") + "(" + value + ") into a long");
            return null;
        }
    }

    /**
     * Order: a literal value wins; otherwise the _loc_key names a string resource in package str,
     * formatted with _loc_args when present. It returns null when the resource is missing or the
     * arguments do not fit, so the caller uses its own default.
     */
    public String getLocalizedString(Resources resources, String str, String str2) {
        String value = getValue(str2);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        String locKey = getLocKey(str2);
        if (TextUtils.isEmpty(locKey)) {
            return null;
        }
        // getIdentifier returns 0 when no string resource has that name in the package.
        int identifier = resources.getIdentifier(locKey, "string", str);
        if (identifier == 0) {
            Log.w("NotificationParams", stripPrefix(str2.concat("_loc_key")) + " resource not found: " + str2 + " Default value will be used.");
            return null;
        }
        Object[] locArgs = getLocArgs(str2);
        if (locArgs == null) {
            return resources.getString(identifier);
        }
        try {
            return resources.getString(identifier, locArgs);
        } catch (MissingFormatArgumentException e) {
            Log.w("NotificationParams", "Missing format argument for " + stripPrefix(str2) + ": " + Arrays.toString(locArgs) + " Default value will be used.", e);
            return null;
        }
    }

    /**
     * The delegate must be a Bundle. If "gcm.n.title" is absent but "gcm.notification.title" is
     * present, the long key is read; any other key is read unchanged, and a missing key gives
     * null.
     */
    public String getValue(String str) {
        Bundle bundle = (Bundle) this.delegate;
        // Fall back to the long "gcm.notification." form of a "gcm.n." key
        if (!bundle.containsKey(str) && str.startsWith("gcm.n.")) {
            String replace;
            if (!str.startsWith("gcm.n.")) {
                replace = str;
            } else {
                replace = str.replace("gcm.n.", "gcm.notification.");
            }
            if (bundle.containsKey(replace)) {
                str = replace;
            }
        }
        return bundle.getString(str);
    }

    /**
     * At least two entries are required; optLong turns a non-numeric entry into 0 instead of
     * failing.
     */
    public long[] getVibrateTimings() {
        JSONArray jsonArray = getJsonArray("gcm.n.vibrate_timings");
        if (jsonArray == null) {
            return null;
        }
        try {
            if (jsonArray.length() <= 1) {
                throw new JSONException("vibrateTimings have invalid length");
            }
            int length = jsonArray.length();
            long[] jArr = new long[length];
            for (int i = 0; i < length; i++) {
                jArr[i] = jsonArray.optLong(i);
            }
            return jArr;
        } catch (JSONException | NumberFormatException unused) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: " + jsonArray + ". Skipping setting vibrateTimings.");
            return null;
        }
    }

    /**
     * The marker file lives in the no-backup directory. Once it exists the constructor returns at
     * once, so prefs are cleared at most once for each marker created.
     */
    public NotificationParams(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0);
        this.delegate = sharedPreferences;
        File file = ContextDirs.getNoBackupFilesDir(context);
        File file2 = new File(file, "com.google.android.gms.appid-no-backup");
        if (file2.exists()) {
            return;
        }
        try {
            // A freshly created marker file means the app data was restored from a backup
            if (!file2.createNewFile()) {
                return;
            }
            boolean empty;
            // Both the read and the clear lock on this; commit writes synchronously, so the clear
            // is on disk before the constructor returns.
            synchronized (this) {
                empty = sharedPreferences.getAll().isEmpty();
            }
            if (empty) {
                return;
            }
            Log.i("FirebaseMessaging", "App restored, clearing state");
            synchronized (this) {
                sharedPreferences.edit().clear().commit();
            }
        } catch (IOException e) {
            // On an IOException the prefs are left untouched, and a message is logged only when
            // debug logging is enabled for the tag.
            if (Log.isLoggable("FirebaseMessaging", 3)) {
                Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.getMessage());
            }
        }
    }

    /**
     * Rejects null at once and keeps its own copy of the entries, so later changes to the caller's
     * bundle are not seen.
     */
    public NotificationParams(Bundle bundle) {
        if (bundle == null) {
            throw new NullPointerException("data");
        }
        this.delegate = new Bundle(bundle);
    }

    public NotificationParams(Object delegate) {
        this.delegate = delegate;
    }

    public NotificationParams() {
    }

    @Override
    public void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
        if (menu instanceof SubMenuModel) {
            ((SubMenuModel) menu).parentMenu.getRootMenu().close(false);
        }
        PresenterCallback callback = ((MenuPresenterImpl) this.delegate).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    @Override
    public void onMenuModeChange(MenuModel menu) {
        ToolbarCallbacks callbacks = ((ActionMenuView) this.delegate).menuBuilderCallback;
        if (callbacks != null) {
            callbacks.onMenuModeChange(menu);
        }
    }

    @Override
    public void onItemHoverEnter(MenuModel menu, MenuItemModel item) {
        CascadingPopup popup = (CascadingPopup) this.delegate;
        Handler handler = popup.subMenuHoverHandler;
        handler.removeCallbacksAndMessages(null);
        ArrayList arrayList = popup.showingMenus;
        int size = arrayList.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            }
            if (menu == ((ShownMenuInfo) arrayList.get(index)).menu) {
                break;
            }
            index++;
        }
        if (index == -1) {
            return;
        }
        index++;
        ShownMenuInfo nextInfo = index < arrayList.size() ? (ShownMenuInfo) arrayList.get(index) : null;
        SubmenuShowTask task = new SubmenuShowTask(this, nextInfo, item, menu);
        long uptime = SystemClock.uptimeMillis() + 200L;
        popup.subMenuHoverHandler.postAtTime(task, menu, uptime);
    }

    @Override
    public boolean onOpenSubMenu(MenuModel subMenu) {
        MenuPresenterImpl presenter = (MenuPresenterImpl) this.delegate;
        if (subMenu == presenter.menu) {
            return false;
        }
        ((SubMenuModel) subMenu).item.getClass();
        PresenterCallback callback = presenter.callback;
        if (callback != null) {
            return callback.onOpenSubMenu(subMenu);
        }
        return false;
    }

    @Override
    public void onResultReceived(int i, Serializable serializable) {
        String str;
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                str = "";
                break;
        }
        if (i != 6 && i != 7 && i != 8) {
            Log.d("ProfileInstaller", str);
        } else {
            Log.e("ProfileInstaller", str, (Throwable) serializable);
        }
        ((ProfileInstallReceiver) this.delegate).setResultCode(i);
    }

    @Override
    public ViewModel create(Class cls, Extras extras) {
        Initializer[] initializers = (Initializer[]) this.delegate;
        ViewModel viewModel = null;
        for (Initializer initializer : initializers) {
            if (initializer.modelClass.equals(cls)) {
                viewModel = (ViewModel) ModelCreators.DEFAULT.create(extras);
            }
        }
        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class ".concat(cls.getName()));
        }
        return viewModel;
    }

    @Override
    public void onItemHoverExit(MenuModel menu, MenuItemModel item) {
        ((CascadingPopup) this.delegate).subMenuHoverHandler.removeCallbacksAndMessages(menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuModel menu, MenuItem menuItem) {
        MenuItemClickListener listener = ((ActionMenuView) this.delegate).onMenuItemClickListener;
        if (listener != null) {
            Iterator it = ((CopyOnWriteArrayList) ((ToolbarCallbacks) listener).toolbar.menuProviders.providers).iterator();
            do {
                if (!it.hasNext()) {
                    return false;
                }
            } while (!((FragmentMenuProvider) it.next()).handler.onMenuItemSelected());
            return true;
        }
        return false;
    }

    @Override
    public void onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onScrolled(int i, float f) {
    }

    public void flushPending() {
        ((FragmentHost) this.delegate).pendingActions.execPendingActions();
    }

    /**
     * Keeps only "from" and keys starting with "google.c.a."; removal happens on a copy while the
     * original's keys are iterated, so the loop is not disturbed.
     */
    public Bundle filterExtras() {
        Object obj = this.delegate;
        Bundle bundle = new Bundle((Bundle) obj);
        for (String str : ((Bundle) obj).keySet()) {
            if (!str.startsWith("google.c.a.") && !str.equals("from")) {
                bundle.remove(str);
            }
        }
        return bundle;
    }

    // Fails the pending result with the given exception if it is not done yet
    public void setException(Exception exc) {
        PendingResult pendingResult = (PendingResult) this.delegate;
        Failure failure = new Failure(exc);
        // casValue succeeds only while the value is still null, so a future that is already done
        // is never overwritten, and complete runs only for the caller that won.
        if (BaseFuture.atomicHelper.casValue(pendingResult, null, failure)) {
            BaseFuture.complete(pendingResult);
        }
    }

    @Override
    public Object getResult() {
        return this;
    }

    /**
     * Removes the six characters of "gcm.n.", so "gcm.n.title" becomes "title"; other keys come
     * back unchanged.
     */
    public static String stripPrefix(String str) {
        return str.startsWith("gcm.n.") ? str.substring(6) : str;
    }

    public static boolean hasEventFlag(Bundle bundle) {
        // Checks both key forms and is true only for exactly "1", unlike getBoolean, which also
        // accepts "true".
        return "1".equals(bundle.getString("gcm.n.e")) || "1".equals(bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification.")));
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface) BoundaryReflection.castTo(WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).createWebView(webView));
    }

    @Override
    public void onStateChanged(int i) {
    }

    // Marks a matching emoji as excluded and stops processing
    @Override
    public boolean handleEmoji(CharSequence charSequence, int start, int end, TypefaceEmojiRasterizer rasterizer) {
        // On a match the low two bits of cache are kept and bit 4 is set: 1 becomes 5, and 7
        // stays 7.
        if (TextUtils.equals(charSequence.subSequence(start, end), (String) this.delegate)) {
            rasterizer.cache = (rasterizer.cache & 3) | 4;
            return false;
        }
        return true;
    }

    @Override
    public void onSelected(int i) {
    }

    @Override
    public String[] getWebViewFeatures() {
        // Returns the factory's feature list as it is, with no cast or filtering.
        return ((WebViewProviderFactoryBoundaryInterface) this.delegate).getSupportedFeatures();
    }

    @Override
    public Object get() {
        return this.delegate;
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) BoundaryReflection.castTo(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface) BoundaryReflection.castTo(WebkitToCompatConverterBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).getWebkitToCompatConverter());
    }
}
