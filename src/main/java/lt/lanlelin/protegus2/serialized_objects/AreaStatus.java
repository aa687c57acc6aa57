/*
 * Holds one area's status as Gson fills it from the server's JSON. Each field matches the JSON key
 * of the same name, and the getters only read the fields.
 */
package lt.lanlelin.protegus2.serialized_objects;

/**
 * One area's status, as the server reports it.
 */
public class AreaStatus extends ServerResult {
    /**
     * Boxed, so it stays null when the reply has no system_id. The primitives below read as 0 or
     * false instead.
     */
    private Integer system_id;
    private int area_id;
    private String status;
    private boolean ask_for_pin;
    private boolean no_stay_sleep;
    private boolean alarmed;
    private boolean react;
    private boolean use_password;
    /**
     * These two are numbers, not booleans. isAreaBoundToPgm and isPgmEnabled return the number
     * unchanged, despite their names.
     */
    private int is_bound_to_pgm;
    private int pgm_enabled;
    private boolean use_away;

    public Integer getSystem_id() {
        return system_id;
    }

    public int getArea_id() {
        return area_id;
    }

    public String getStatus() {
        return status;
    }

    public boolean isAsk_for_pin() {
        return ask_for_pin;
    }

    public boolean isNo_stay_sleep() {
        return no_stay_sleep;
    }

    public boolean isAlarmed() {
        return alarmed;
    }

    public boolean isReact() {
        return react;
    }

    public boolean isUsePassword() {
        return use_password;
    }

    public int isAreaBoundToPgm() {
        return is_bound_to_pgm;
    }

    public int isPgmEnabled() {
        return pgm_enabled;
    }

    public boolean isUseAway() {
        return use_away;
    }
}
