package lorrevel.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.services.Box;
import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.services.GoogleDrive;
import com.cloudrail.si.services.OneDrive;

/**
 * Holds the four cloud storage services, by id: Dropbox 1, Box 2, Google Drive 3, OneDrive 4 (the
 * ordinal plus one of CloudFileHandler.ServiceType). Each service's sign-in state is kept in the
 * "cloud" preferences, under the keys in PREFERENCE_KEYS, so that a later start needs no new
 * sign-in.
 */
public class CloudServices {

    private static final String PREFERENCES = "cloud";
    private static final String STATE = "state";
    /**
     * Preference key of each service, indexed by service id; index 0 is unused.
     */
    private static final String[] PREFERENCE_KEYS = { null, "dropbox", "box", "gdrive", "onedrive" };

    private static final CloudServices instance = new CloudServices();

    private final CloudStorage[] services = new CloudStorage[PREFERENCE_KEYS.length];
    private Context context;
    private SharedPreferences preferences;

    private CloudServices() {
    }

    public static CloudServices getInstance() {
        return instance;
    }

    /**
     * Makes the services with the client ids and secrets of the resources, then restores their
     * saved sign-in state. When the activity is created again in the same application, the
     * existing services are kept, so that a sign-in in progress is not lost; only services that
     * are still signed out load their saved state.
     */
    public synchronized void prepare(Activity activity) {
        Context appContext = activity.getApplicationContext();
        if (appContext == null) {
            appContext = activity;
        }
        if (appContext != context) {
            context = appContext;
            String redirectUri = context.getString(R.string.cloud_redirect_uri);
            services[1] = new Dropbox(context, context.getString(R.string.dropbox_client_id),
                    context.getString(R.string.dropbox_client_secret), redirectUri, STATE);
            services[2] = new Box(context, context.getString(R.string.box_client_id),
                    context.getString(R.string.box_client_secret), redirectUri, STATE);
            services[3] = new GoogleDrive(context, context.getString(R.string.gdrive_client_id),
                    context.getString(R.string.gdrive_client_secret), redirectUri, STATE);
            services[4] = new OneDrive(context, context.getString(R.string.onedrive_client_id),
                    context.getString(R.string.onedrive_client_secret), redirectUri, STATE);
        }
        preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (int id = 1; id < services.length; id++) {
            String saved = preferences.getString(PREFERENCE_KEYS[id], null);
            if (saved != null && services[id].saveAsString().isEmpty()) {
                services[id].loadAsString(saved);
            }
        }
    }

    /**
     * Returns the service with the given id, 1 to 4. Throws when prepare has not been called or
     * the id is unknown.
     */
    public synchronized CloudStorage getService(int id) {
        if (context == null) {
            throw new IllegalStateException("Cloud services are not prepared");
        }
        if (id < 1 || id >= services.length) {
            throw new IllegalArgumentException("Unknown cloud service id: " + id);
        }
        return services[id];
    }

    /**
     * Saves the sign-in state of every service into the "cloud" preferences. Does nothing before
     * prepare.
     */
    public synchronized void storePersistent() {
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (int id = 1; id < services.length; id++) {
            editor.putString(PREFERENCE_KEYS[id], services[id].saveAsString());
        }
        editor.apply();
    }
}
