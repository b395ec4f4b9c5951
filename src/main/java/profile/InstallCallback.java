package profile;

import java.io.Serializable;

/** Hears the profile installer's result and diagnostics. */
public interface InstallCallback {

    void onResultReceived(int code, Serializable data);

    void onDiagnosticReceived();
}
