/*
 * Package-level source of the fixed event database name, the shared RuntimeInstance and the schema
 * version taken from StoreDatabaseHelper.
 */
package transport.store;

public abstract class StoreConstants {

    static String getDatabaseName() {
        return "com.google.android.datatransport.events";
    }

    static RuntimeInstance getDefaultInstance() {
        return RuntimeInstance.INSTANCE;
    }

    static int getSchemaVersion() {
        return StoreDatabaseHelper.SCHEMA_VERSION;
    }
}
