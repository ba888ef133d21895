/*
 * Availability subtype that keeps its own conflict list, starting empty, and overrides both
 * conflict accessors to use it.
 */
package se.talromex.core.client.entities;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityAsset extends Availability {
    
    private List<Conflict> conflicts = new ArrayList<>();

    @Override
    public List<Conflict> getConflicts() {
        return conflicts;
    }

    @Override
    public void setConflicts(List<Conflict> conflicts) {
        this.conflicts = conflicts;
    }
}
