/*
 * Persists controller-connection settings in one private SharedPreferences file: the last
 * connector used for each controller id, a numbered list of quick-connect connectors, and an
 * auto-connect flag. getStorage caches one instance per Context in a static table, so callers
 * passing the same Context share it. Connectors are stored as text and rebuilt through
 * DeviceFactory.getStreamConnector. The last-connector entry escapes its '|' separator with encode
 * and decode, while quick-connect entries use an unescaped colon.
 */
package com.ixrilia.zc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class AndroidApplicationStorage implements IStorage {

    private static final String TAG = "AndroidApplicationStorage";

    private static final char ESCAPE_CHAR = '\\';

    private static final char SEPARATOR_CHAR = '|';

    private static final String AUTO_CONNECT_ENABLED_PROPERTY = "zc-ac-enabled";

    private static final String IXRILIA_PREFERENCE_FILE = "com.ixrilia.zc.lzp";

    private static final String LAST_IXRILIA_PREFIX = "zp.lc.";

    private static final String QUICK_CONNECT_PROPERTY_BASENAME = "controller-quickconnect-";

    private final SharedPreferences preferences;

    private static final Hashtable storages = new Hashtable();

    public static IStorage getStorage(Context context) {
        Log.i(TAG, "getStorage(" + context + ")");
        if (!storages.containsKey(context)) {
            AndroidApplicationStorage storage = new AndroidApplicationStorage(context);
            storages.put(context, storage);
        }
        return (AndroidApplicationStorage) storages.get(context);
    }

    private AndroidApplicationStorage(Context context) {
        Log.i(TAG, "AndroidApplicationStorage(" + context + ")");
        preferences = context.getSharedPreferences(IXRILIA_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public final IStreamConnector getLastStreamConnector(int controllerId) {
        Log.i(TAG, "getLastStreamConnector(" + controllerId + ")");
        String propName = LAST_IXRILIA_PREFIX + controllerId;
        String propValue = preferences.getString(propName, null);
        if (propValue != null) {
            // Finds the first '|' not directly preceded by a backslash. For example, name "a|b"
            // with uri "x" is stored as "a\|b|x": the pipe at index 2 is skipped, the one at index
            // 4 splits the value, and decode restores "a|b" and "x". When no such separator
            // exists, the method returns null.
            int separatorPos = propValue.indexOf(SEPARATOR_CHAR);
            while (separatorPos != -1) {
                if (separatorPos == 0 || propValue.charAt(separatorPos - 1) != ESCAPE_CHAR) {
                    if (separatorPos < propValue.length()) {
                        String className = decode(propValue.substring(0, separatorPos));
                        String uri = decode(propValue.substring(separatorPos + 1));
                        return DeviceFactory.getStreamConnector(className, uri);
                    }
                    break;
                }
                ++separatorPos;
                separatorPos = propValue.indexOf(SEPARATOR_CHAR, separatorPos);
            }
        }
        return null;
    }

    @Override
    public final Vector getQuickStreamConnectorList() {
        Log.i(TAG, "getQuickStreamConnectorList()");
        Vector list = new Vector();
        int nextId = 1;
        while (true) {
            String propName = QUICK_CONNECT_PROPERTY_BASENAME + nextId++;
            String connectorInfo = preferences.getString(propName, null);
            if (connectorInfo == null) break;
            int firstColon = connectorInfo.indexOf(':');
            if (firstColon >= 0 && firstColon < connectorInfo.length()) {
                String className = connectorInfo.substring(0, firstColon);
                String uri = connectorInfo.substring(firstColon + 1);
                list.addElement(DeviceFactory.getStreamConnector(className, uri));
            }
        }
        return list;
    }

    @Override
    public final boolean isAutoConnectEnabled() {
        Log.i(TAG, "isAutoConnectEnabled()");
        // An absent flag counts as enabled.
        return preferences.getBoolean(AUTO_CONNECT_ENABLED_PROPERTY, true);
    }

    @Override
    public final void setAutoConnectEnabled(boolean enabled) {
        Log.i(TAG, "setAutoConnectEnabled(" + enabled + ")");
        preferences.edit().putBoolean(AUTO_CONNECT_ENABLED_PROPERTY, enabled).commit();
    }

    @Override
    public final void setLastStreamConnector(int controllerId, IStreamConnector connector) {
        Log.i(TAG, "setLastStreamConnector(" + controllerId + ", " + connector + ")");
        String propName = LAST_IXRILIA_PREFIX + controllerId;
        // Passing null clears the stored connector for that controller.
        if (connector == null) {
            preferences.edit().remove(propName).commit();
            return;
        }
        try {
            if (false) {
                throw (IOException) null;
            }
            StringBuffer sBuf = new StringBuffer();
            // The stored form is encode(name) + '|' + encode(uri), which is the layout
            // getLastStreamConnector parses; commit writes it synchronously.
            sBuf.append(encode(connector.getName())).append(SEPARATOR_CHAR).append(encode(connector.getUri()));
            preferences.edit().putString(propName, sBuf.toString()).commit();
        } catch (IOException e) {
            Log.e(TAG, "Error occurred while retrieving URI from connector", e);
        }
    }

    private static String decode(String str) {
        Log.i(TAG, "decode(" + str + ")");
        StringBuffer decoded = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // A backslash is dropped and the character after it is kept as is, which reverses
            // encode.
            if (c == ESCAPE_CHAR) c = str.charAt(++i);
            decoded.append(c);
        }
        return decoded.toString();
    }

    private static String encode(String str) {
        Log.i(TAG, "encode(" + str + ")");
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                // Backslash and '|' get a backslash prefix, so a literal '|' inside a name or URI
                // is not taken as the separator.
                case ESCAPE_CHAR:
                case SEPARATOR_CHAR:
                    encoded.append(ESCAPE_CHAR);
                    break;
            }
            encoded.append(c);
        }
        return encoded.toString();
    }
}
