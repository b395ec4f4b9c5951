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
import androidx.lifecycle.ModelCreator;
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
import java.util.Objects;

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
    public boolean getBoolean(String key) {
        String value = getValue(key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    /**
     * "12" gives 12; "1.5" or "abc" is logged and gives null, as does an empty or missing value.
     */
    public Integer getInteger(String key) {
        String value = getValue(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException unused) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix(key) + "(" + value + ") into an int");
            return null;
        }
    }

    /**
     * Returns null for both missing and malformed values, so callers cannot tell them apart and
     * must use their own default.
     */
    public JSONArray getJsonArray(String key) {
        String value = getValue(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONArray(value);
        } catch (JSONException unused) {
            Log.w("NotificationParams", "Malformed JSON for key " + stripPrefix(key) + ": " + value + ", falling back to default");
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
        int[] settings = new int[3];
        try {
            if (jsonArray.length() != 3) {
                throw new JSONException("lightSettings don't have all three fields");
            }
            int parseColor = Color.parseColor(jsonArray.optString(0));
            // This parsed value is rejected through the IllegalArgumentException catch below, just
            // like an unknown color string.
            if (parseColor == Color.BLACK) {
                throw new IllegalArgumentException("Transparent color is invalid");
            }
            settings[0] = parseColor;
            // optInt turns a non-numeric entry into 0 instead of rejecting the whole setting.
            settings[1] = jsonArray.optInt(1);
            settings[2] = jsonArray.optInt(2);
            return settings;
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
    public Object[] getLocArgs(String key) {
        JSONArray jsonArray = getJsonArray(key.concat("_loc_args"));
        if (jsonArray == null) {
            return null;
        }
        int length = jsonArray.length();
        String[] args = new String[length];
        for (int i = 0; i < length; i++) {
            args[i] = jsonArray.optString(i);
        }
        return args;
    }

    /**
     * For example, "gcm.n.title" reads "gcm.n.title_loc_key".
     */
    public String getLocKey(String key) {
        return getValue(key.concat("_loc_key"));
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
            return Long.valueOf(value);
        } catch (NumberFormatException unused) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix("gcm.n.event_time") + "(" + value + ") into a long");
            return null;
        }
    }

    /**
     * Order: a literal value wins; otherwise the _loc_key names a string resource in package
     * packageName, formatted with _loc_args when present. It returns null when the resource is
     * missing or the arguments do not fit, so the caller uses its own default.
     */
    public String getLocalizedString(Resources resources, String packageName, String key) {
        String value = getValue(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        String locKey = getLocKey(key);
        if (TextUtils.isEmpty(locKey)) {
            return null;
        }
        // getIdentifier returns 0 when no string resource has that name in the package.
        int identifier = resources.getIdentifier(locKey, "string", packageName);
        if (identifier == 0) {
            Log.w("NotificationParams", stripPrefix(key.concat("_loc_key")) + " resource not found: " + key + " Default value will be used.");
            return null;
        }
        Object[] locArgs = getLocArgs(key);
        if (locArgs == null) {
            return resources.getString(identifier);
        }
        try {
            return resources.getString(identifier, locArgs);
        } catch (MissingFormatArgumentException e) {
            Log.w("NotificationParams", "Missing format argument for " + stripPrefix(key) + ": " + Arrays.toString(locArgs) + " Default value will be used.", e);
            return null;
        }
    }

    /**
     * The delegate must be a Bundle. If "gcm.n.title" is absent but "gcm.notification.title" is
     * present, the long key is read; any other key is read unchanged, and a missing key gives
     * null.
     */
    public String getValue(String key) {
        Bundle bundle = (Bundle) this.delegate;
        // Fall back to the long "gcm.notification." form of a "gcm.n." key
        if (!bundle.containsKey(key) && key.startsWith("gcm.n.")) {
            String longKey = key.replace("gcm.n.", "gcm.notification.");
            if (bundle.containsKey(longKey)) {
                key = longKey;
            }
        }
        return bundle.getString(key);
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
            long[] timings = new long[length];
            for (int i = 0; i < length; i++) {
                timings[i] = jsonArray.optLong(i);
            }
            return timings;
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
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        this.delegate = sharedPreferences;
        File marker = new File(ContextDirs.getNoBackupFilesDir(context), "com.google.android.gms.appid-no-backup");
        if (marker.exists()) {
            return;
        }
        try {
            // A freshly created marker file means the app data was restored from a backup
            if (!marker.createNewFile()) {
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
            if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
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
        popup.subMenuHoverHandler.removeCallbacksAndMessages(null);
        ArrayList<ShownMenuInfo> showingMenus = popup.showingMenus;
        int size = showingMenus.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            }
            if (menu == showingMenus.get(index).menu) {
                break;
            }
            index++;
        }
        if (index == -1) {
            return;
        }
        index++;
        ShownMenuInfo nextInfo = index < showingMenus.size() ? showingMenus.get(index) : null;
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
        Objects.requireNonNull(((SubMenuModel) subMenu).item);
        PresenterCallback callback = presenter.callback;
        if (callback != null) {
            return callback.onOpenSubMenu(subMenu);
        }
        return false;
    }

    @Override
    public void onResultReceived(int code, Serializable data) {
        String message;
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = "";
                break;
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message);
        } else {
            Log.e("ProfileInstaller", message, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.delegate).setResultCode(code);
    }

    @Override
    public ViewModel create(Class modelClass, Extras extras) {
        Initializer[] initializers = (Initializer[]) this.delegate;
        ViewModel viewModel = null;
        for (Initializer initializer : initializers) {
            if (initializer.modelClass.equals(modelClass)) {
                viewModel = ModelCreator.DEFAULT.create(extras);
            }
        }
        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class ".concat(modelClass.getName()));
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
            Iterator<Object> it = ((ToolbarCallbacks) listener).toolbar.menuProviders.providers.iterator();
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
    public void onScrolled(int position, float offset) {
    }

    public void flushPending() {
        ((FragmentHost) this.delegate).pendingActions.execPendingActions();
    }

    /**
     * Keeps only "from" and keys starting with "google.c.a."; removal happens on a copy while the
     * original's keys are iterated, so the loop is not disturbed.
     */
    public Bundle filterExtras() {
        Bundle extras = (Bundle) this.delegate;
        Bundle bundle = new Bundle(extras);
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.c.a.") && !key.equals("from")) {
                bundle.remove(key);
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
    public static String stripPrefix(String key) {
        return key.startsWith("gcm.n.") ? key.substring(6) : key;
    }

    public static boolean hasEventFlag(Bundle bundle) {
        // Checks both key forms and is true only for exactly "1", unlike getBoolean, which also
        // accepts "true".
        return "1".equals(bundle.getString("gcm.n.e")) || "1".equals(bundle.getString("gcm.notification.e"));
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return BoundaryReflection.castTo(WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).createWebView(webView));
    }

    @Override
    public void onStateChanged(int state) {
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
    public void onSelected(int position) {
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
        return BoundaryReflection.castTo(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return BoundaryReflection.castTo(WebkitToCompatConverterBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).getWebkitToCompatConverter());
    }
}
