package lt.lanlelin.protegus2.serialized_objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user's areas, as the server lists them.
 */
public class AreaList extends ServerResult {
    private ArrayList<Area> areas;

    public ArrayList<Area> getAreas() {
        return areas;
    }

    public static class Area implements Serializable {
        public int id;
        public String name;
    }
}
