/*
 * Holds named client settings, each backed by its own local setting store, and stages changes to
 * send to the server in a batch. Every instance registers itself by key in a static map, and
 * staged values sit in one static pending map shared by all instances. commit turns the staged
 * entries into preference attributes for updatePreferences. On success it writes the sent values
 * to their stores, and on any failure it discards all staged values. applyAttributes goes the
 * other way and writes server-sent values straight into the matching stores.
 */
package com.elvavo.connect.impl;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoSettingStore;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClientPreference {
    private static final String logTag = ClientPreference.class.getSimpleName();

    /**
     * Filled by the constructor. A later instance with the same key replaces the earlier one for
     * findByKey.
     */
    private static final Map<String, ClientPreference> preferencesByKey = new HashMap<String, ClientPreference>();
    /**
     * Keyed by instance. ClientPreference does not override equals, so each object is its own
     * entry. Staging a value again for the same preference replaces its earlier value.
     */
    private static final Map<ClientPreference, String> pendingValues = new HashMap<ClientPreference, String>();

    private final String key;
    private final ElvavoSettingStore store;

    /**
     * Returns the shared map itself, not a copy, so changes made through it change what commit
     * will send.
     */
    static Map getPendingValues() {
        return pendingValues;
    }

    ClientPreference(String key) {
        this.key = key;
        this.store = new ElvavoSettingStore(key);
        // Registration happens during construction, so a key is findable only once its instance
        // has been created.
        ClientPreference.preferencesByKey.put(key, this);
    }

    public ElvavoSettingStore getStore() {
        return store;
    }

    private static int pendingCount() {
        return pendingValues.size();
    }

    private static void clearPending() {
        pendingValues.clear();
    }

    /**
     *
     * @param callback Callback function to notify the result of save operation.
     *                 This callback may be invoked asynchronously when the network
     *                 can be reached.
     */
    public synchronized static void commit(ElvavoConnectMassMarket massMarket, final ClientPreferenceCallback callback) {
        // An empty batch counts as failure, and the callback runs synchronously before the method
        // returns.
        if (pendingValues.isEmpty()) {
            Log.w(logTag, "Nothing is pending to be committed");

            if (callback != null)
                callback.onResult(false);

            return;
        }

        Collection<MUMSPreferenceAttribute> preferenceAttributes =
                new ArrayList<MUMSPreferenceAttribute>(pendingCount() + 1);

        for(Map.Entry<ClientPreference, String> pending : pendingValues.entrySet()) {
            MUMSPreferenceAttribute attribute = new MUMSPreferenceAttribute();
            attribute.setName(pending.getKey().store.getKey());
            attribute.setValue(pending.getValue());

            // Entries whose store key is null are left out of the request but are still in the
            // snapshot below.
            if (attribute.getName() != null)
                preferenceAttributes.add(attribute);
        }

        // The snapshot records exactly what was sent. Values staged after this point can then be
        // told apart when the response arrives.
        final Map<ClientPreference, String> sentValues = new HashMap<ClientPreference, String>(pendingValues);

        final int retCode = massMarket.updatePreferences(preferenceAttributes,
                new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String id, ElvavoIQ result) {
                        // Only a ElvavoResponse counts as success. The values that were sent are
                        // written to their stores, and only those entries leave the pending map.
                        if (result instanceof ElvavoResponse) {
                            //Successfully updated client preferences.
                            //Save updates in local storage
                            for(Map.Entry<ClientPreference, String> pending : sentValues.entrySet()) {
                                pending.getKey().store.setString(pending.getValue());
                                // An entry leaves the pending map only if it still holds the value
                                // that was sent. For example, if "EN" is sent and "FR" is staged
                                // before the reply, the store gets "EN" and "FR" stays pending for
                                // the next commit.
                                String current = pendingValues.get(pending.getKey());
                                if (pendingValues.containsKey(pending.getKey()) && (pending.getValue() == null
                                        ? current == null : pending.getValue().equals(current)))
                                    pendingValues.remove(pending.getKey());
                            }

                            if (callback != null)
                                callback.onResult(true);
                        } else {
                            //Failed to update client preferences.
                            clearPending();

                            // Failure clears the whole pending map, including values staged after
                            // the request was sent, and no store is written.
                            if (callback != null)
                                callback.onResult(false);
                        }
                    }

                    @Override
                    public void onIQError(ElvavoIQ result) {
                        //Failed to update client preferences.
                        clearPending();

                        if (callback != null)
                            callback.onResult(false);
                    }
                });

        //Request was not submitted.
        if (retCode != ElvavoError.NO_ERROR.getCode()) {
            // A rejected submission never reaches the server, so the staged values are discarded
            // here and the callback runs synchronously.
            clearPending();

            if (callback != null)
                callback.onResult(false);
        }
    }

    public static ClientPreference findByKey(String key) {
        return preferencesByKey.get(key);
    }

    public interface ClientPreferenceCallback {
        void onResult(boolean success);
    }

    /*
     * Package private
     */
    static void applyAttributes(Collection<MUMSAttribute> attributes) {
        // Server values are written into the stores without touching the pending map, so a staged
        // value still wins on the next commit.
        for (MUMSAttribute attribute : attributes) {
            ClientPreference preference = ClientPreference.findByKey(attribute.getName());

            if (preference != null) {
                preference.store.setString(attribute.getValue());
            } else {
                Log.e(logTag, "Unknown ClientPreferences: " +
                        attribute.getName() + ":" +
                        attribute.getValue());
            }
        }
    }

    /*
     * Public methods
     */

    public String getValue() {
        // Reads the local store only. A staged value is not visible here until a commit succeeds.
        return store.getString();
    }

    /**
     * Writes locally and immediately, with nothing sent to the server.
     */
    public void setValue(String value) {
        store.setString(value);
    }

    public void setPendingValue(String value) {
        // Staged only. Nothing leaves the device until commit is called.
        pendingValues.put(this, value);
    }

    /*
     * Nested classes
     */

    /**
     * Exclude Search privacy setting
     */
    public static class ExcludeSearch extends ClientPreference {
        ExcludeSearch(String key) {
            super(key);
        }

        public void setExcluded(boolean excluded) {
            // Stores the text "true" or "false", which isExcluded reads back through the store's
            // boolean getter once committed.
            pendingValues.put(this, Boolean.valueOf(excluded).toString());
        }

        public boolean isExcluded() {
            // Reflects the last committed or server-applied value, not one that is only staged.
            return this.getStore().getBoolean();
        }
    }

    /**
     * Notification privacy setting
     */
    public static class Notification extends ClientPreference {
        Notification(String key) {
            super(key);
        }

        public void setNotificationType(NotificationType type) {
            // A null type is ignored, and any value already staged stays as it was.
            if (type != null)
                pendingValues.put(this, type.name());
        }

        public enum NotificationType {
            BOTH,
            EMAIL,
            PUSH,
            DISABLED;

            /**
             * Matches case-insensitively, so "push" gives PUSH. Null or any unknown name such as
             * "sms" gives null instead of throwing.
             */
            public static NotificationType fromString(String value) {
                NotificationType result = null;
                try {
                    if (value != null)
                        result = valueOf(value.toUpperCase());
                } catch (Exception e) {
                }

                return result;
            }
        }
    }
}
