package kd.bos.bec.model;

import java.io.Serializable;

/** Stand-in of the platform's business event: its id and its source text (JSON). */
public class KDBizEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long eventId;
    private String source;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
