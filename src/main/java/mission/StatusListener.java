/*
 * Callback contract for missions-changed, import-from-file and text status notifications.
 */
package mission;

public interface StatusListener {
    void onMissionsChanged();
    void onImportFromFileRequested();
    void onStatus(String message);
}
