/*
 * Stand-in for the Wearable Support library's ComplicationManager (no registry serves that
 * library). The watch face system is a host; this is a plain stand-in for its side.
 *
 * Instance side (what providers get): updateComplicationData and noUpdateRequired record the
 * provider's answer per complication id; getComplicationData reads it back.
 * Static side (the watch face system): activate and deactivate complications, and requestUpdate,
 * which asks the provider service (one instance per class, kept by com.lantetor.stubs.Host) for
 * fresh data of each requested id that is active for that provider, with its type.
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.lantetor.stubs.Host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ComplicationManager {

    private static final String TAG = "WatchFace";
    private static ComplicationManager watchFace;

    private final Context application;
    private final Map<Integer, ComponentName> providers = new HashMap<>();
    private final Map<Integer, Integer> types = new HashMap<>();
    private final Map<Integer, ComplicationData> data = new HashMap<>();
    private final Set<Integer> noUpdate = new HashSet<>();

    private ComplicationManager(Context application) {
        this.application = application;
    }

    /** The watch face system of the running application (a new one for each application). */
    public static synchronized ComplicationManager get(Context context) {
        Context app = context.getApplicationContext();
        if (watchFace == null || watchFace.application != app) {
            watchFace = new ComplicationManager(app);
        }
        return watchFace;
    }

    /** Shows the provider's data in complication id with the given type, and asks for its first data. */
    public static ComplicationManager activate(Context context, ComponentName provider, int complicationId, int type) {
        ComplicationManager manager = get(context);
        manager.providers.put(complicationId, provider);
        manager.types.put(complicationId, type);
        ComplicationProviderService service = manager.service(provider);
        service.onComplicationActivated(complicationId, type, manager);
        service.onComplicationUpdate(complicationId, type, manager);
        return manager;
    }

    /** Takes complication id off the watch face. */
    public static void deactivate(Context context, int complicationId) {
        ComplicationManager manager = get(context);
        ComponentName provider = manager.providers.remove(complicationId);
        manager.types.remove(complicationId);
        manager.data.remove(complicationId);
        manager.noUpdate.remove(complicationId);
        if (provider != null) {
            manager.service(provider).onComplicationDeactivated(complicationId);
        }
    }

    /** Asks the provider for fresh data of each of the ids that are active for it. */
    public static void requestUpdate(Context context, ComponentName provider, int... complicationIds) {
        ComplicationManager manager = get(context);
        for (int id : complicationIds) {
            if (provider.equals(manager.providers.get(id))) {
                manager.service(provider).onComplicationUpdate(id, manager.types.get(id), manager);
            } else {
                Log.i(TAG, "Complication " + id + " is not active for " + provider.flattenToShortString());
            }
        }
    }

    public void updateComplicationData(int complicationId, ComplicationData complicationData) {
        data.put(complicationId, complicationData);
        noUpdate.remove(complicationId);
    }

    public void noUpdateRequired(int complicationId) {
        noUpdate.add(complicationId);
    }

    /** The last data the provider sent for the id, or null. */
    public ComplicationData getComplicationData(int complicationId) {
        return data.get(complicationId);
    }

    /** Whether the provider's last answer for the id was noUpdateRequired. */
    public boolean isNoUpdateRequired(int complicationId) {
        return noUpdate.contains(complicationId);
    }

    /** Whether the id is active, and for which provider (null if not active). */
    public ComponentName getProvider(int complicationId) {
        return providers.get(complicationId);
    }

    private ComplicationProviderService service(ComponentName provider) {
        try {
            Class<?> type = Class.forName(provider.getClassName(), true, application.getClassLoader());
            return Host.service(application, type.asSubclass(ComplicationProviderService.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No provider class " + provider.getClassName(), e);
        }
    }
}
