/*
 * Serializable alarm record holding a type, a state and a timestamp for that state. Plain
 * accessors with no checks; all three fields are null until set.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;

import se.talromex.common.AlarmState;
import se.talromex.common.AlarmType;

public class Alarm implements Serializable {
    private AlarmState state;
    private AlarmType type;
    private Date stateTimeStamp;

    public AlarmState getState() {
        return state;
    }

    public void setState(AlarmState state) {
        this.state = state;
    }

    public AlarmType getType() {
        return type;
    }

    public void setType(AlarmType type) {
        this.type = type;
    }

    public Date getStateTimeStamp() {
        return stateTimeStamp;
    }

    public void setStateTimeStamp(Date stateTimeStamp) {
        this.stateTimeStamp = stateTimeStamp;
    }

}
