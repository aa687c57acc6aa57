package lt.lanlelin.protegus2.serialized_objects;

/**
 * The server's reply to a zone bypass.
 */
public class ZoneBypass extends ServerResult {
}
