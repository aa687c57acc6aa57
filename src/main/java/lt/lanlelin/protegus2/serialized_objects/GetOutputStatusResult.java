package lt.lanlelin.protegus2.serialized_objects;

/**
 * One pgm's state, as the server reports it after a status request or a switch.
 */
public class GetOutputStatusResult extends ServerResult {
    private boolean on;
    private boolean enabled;
    private String icon;
    private Integer system_id;

    public boolean isOn() {
        return on;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getSystem_id() {
        return system_id;
    }
}
